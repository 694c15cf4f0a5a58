/*
 * Dialog opened from the VAT tax-type card to pick the month from which a change takes effect. The
 * card passes the edited values and the entry row index as custom parameters. On OK the plugin
 * writes them, plus the first day of the chosen month, into the taxpayer-entity form and records
 * "zzs" in that form's page cache. It then closes itself and the card. The view chain dialog, then
 * card, then entity form is required, because getParentView is called twice to reach the form that
 * holds the entry row.
 */
package kd.taxc.tctb.formplugin.org;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;

/**
 * 增值税税种卡片变更的生效期间：选择变更生效的月份，确定时把变更后的值及生效日期写回纳税主体的税种卡片，并关闭税种卡片
 */
public class TaxChoosePeriodPlugin extends AbstractFormPlugin {

    private static final String PERIOD = "period";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认本月第一天
        getModel().setValue(PERIOD, DateUtils.getFirstDateOfMonth(new Date()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            Date chosen = (Date) getModel().getValue(PERIOD);
            if (chosen == null) {
                getView().showErrorNotification(ResManager.loadKDString("请选择生效月份。", "TaxChoosePeriodPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            // 变更自所选月份的第一天起生效
            Date period = DateUtils.getFirstDateOfMonth(chosen);
            FormShowParameter parameter = getView().getFormShowParameter();
            // The opener must pass "index" as an Integer. It is the entry row in the entity form
            // that receives every value below.
            int index = (Integer) parameter.getCustomParam("index");
            // 父页面为税种卡片，其父页面为纳税主体
            IFormView categoryView = getView().getParentView();
            IFormView mainView = categoryView.getParentView();
            IDataModel mainModel = mainView.getModel();
            // The values are copied from the parameters unchanged and are not checked here, so the
            // card has to supply final values.
            mainModel.setValue("levytype", parameter.getCustomParam("levytype"), index);
            mainModel.setValue("deadline", parameter.getCustomParam("deadline"), index);
            mainModel.setValue("taxpayertype", parameter.getCustomParam("taxpayertype"), index);
            mainModel.setValue("enable", parameter.getCustomParam("enable"), index);
            mainModel.setValue("farmdeducttype", parameter.getCustomParam("farmdeducttype"), index);
            // The end date and the start month both get day one of the chosen month. A date picked
            // mid-month is still stored as the first of that month.
            mainModel.setValue("taxenddate", period, index);
            // 起始月份：保存时据此记录增值税的变更期间，并保存增值税的新版本
            mainModel.setValue("qsyfdate", period, index);
            // The cache holds a comma-separated list of changed tax types, and "zzs" is added only
            // once. An empty list becomes "zzs", "qysds" becomes "qysds,zzs", and a list that
            // already contains it is left as is.
            String taxtypechange = mainView.getPageCache().get("taxtypechange");
            if (EmptyCheckUtils.isEmpty(taxtypechange)) {
                mainView.getPageCache().put("taxtypechange", "zzs");
            } else if (!taxtypechange.contains("zzs")) {
                mainView.getPageCache().put("taxtypechange", taxtypechange + ",zzs");
            }
            // The entity form's model was changed from this dialog, so its actions are sent
            // explicitly. The same is done for the card after it is closed, so that the close
            // takes effect on its page.
            getView().sendFormAction(mainView);
            getView().close();
            categoryView.close();
            getView().sendFormAction(categoryView);
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }
}
