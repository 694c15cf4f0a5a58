/*
 * Opens forms from a given page and reads the form id of the page being shown. showForm builds a
 * new show parameter and sets its form id and show type. It adds custom parameters, and a close
 * callback only when a plugin is given, then hands the parameter to the view.
 */
package kd.taxc.common.showpage;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 页面打开公共方法
 */
public class PageShowCommon {

    private PageShowCommon() {
    }

    /**
     * 当前页面的元数据（表单）标识
     */
    public static String getMetadataNumberByView(IFormView view) {
        return view.getFormShowParameter().getFormId();
    }

    /**
     * 打开表单，关闭回调的标识为表单标识
     *
     * @param showType     打开方式
     * @param formId       表单标识
     * @param view         当前页面
     * @param customParams 自定义参数
     * @param plugin       接收关闭回调的插件，可为空
     */
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams,
            IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (plugin != null) {
            // The callback's action id is the form id, so the plugin's close handler can tell
            // which form was closed by comparing the action id with formId.
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        view.showForm(parameter);
    }
}
