/*
 * Bill plugin for a tax provision record. Before a record that is not yet saved binds, it fills
 * the taxorg and accountorg defaults from the user's current organization and permitted
 * organizations. After binding, it hides the jtmx control when the taxes entry is empty. After a
 * successful seepapers operation it opens the linked working-paper form in a new main tab. After a
 * successful audit or unaudit it passes the record's key and the operation key to
 * TaxprovisionTaxesBusiness.sendMessage.
 */
package kd.taxc.tctb.formplugin.provision;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.ProvisionHyperlinkParamsEnum;
import kd.taxc.common.util.PermissionUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.metadata.MetadataUtil;
import kd.taxc.tctb.business.provision.TaxProvisionBusiness;
import kd.taxc.tctb.business.provision.TaxprovisionTaxesBusiness;

import org.apache.commons.collections4.CollectionUtils;

public class TaxprovisionPlugin extends AbstractBillPlugIn {
    private final static String DELETE_CONFIRM = "deleteConfirm";
    private final static String AUDIT = "audit";
    private final static String UNAUDIT = "unaudit";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Defaults are set only when no row with this key exists in itp_proviston_taxes, so a
        // saved record keeps its stored organizations.
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("itp_proviston_taxes", "id",
                new QFilter[]{new QFilter("id", "=", pkValue)});
        if (dynamicObject != null) {
            return;
        }
        // Both defaults start from the request's current org: orgId becomes taxorg and accorgId
        // becomes accountorg.
        long orgId = RequestContext.get().getOrgId();
        long accorgId = orgId;
        HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs(this.getView(), "47150e89000000ac");
        boolean flag = allPermOrgs.hasAllOrgPerm();
        // Accounting organizations are the bos_org rows whose fisaccounting is 1, and their ids
        // are the candidates for accountorg.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id",
                new QFilter[]{new QFilter("fisaccounting", "=", "1")});
        List<Long> orgIds = Arrays.stream(orgs).map(o -> o.getLong("id")).collect(Collectors.toList());
        if (!flag) {
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            // Without all-org permission, the tax org falls back to the first permitted org when
            // the current one is not permitted; an empty permitted list leaves the current org in
            // place.
            if (!hasPermOrgs.contains(orgId) && hasPermOrgs.size() > 0) {
                orgId = hasPermOrgs.get(0);
            }
            if (orgIds != null && orgIds.size() > 0) {
                // 取交集
                orgIds.retainAll(hasPermOrgs);
                // For example, accounting orgs [1,2,3] intersected with permitted [2,3,5] leave
                // [2,3], so a current org 1 yields accountorg 2; an empty intersection keeps the
                // current org.
                if (!orgIds.contains(accorgId) && orgIds.size() > 0) {
                    accorgId = orgIds.get(0);
                }
            }
        } else {
            // With all-org permission the tax org stays the current org, and only accountorg moves
            // to the first accounting org when the current org is not an accounting one.
            if (!orgIds.contains(accorgId)) {
                accorgId = orgIds.get(0);
            }
        }
        this.getModel().setValue("taxorg", orgId);
        this.getModel().setValue("accountorg", accorgId);
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObjectCollection taxesentryentity = this.getModel().getDataEntity().getDynamicObjectCollection("taxesentryentity");
        if (CollectionUtils.isEmpty(taxesentryentity)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"jtmx"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("seepapers".equalsIgnoreCase(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            this.openDraftPageOrDeclarePage((Long) this.getModel().getDataEntity().getPkValue(), true);
        }
        // Messages are sent only for an audit or unaudit whose result is present and successful.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess() && (AUDIT.equalsIgnoreCase(args.getOperateKey()) || UNAUDIT.equalsIgnoreCase(args.getOperateKey()))) {
            TaxprovisionTaxesBusiness.sendMessage(new Object[]{this.getModel().getDataEntity().getPkValue()},
                    args.getOperateKey());
        }
    }

    /**
     * 打开草稿箱页面或者计提底稿页面
     */
    private void openDraftPageOrDeclarePage(long pkId, boolean openDraftPage) {
        // The provision record supplies entitynumber, which is matched against billno in the
        // working-paper table, and the entity type number used to pick that table.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "itp_proviston_taxes");
        QFilter qFilter = new QFilter("billno", "=", dynamicObject.getString("entitynumber"));
        // tpo_declare_main_tsd is the default table, and it is replaced by the entity type number
        // only when a MultiTableEnum constant has that number as its declare-main table.
        String table = "tpo_declare_main_tsd";
        String number = dynamicObject.getString("entitytype.number");
        // 通过注册的实体反查到底稿表
        MultiTableEnum[] multiTableEnums = MultiTableEnum.values();
        for (MultiTableEnum tableEnum : multiTableEnums) {
            if (tableEnum.getDeclareMainTable().equalsIgnoreCase(number)) {
                table = number;
                break;
            }
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(table, MetadataUtil.getAllSubFieldString(table),
                new QFilter[]{qFilter});
        // If no working paper matches, an error notification is shown and nothing opens.
        if (object == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("您要读取的计提底稿任务数据在系统中不存在，可能已经被删除。",
                    "TaxprovisionPlugin_0", "taxc-tctb-formplugin", new Object[0]));
            return;
        }
        String templatetype = object.getString("templatetype.number");
        // When the loaded object has no templatetype number, the raw templatetype field is read by
        // a separate single-entity query on the same table and id.
        if (EmptyCheckUtils.isEmpty(templatetype)) {
            DynamicObject queryObject =
                    TaxProvisionBusiness.queryOneEntityData(table, "templatetype", object.getLong("id"));
            templatetype = queryObject.getString("templatetype");
        }
        // The template type selects the hyperlink enum, which builds the show parameters from the
        // working-paper object.
        ProvisionHyperlinkParamsEnum hyperlinkParamsEnum =
                ProvisionHyperlinkParamsEnum.getEnumByTemplateType(templatetype);
        FormShowParameter param = hyperlinkParamsEnum.createFormShowParameter(object);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }
}
