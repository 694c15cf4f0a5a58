/*
 * Drives the edit form of a tctb_tax_main record for one organization and one taxation system.
 * When data is bound, it loads the matching bastax_taxorg record, copies its social credit code,
 * taxpayer name and istaxpayer flag into the form, fills defaults from the ERP organization and
 * rebuilds the tax-category cards from the categoryList template. Clicking or selecting a card
 * opens a modal dialog chosen by tax type, and closedCallBack either appends and re-sorts a
 * qualification row or clears the card selection. doOperate validates the record, runs the
 * operation through OperationServiceHelper and then writes taxpayerdetail back to the tax
 * organization. F7 listeners and propertyChanged keep lookups and required fields in line with the
 * chosen taxation system, and the page cache key "taxtypechange" is shared with the operation.
 */
package kd.taxc.tctb.formplugin.org;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.common.constant.TaxConstant;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.taxorg.validator.QuoteOrgEntityEnum;
import kd.taxc.taxorg.validator.TaxorgQuoteValidator;
import kd.taxc.tctb.business.taxcmain.TaxcMainService;
import kd.taxc.tctb.business.util.TaxInfoUtil;
import kd.taxc.tctb.common.constant.OrgConstant;
import kd.taxc.tctb.formplugin.util.TaxPayerTypeUtil;

/**
 * Also implements SelectRowsEventListener, so card selections on categoryentryentity reach
 * selectRowsChange instead of click.
 */
public class TaxInfoMain extends AbstractFormPlugin implements SelectRowsEventListener {
    /**
     * Key of the qualification card's edit flex. It is also used as the close-callback action id,
     * which closedCallBack maps back to apitudeentryentity.
     */
    private static final String APITUDE_EDIT = "apicardentryflex1";

    /**
     * Key of the category card's edit flex. It is also the action id for every category dialog, so
     * closedCallBack maps them all back to categoryentryentity.
     */
    private static final String CATEGORY_EDIT = "category_edit";

    private static final String TAX_VER = "taxver";
    private static final String IS_ENTITY = "isEntity";
    private static final String LIST_FLAG = "listFlag";
    private static final String TRUE = "true";
    /**
     * Taxation-system id compared against taxationsys.id. For this id the taxpayer data is read
     * from the tax organization header; for any other id it is read from the entry rows.
     */
    private static final  Long TAX_CHINA = 1L;

    /**
     * Written to taxpayerdetail after a successful save or submit; NO_TAXPAYER_DETAIL is written
     * after a successful delete.
     */
    private static final String IS_TAXPAYER_DETAIL = "1";
    private static final String NO_TAXPAYER_DETAIL = "";
    private static final String STATUS_ENABLE = "1";
    private static final String TAXTYPE = "taxtype";

    /**
     * Loads the header fields and the per-taxation-system entry fields together, so afterBindData,
     * propertyChanged and updateTaxOrgTaxpayerdetail can read or change entry rows without a
     * second query.
     */
    private static final String BASTAX_TAXORG_FIELD = "id,org,taxpayer,istaxpayer,unifiedsocialcode,cmborgtype,status,isvirtual,taxpayerdetail,licensestatus,org_id,cmborgtype_id,entryentity,"
            + "entryentity.entry_taxpayerdetail,"
            + "entryentity.entry_taxationsys,"
            + "entryentity.entry_unifiedsocialcode,"
            + "entryentity.entry_status,"
            + "entryentity.entry_istaxpayer,"
            + "entryentity.entry_taxpayer";
    /**
     * Maps a taxtype to the CSS background value of its card and is filled in the static block
     * below. setBackground looks each card up here; a taxtype with no key gives a null background.
     */
    private static final Map<String, String> IMAGE_MAP = new HashMap();

    /**
     * Matched against keys that validateHwsEntry builds from the tax type number, the area number
     * and the hwsenable value joined with hyphens. The state rows are checked only when some row
     * produces exactly this key.
     */
    private static final String USA_CIT = "USA-CIT-Fed-0";
    /**
     * Registers click handling for the new-qualification button, the two edit flexes and the
     * tax-version control, and routes card selection on categoryentryentity to selectRowsChange.
     */
    @Override
    public void initialize() {
        addClickListeners("newcreate", APITUDE_EDIT, CATEGORY_EDIT, TAX_VER);
        CardEntry incomecardList = this.getView().getControl("categoryentryentity");
        incomecardList.addSelectRowsListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // The control key picks the action. billstatus is read once here and passed to editEntry,
        // which uses it to decide whether the dialog opens view-only.
        String key = ((Control) evt.getSource()).getKey();
        String billstatus = (String) this.getModel().getValue("billstatus");
        if ("newcreate".equals(key)) {
            // A new qualification uses tctb_apitude_dialog as its action id. closedCallBack treats
            // that id, when data is returned, as "append a row", unlike APITUDE_EDIT, which only
            // edits the current row.
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams= new HashMap<String, Object>(8);
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("tctb_apitude_dialog");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "tctb_apitude_dialog");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if (APITUDE_EDIT.equals(key)) {
            editEntry("apitudeentryentity", "tctb_apitude_dialog", APITUDE_EDIT, billstatus);
        } else if (CATEGORY_EDIT.equals(key)) {
            editEntry("categoryentryentity", "tctb_category_dialog", CATEGORY_EDIT, billstatus);
        } else if (TAX_VER.equals(key)) {
            this.openTaxVerDialog();
        }
    }

    /**
     * Expects orgid to be filled already, which afterBindData does. The organization id travels to
     * the tax-version list as the "orgid" custom parameter, and no close callback is registered.
     */
    private void openTaxVerDialog() {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams= new HashMap<String, Object>(8);
        customParams.put("orgid", ((DynamicObject)this.getModel().getValue("orgid")).get("id"));
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("tctb_tax_ver_changlist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        CardEntry cardEntry = (CardEntry) evt.getSource();
        List<Integer> newRows = evt.getNewRows();
        // closedCallBack clears the selection by passing -1 as the new row, and returning here
        // keeps that clearing from opening another dialog.
        if (!CollectionUtils.isEmpty(newRows) && newRows.contains(-1)) {
            return;
        }
        // The dialog form is chosen from the taxtype value the model returns. cwbb, qhjt and zdsy
        // share tctb_sbx_dialog, and any type not listed falls back to tctb_category_dialog. All
        // category dialogs return with CATEGORY_EDIT.
        String taxType = (String) this.getModel().getValue("taxtype");
        String billstatus = (String) this.getModel().getValue("billstatus");
        if ("categoryentryentity".equals(cardEntry.getKey())) {
            if ("fjsf".equals(taxType)) {
                editEntry("categoryentryentity", "tctb_addtional_tax_dialog", CATEGORY_EDIT,billstatus);
            } else if ("yhs".equals(taxType)) {
                editEntry("categoryentryentity", "tctb_yhs_dialog", CATEGORY_EDIT,billstatus);
            } else if ("xfs".equals(taxType)) {
                editEntry("categoryentryentity", "tctb_xfs_dialog", CATEGORY_EDIT,billstatus);
            } else if ("fcscztdsys".equals(taxType)) {
                editEntry("categoryentryentity", "tctb_fcscztdsys_dialog", CATEGORY_EDIT,billstatus);
            } else if ("hjbhs".equals(taxType)) {
                editEntry("categoryentryentity", "tctb_hjbhs_dialog", CATEGORY_EDIT,billstatus);
            } else if ("qtsf".equals(taxType)) {
                editEntry("categoryentryentity", "tctb_qtsf_dialog", CATEGORY_EDIT,billstatus);
            } else if ("szys".equals(taxType)) {
                editEntry("categoryentryentity", "tctb_szys_dialog", CATEGORY_EDIT,billstatus);
            } else if ("cwbb".equals(taxType) || "qhjt".equals(taxType) || "zdsy".equals(taxType)) {
                editEntry("categoryentryentity", "tctb_sbx_dialog", CATEGORY_EDIT,billstatus);
            } else {
                editEntry("categoryentryentity", "tctb_category_dialog", CATEGORY_EDIT, billstatus);
            }
        } else if ("apitudeentryentity".equals(cardEntry.getKey())) {
            editEntry("apitudeentryentity", "tctb_apitude_dialog", APITUDE_EDIT, billstatus);
        }
    }

    /**
     * Opens a modal child form for the current row of the given entry. The row index goes in as
     * the "index" custom parameter and parentPageId is set to this page, so the dialog can address
     * the row in this model.
     */
    private void editEntry(String entry, String formId, String actionid, String billstatus) {
        int index = this.getModel().getEntryCurrentRowIndex(entry);
        FormShowParameter showParameter = new FormShowParameter();
        // Any billstatus other than "A" forces VIEW; with "A" the dialog inherits this form's own
        // status. For example, billstatus "C" opens the dialog read-only even when this form is in
        // edit mode.
        if (!"A".equals(billstatus)) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        }
        showParameter.setFormId(formId);
        showParameter.setParentPageId(getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("index", index);
        CloseCallBack closeCallBack = new CloseCallBack(this, actionid);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The entry's DynamicObjectType is taken up front so that a returned map can be turned
        // into a row of the right structure.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("apitudeentryentity");
        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
        Map<String, Object> returnMap = (Map<String, Object>)closedCallBackEvent.getReturnData();
        // Runs only when the new-qualification dialog returns data. Each returned key is copied as
        // a property of a new row, and after the append the whole entry is re-sorted and
        // rewritten, so the prioritytion visibility and the icons are reapplied for the new row
        // positions.
        if (returnMap != null && "tctb_apitude_dialog".equals(closedCallBackEvent.getActionId())) {
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            for (Map.Entry<String, Object> entry : returnMap.entrySet()) {
                dynamicObject.set(entry.getKey(), entry.getValue());
            }
            entryEntity.add(dynamicObject);
            sortEntry(entryEntity);
            this.setChildVisible();
            this.setApitudeImg();
        } else {
            // Reached for the edit callbacks and for any close that returns no data. Backgrounds
            // and prioritytion visibility are always reapplied, but the selection is cleared only
            // when the action id maps to an entry.
            String entry = null;
            if (CATEGORY_EDIT.equals(closedCallBackEvent.getActionId())) {
                entry = "categoryentryentity";
            } else if (APITUDE_EDIT.equals(closedCallBackEvent.getActionId())) {
                entry = "apitudeentryentity";
            }
            if (entry != null) {
                int index = this.getModel().getEntryCurrentRowIndex(entry);
                // 清除卡片的选中状态
                List<Integer> newList = new ArrayList<>();
                newList.add(-1);
                List<Integer> oldList = new ArrayList<>();
                oldList.add(index);
                CardEntry incomecardList = this.getView().getControl(entry);
                // Telling the control the selection moved from the current index to -1 resets its
                // state. selectRowsChange returns early on -1, so no dialog reopens.
                incomecardList.selectRowsChanged(newList, oldList);
                incomecardList.selectCard(-1);
            }
            this.setBackground();
            this.setChildVisible();
        }
    }

    /**
     * Rewrites apitudeentryentity in sorted order. A row whose companytype number is FTA001 is
     * placed before a row without it. Between two rows without FTA001, a row with yxsy true is
     * placed before one with yxsy false. A row missing companytype compares equal to every other
     * row.
     */
    private void sortEntry(DynamicObjectCollection entryEntity) {
        // 将entryEntity中的数据重新排序后写回分录
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(entryEntity);
        collection.sort((o1, o2) -> {
            DynamicObject companyTypeDyo1 = o1.getDynamicObject("companytype");
            DynamicObject companyTypeDyo2 = o2.getDynamicObject("companytype");
            if (null != companyTypeDyo1 && null != companyTypeDyo2) {
                String companyType1 = o1.getDynamicObject("companytype").getString("number");
                String companyType2 = o2.getDynamicObject("companytype").getString("number");
                boolean yxsy1 = o1.getBoolean("yxsy");
                boolean yxsy2 = o2.getBoolean("yxsy");
                if (("FTA001".equals(companyType1) && !"FTA001".equals(companyType2)) || (yxsy1 && !yxsy2 && !"FTA001".equals(companyType1) && !"FTA001".equals(companyType2))) {
                    return -1;
                }
                return 0;
            }
            return 0;
        });
        // The rows are deleted and recreated, so only the properties listed in apitudeFields are
        // carried into the new rows; any other property of a row is lost here.
        this.getModel().deleteEntryData("apitudeentryentity");
        if (collection.size() > 0) {
            int[] rows = this.getModel().batchCreateNewEntryRow("apitudeentryentity", collection.size());
            for (int i = 0; i < rows.length; ++i) {
                DynamicObject object = collection.get(i);
                for (String key : this.apitudeFields) {
                    this.getModel().setValue(key, object.get(key), i);
                }
            }
        }
    }

    /**
     * Called with an operation key such as save, submit, audit or delete. Validation errors come
     * back as an unsuccessful OperationResult without running anything. Otherwise the operation
     * runs on tctb_tax_main and follow-up work depends on the key and on whether the record
     * already existed.
     */
    public OperationResult doOperate(String operateKey) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
        Long orgid = org.getLong("id");
        // The taxation-system id is read from the data entity. For delete, validateOperate unboxes
        // it to decide whether the reference check applies.
        final String errors = this.validateOperate(operateKey, orgid,dataEntity.getLong("taxationsys.id"));
        OperationResult operationResult = new OperationResult();
        if (StringUtils.isNotBlank(errors)) {
            operationResult.setSuccess(false);
            operationResult.setMessage(errors);
            return operationResult;
        }
        boolean flag = false;
        String billStatus = "A";
        // flag is true only when the record has a non-zero id and is found in storage. In that
        // case billStatus comes from the stored record, not from the form, and is checked by
        // TaxInfoUtil.validateBillstatus before the operation runs.
        if (dataEntity.getLong("id") != 0L) {
            DynamicObject main = TaxPayerTypeUtil.getTaxMainInfoById(dataEntity.getLong("id"));
            if (Objects.nonNull(main)) {
                flag = true;
                billStatus = main.getString("billstatus");
            }
        }

        // isinitial is forced true before save or submit. If a save or submit of a record that was
        // not yet stored fails, it is set back to false at the end.
        if (("save".equals(operateKey) || "submit".equals(operateKey))) {
            // 是否目前在用
            this.setIsEntityDefaultValue();
        }

        OperateOption option = OperateOption.create();
        if (flag) {
            String errorMsg = TaxInfoUtil.validateBillstatus(operateKey, billStatus);
            if (StringUtils.isNotBlank(errorMsg)) {
                operationResult.setSuccess(false);
                operationResult.setMessage(errorMsg);
                return operationResult;
            }
        }
        // Passes the page-cached taxtypechange value and isStrict "false" to the operation as
        // variables, so its logic can see them.
        option.setVariableValue("taxtypechange",this.getPageCache().get("taxtypechange"));
        option.setVariableValue("isStrict","false");
        operationResult = OperationServiceHelper.executeOperate(operateKey, "tctb_tax_main",
                new DynamicObject[]{dataEntity}, option);
        // The branches are exclusive. A failed save or submit of a new record resets isinitial. A
        // successful save or submit marks the tax organization. A successful audit drops the cache
        // key. A successful delete clears taxpayerdetail.
        if (("save".equals(operateKey) || "submit".equals(operateKey)) && !operationResult.isSuccess() && !flag) {
            this.getModel().setValue("isinitial", Boolean.FALSE);
        } else if (("save".equals(operateKey) || "submit".equals(operateKey)) && operationResult.isSuccess()) {
            // 保存或提交成功后，税务组织的taxpayerdetail置为1
            this.updateTaxOrgTaxpayerdetail(dataEntity, orgid, IS_TAXPAYER_DETAIL);
            // Removes the page-cache entry whose key is "zzs,period," followed by the first saved
            // primary key.
            this.getPageCache().remove("zzs,period," + operationResult.getSuccessPkIds().get(0).toString());
        } else if ("audit".equals(operateKey) && operationResult.isSuccess()) {
            // 审核成功后移除taxtypechange缓存
            this.getPageCache().remove("taxtypechange");
        } else if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            this.updateTaxOrgTaxpayerdetail(dataEntity, orgid, NO_TAXPAYER_DETAIL);
        }
        if (operationResult.isSuccess()) {
            // Any successful operation refreshes company_info, so data written by the operation
            // shows up on the form.
            this.getView().updateView("company_info");
        }
        return operationResult;
    }

    /**
     * Loads the tax organization with id orgid only if it has an entry for the record's taxation
     * system, then saves it back. The header taxpayerdetail changes only for TAX_CHINA, while
     * every entry row of that system gets the new value. If nothing matches, an empty array is
     * passed to update.
     */
    private void updateTaxOrgTaxpayerdetail(DynamicObject dataEntity, Long orgid, String newValue) {
        long ationId = dataEntity.getLong("taxationsys.id");
        DynamicObject[] load = BusinessDataServiceHelper.load("bastax_taxorg", BASTAX_TAXORG_FIELD,
                new QFilter[]{new QFilter("id", "=", orgid),
                        new QFilter("entryentity.entry_taxationsys", "=", ationId)});
        for (DynamicObject dyo : load) {
            if (ationId == TAX_CHINA) {
               dyo.set("taxpayerdetail", newValue);
            }
            DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity");
            entryentity.forEach(f -> {
                if (ationId == f.getLong("entry_taxationsys.id")) {
                    f.set("entry_taxpayerdetail", newValue);
                }
            });
        }
        SaveServiceHelper.update(load);
    }

    /**
     * Returns the first error message found, or an empty or null string when the checks pass. The
     * order is: tax organization present, one record per taxation system on save or submit,
     * required fields, the reference check on delete, and finally the overseas state-tax check,
     * which runs for every operation.
     */
    private String validateOperate(String operateKey, Long orgid,Long taxAtionid) {
        String errorMsg = "";
        DynamicObject taxorg = (DynamicObject) getModel().getValue("taxorg");
        if (null == taxorg) {
            errorMsg = ResManager.loadKDString("税务组织信息未生成，请先同步税务组织。", "TaxInfoMain_0", "taxc-tctb-formplugin", new Object[0]);
            return errorMsg;
        }

        if (("save".equals(operateKey) || "submit".equals(operateKey))) {
            // taxationsys stays null when the field is empty. Example: the organization already
            // has record 10 with system 1; saving record 11 with system 1 fails, while saving
            // record 10 itself passes because its id matches.
            Long taxationsys = Objects.isNull(getModel().getValue("taxationsys")) ? null : this.getModel().getDataEntity(true).getLong("taxationsys.id");
            Long id = this.getModel().getDataEntity(true).getLong("id");
            DynamicObject[] dbMainInfos = TaxPayerTypeUtil.getTaxMainInfoByOrgid(orgid);
            // 同一组织下同一税收制度只能维护一条纳税主体信息
            if (EmptyCheckUtils.isNotEmpty(dbMainInfos)) {
                for (DynamicObject mainInfo : dbMainInfos) {
                    Long pkid = mainInfo.getLong("id");
                    if (Objects.equals(taxationsys, mainInfo.getLong("taxationsys.id")) && !Objects.equals(pkid, id)) {
                        errorMsg = ResManager.loadKDString("一个税收制度只能维护一个纳税主体信息。", "TaxInfoMain_2", "taxc-tctb-formplugin", new Object[0]);
                        return errorMsg;
                    }
                }
            }

        }

        if (("save".equals(operateKey) || "submit".equals(operateKey))) {
            // istaxpayer selects the required-field check. A taxpayer is checked by
            // TaxcMainService; a non-taxpayer only needs the fields in noTaxPayerFields.
            if ((Boolean) this.getModel().getValue("istaxpayer")) {
                errorMsg = TaxcMainService.checkTaxPayerMustInput(this.getModel().getDataEntity(true));
            } else {
                errorMsg = this.checkFieldsNoTaxPayer(this.getModel().getDataEntity(true));
            }
            if (EmptyCheckUtils.isNotEmpty(errorMsg)) {
                return errorMsg;
            }
        }

        // 删除时校验是否被引用
        if ("delete".equals(operateKey) && taxAtionid.longValue() == 1L) {
            List<Long> orgIds = new ArrayList<>(8);
            orgIds.add(orgid);
            QuoteOrgEntityEnum quoteOrgEntityEnum = TaxorgQuoteValidator.validatorTaxOrgQuote(orgIds);
            if (null != quoteOrgEntityEnum) {
                return quoteOrgEntityEnum.getMessage();
            }
        }
        //校验有州公司所得税启用情况下，不可禁用联邦公司所得税
        boolean isPass = validateHwsEntry();
        if(!isPass){
            errorMsg = ResManager.loadKDString("存在州公司所得税启用情况下，联邦公司所得税不可禁用。", "TaxInfoMain_7", "taxc-tctb-formplugin", new Object[0]);
        }
        return errorMsg;
    }

    /**
     * Collects the labels of the empty fields from noTaxPayerFields. The "请填写：" prefix is added
     * once, each label is followed by '，', and the final '，' is replaced by '。'. Returns null when
     * nothing is missing; for example, only taxationsys empty gives the prefix plus "税收制度。".
     */
    private String checkFieldsNoTaxPayer(DynamicObject info) {
        StringBuilder errors = new StringBuilder();
        String start =  ResManager.loadKDString("请填写：", "TaxInfoMain_10", "taxc-tctb-formplugin", new Object[0]);
        for (Map.Entry<String, String> entry : noTaxPayerFields.entrySet()) {
            if (ObjectUtils.isEmpty(info.get(entry.getKey()))) {
                if(!errors.toString().contains(start)) {
                    errors.append(start);
                }
                errors.append(entry.getValue()).append('，');
            }
        }
        if (StringUtils.isBlank(errors.toString())) {
            return null;
        }
        errors.deleteCharAt(errors.length() - 1);
        errors.append("。");
        return errors.toString();
    }

    /**
     * Runs before save or submit, so a record saved without isinitial ticked is stored as ticked.
     */
    private void setIsEntityDefaultValue() {
        // 是否目前在用，未勾选时置为是
        if (!(Boolean) this.getModel().getValue("isinitial")) {
            this.getModel().setValue("isinitial", Boolean.TRUE);
        }
    }

    /**
     * Returns false only for a taxation system other than 1 whose hws entry has a row yielding the
     * USA_CIT key together with a USA-CIT row whose area number is not "Fed" and whose hwsenable
     * is true. Rows missing a tax type or an area are skipped in both passes.
     */
    private boolean validateHwsEntry() {
        DynamicObject taxationsysObj = getModel().getDataEntity().getDynamicObject("taxationsys");
        boolean isPass = true;
        if(taxationsysObj != null) {
            long taxationsysId = getModel().getDataEntity().getDynamicObject("taxationsys").getLong("id");
            if (taxationsysId != 1l) {
                DynamicObject obj = this.getModel().getDataEntity(true);
                DynamicObjectCollection hwsEntry = obj.getDynamicObjectCollection("hwsentryentity");
                if (!CollectionUtils.isEmpty(hwsEntry)) {
                    // Each key is the tax type number, the area number and the hwsenable value
                    // joined by "-". The filter keeps the lookups from dereferencing an empty type
                    // or area.
                    List<String> keys = hwsEntry.stream().filter(f->f.getDynamicObject("hwstaxtype") != null && f.getDynamicObject("hwstaxarea")!=null).map(o -> o.getDynamicObject("hwstaxtype").getString("number") + "-" + o.getDynamicObject("hwstaxarea").getString("number") + "-" + o.getString("hwsenable")).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(keys) && keys.contains(USA_CIT)){//联邦公司所得税未启用时，州公司所得税不可启用
                        for (DynamicObject entryObj : hwsEntry) {
                            if (entryObj.getDynamicObject("hwstaxtype") == null || entryObj.getDynamicObject("hwstaxarea") == null) {
                                continue;
                            }
                            String taxTypeNumber = entryObj.getDynamicObject("hwstaxtype").getString("number");
                            if("USA-CIT".equals(taxTypeNumber)){
                                String taxAreaNumber = entryObj.getDynamicObject("hwstaxarea").getString("number");
                                if(!"Fed".equals(taxAreaNumber)){//非联邦
                                    if(entryObj.getBoolean("hwsenable")){//启用
                                        isPass = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return isPass;
    }

    /**
     * Fills the form once data is bound. It resolves the organization id, copies data from the tax
     * organization, runs init for defaults and required fields, then sets the tripleaggrement
     * requirement and the qualification icons.
     */
    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 带有LIST_FLAG为true时从自定义参数中取组织
        String orgid = "0";
        // With no listFlag parameter the id comes from the model's orgid, or else the "orgid"
        // custom parameter, or else "0". With listFlag true it comes from the parameter. With
        // listFlag false it stays "0". The parameter must be a String for the casts.
        if (Objects.isNull(customParams.get(LIST_FLAG))) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
            if (Objects.isNull(org)) {
                orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
            } else {
                orgid = String.valueOf(org.get("id"));
            }
        } else if ((Boolean) customParams.get(LIST_FLAG)) {
            orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
        }

        // 是否纳税人
        Boolean isEntity = (Boolean) customParams.get("isEntity");
        DynamicObject[] taxorgs = BusinessDataServiceHelper.load("bastax_taxorg", BASTAX_TAXORG_FIELD,
                new QFilter[]{new QFilter("id", "=", Long.parseLong(orgid))});
        // The id is 0 when no taxation system is set. That case copies the header social credit
        // code and leaves taxpayer2 empty.
        long ationId = getModel().getDataEntity(true).getLong("taxationsys.id");
        String taxpayer2 = "";
        if (taxorgs != null && taxorgs.length > 0) {
            DynamicObject taxorg = taxorgs[0];
            this.getModel().setValue("taxorg", taxorg);
            isEntity = taxorg.getBoolean("istaxpayer");
            StringBuilder builder = new StringBuilder();
            if (ationId != 0) {
                // For system 1 the header taxpayer and code are copied. For any other system, all
                // entries of that system are combined: their codes are joined with commas,
                // istaxpayer is true if any entry is ticked, and taxpayer2 takes the first
                // non-blank name. For example, codes "A" and "B" give "A,B".
                if (ationId == TAX_CHINA) {
                    taxpayer2 = taxorg.getString("taxpayer");
                    this.getModel().setValue("unifiedsocialcode2", taxorg.get("unifiedsocialcode"));
                }else{
                    // 取当前税收制度对应的分录信息
                    DynamicObjectCollection entryentity = taxorg.getDynamicObjectCollection("entryentity");
                    Boolean istaxpayer = Boolean.FALSE;
                    for (DynamicObject entry : entryentity) {
                        if (ationId == entry.getLong("entry_taxationsys.id")) {
                            builder.append(entry.getString("entry_unifiedsocialcode")).append(",");
                            if (entry.getBoolean("entry_istaxpayer")){
                                // 有一条勾选即视为纳税人
                                istaxpayer = Boolean.TRUE;
                            }
                            taxpayer2 = StringUtils.isNotBlank(taxpayer2) ? taxpayer2 : entry.getString("entry_taxpayer");
                        }

                    }

                    isEntity = istaxpayer;
                    // The trailing comma is cut off. When no entry matches, the builder stays
                    // empty and unifiedsocialcode2 is not changed.
                    if (builder.toString().endsWith(",")) {
                        this.getModel().setValue("unifiedsocialcode2", builder.toString().substring(0, builder.length() - 1));
                    }
                }
            } else {
                this.getModel().setValue("unifiedsocialcode2", taxorg.get("unifiedsocialcode"));
            }
            this.getModel().setValue("taxpayer2", taxpayer2);
            this.getModel().setValue("istaxpayer", isEntity);
            this.getView().updateView("unifiedsocialcode2");
            this.getView().updateView("taxpayer2");
        }
        // The organization id is written as a String. init then parses the same String, so it must
        // be numeric, "0" included.
        this.getModel().setValue("orgid", orgid);
        Long pkid = Objects.isNull(getModel().getValue("id")) ? null : (Long) getModel().getValue("id");
        init(pkid, orgid, isEntity);
        // The values set above come from loading, not from the user, so the model is marked
        // unchanged after them.
        getModel().setDataChanged(false);
        //根据银行信息的开关设置三方协议是否必填
        int bankRowCount = getModel().getEntryRowCount("entryentity");
        List<String> fields = new ArrayList<>();
        fields.add("tripleaggrement");
        if(bankRowCount > 0){
            for (int i = 0; i < bankRowCount; i++) {
                if((boolean)getModel().getValue("taxacct",i)){//开关
                    setMustInput(true, fields);
                    break;
                }else{
                    setMustInput(false, fields);
                }
            }
        }else{
            setMustInput(false, fields);
        }
        this.setApitudeImg();
    }

    /**
     * Sets the icon of each qualification card by position. The src of the card's imageap1 comes
     * from icons, keyed by apitudetype, and an unknown type sends a null src.
     */
    private void setApitudeImg() {
        ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        int index = 0;
        for (DynamicObject object : dynamicObject.getDynamicObjectCollection("apitudeentryentity")) {
            Map<String, Object> propertiesMap = new HashMap<String, Object>();
            Map<String, Object> pmap = new HashMap<String, Object>();
            propertiesMap.put("src", icons.get(object.getString("apitudetype")));
            pmap.put("imageap1", propertiesMap);
            client.invokeControlMethod("apitudeentryentity", "setCustomProperties", new Object[]{index++, pmap});
        }
    }

    /**
     * Finds the stored tctb_tax_main record by pkid when it is non-zero, otherwise by orgid and
     * the current taxation system. With no record, the header is filled from ERP organization data
     * and default category cards are built. With a record, only the organization name and number
     * are refreshed, and the cards are rebuilt for systems 1 and 0.
     */
    private void init(Long pkid, String orgid, Boolean isEntity) {
        Long orgId = Long.parseLong(orgid);
        DynamicObject[] dobj = null;
        if (EmptyCheckUtils.isNotEmpty(pkid) && pkid != 0) {
            dobj = BusinessDataServiceHelper.load("tctb_tax_main", "id,taxationsys", new QFilter[]{
                    new QFilter("id", "=", pkid)});
        } else {
            long taxationsysId = getModel().getDataEntity().getLong("taxationsys.id");
            dobj = BusinessDataServiceHelper.load("tctb_tax_main", "id,taxationsys", new QFilter[]{
                    new QFilter("orgid", "=", orgId),
                    new QFilter("taxationsys", "=", taxationsysId)}, "taxationsys.id asc");
        }
        IDataModel model = this.getModel();
        // Values come back as strings keyed by the requested field names. registertime is parsed
        // from establishmentdate only when it is not empty.
        Map<String, String> map = TaxInfoUtil.getInfoByOrgIdFromErp(orgid,
                new String[]{"id", "number", "name", "uniformsocialcreditcode", "frepresentative", "registeredcapital", "establishmentdate", "bankaccount", "depositbank","taxpayertype"});
        if (EmptyCheckUtils.isEmpty(dobj)) {
            model.setValue("orgid", map.get("id"));
            model.setValue("orgnumber", map.get("number"));
            model.setValue("orgname", map.get("name"));
            model.setValue("number", map.get("number"));
            model.setValue("maincompany", map.get("name"));
            model.setValue("registeredcapital", map.get("registeredcapital"));
            model.setValue("billno", map.get("number"));
            if (map.get("establishmentdate") != null && !"".equals(map.get("establishmentdate"))) {
                model.setValue("registertime", DateUtils.stringToDate(map.get("establishmentdate")));
            }

            model.setValue("legalpeople", map.get("frepresentative"));
            model.setValue("others", Boolean.TRUE);
            this.loadCardEntry(model);
            this.setBackground();
            // 根据纳税人类型同步税种
            String taxPayerType = map.get("taxpayertype");
            DynamicObjectCollection collection = this.getModel().getEntryEntity("categoryentryentity");
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject object = collection.get(i);
                // 根据纳税人类型设置增值税
                if ("zzs".equals(object.getString(TAXTYPE))) {
                    if (StringUtils.isNotBlank(taxPayerType) && Objects.equals("1", taxPayerType)) {
                        this.getModel().setValue("taxpayertype", "ybnsr", i);
                        this.getModel().setValue("deadline", "aysb", i);
                    } else if (StringUtils.isNotBlank(taxPayerType) && Objects.equals("2", taxPayerType)) {
                        this.getModel().setValue("taxpayertype", "xgmnsr", i);
                        this.getModel().setValue("deadline", "ajsb", i);
                    }
                }
            }

        } else {
            long taxationsys = dobj[0].getLong("taxationsys.id");
            // Category cards are rebuilt and decorated only for taxation systems 1 and 0. The
            // tax-version control is hidden for every system other than 1.
            if (taxationsys == 1L || taxationsys == 0L) {
                this.loadCardEntry(model);
                this.setBackground();
                this.setChildVisible();
            }
            model.setValue("orgname", map.get("name"));
            model.setValue("orgnumber", map.get("number"));
            model.setValue("billno", map.get("number"));
            if (taxationsys != 1) {
                this.getView().setVisible(false, TAX_VER);
            }
        }
        // isEntity is applied only when known, so a missing custom parameter leaves the stored
        // istaxpayer unchanged.
        if (null != isEntity) {
            this.getModel().setValue("istaxpayer", (boolean) isEntity);
        }
        // 处理必填项是否必填
        dealHwsRelationFields(getModel().getDataEntity().getLong("taxationsys.id"));
    }

    /**
     * For a taxpayer, every field in allEntityRelateFields becomes required. For a system other
     * than 1, taxoffice is made optional and the keys of hwsEntityFields become required. For a
     * non-taxpayer, everything except taxationsys and all hws fields become optional.
     */
    private void dealHwsRelationFields(Long taxationsysId) {
        // 是纳税人
        if ((Boolean) this.getModel().getValue("istaxpayer")) {
            setMustInput(Boolean.TRUE, TaxcMainConstant.allEntityRelateFields);
            if (EmptyCheckUtils.isNotEmpty(taxationsysId) && taxationsysId != 1L) {
                FieldEdit taxoffice = getControl("taxoffice");
                taxoffice.setMustInput(false);
                // 境外制度字段设为必填
                List<String> hwsEntityRelateFields = new ArrayList<String>(TaxcMainConstant.hwsEntityFields.size());
                hwsEntityRelateFields.addAll(TaxcMainConstant.hwsEntityFields.keySet());
                setMustInput(Boolean.TRUE, hwsEntityRelateFields);
            }
        } else {
            this.setmustInputFalse();
            //非纳税人时境外制度字段设为非必填
            List<String> hwsEntityRelateFields = new ArrayList<>(TaxcMainConstant.hwsEntityFields.size());
            hwsEntityRelateFields.addAll(TaxcMainConstant.hwsEntityFields.keySet());
            setMustInput(Boolean.FALSE, hwsEntityRelateFields);
        }
    }

    /**
     * Makes every field in allEntityRelateFields optional except taxationsys, which keeps whatever
     * required state it already had.
     */
    private void setmustInputFalse() {
        // 除税收制度外全部按照非必填处理
        List<String> noMustInputList = new ArrayList<>(TaxcMainConstant.allEntityRelateFields.size());
        for (String field : TaxcMainConstant.allEntityRelateFields) {
            if (!Objects.equals("taxationsys", field)) {
                noMustInputList.add(field);
            }
        }
        setMustInput(Boolean.FALSE, noMustInputList);
    }

    /**
     * All six lookups share one dispatcher that branches on the property name. The listeners are
     * added only when the orgattr control exists on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册F7选择前的过滤监听
        MulBasedataEdit labelMulBaseEdit = this.getView().getControl("orgattr");
        BasedataEdit taxationsysEdit = (BasedataEdit) this.getView().getControl("taxationsys");
        BasedataEdit registertypeEdit = (BasedataEdit) this.getView().getControl("registertype");
        BasedataEdit hwstaxtypeEdit = (BasedataEdit) this.getView().getControl("hwstaxtype");
        BasedataEdit hwstaxarea = (BasedataEdit) this.getView().getControl("hwstaxarea");
        BasedataEdit standardsEdit = (BasedataEdit) this.getView().getControl("accountingstandards");
        if (null != labelMulBaseEdit) {
            labelMulBaseEdit.addBeforeF7SelectListener(this::beforeF7SelectListener);
            taxationsysEdit.addBeforeF7SelectListener(this::beforeF7SelectListener);
            registertypeEdit.addBeforeF7SelectListener(this::beforeF7SelectListener);
            hwstaxtypeEdit.addBeforeF7SelectListener(this::beforeF7SelectListener);
            standardsEdit.addBeforeF7SelectListener(this::beforeF7SelectListener);
            hwstaxarea.addBeforeF7SelectListener(this::beforeF7SelectListener);
        }
    }

    /**
     * F7选择前按字段设置过滤条件
     */
    private void beforeF7SelectListener(BeforeF7SelectEvent event) {
        // Each branch narrows a lookup by the current taxation system or by related data.
        // registertype and accountingstandards cancel the lookup when no system is chosen, but
        // their filter code still runs with system id 0.
        if (Objects.equals("orgattr", event.getProperty().getName())) {
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            formShowParameter.setCaption(ResManager.loadKDString("选择组织标签", "TaxInfoMain_3", "taxc-tctb-formplugin", new Object[0]));
            TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
            // Only organization labels whose longnumber starts with the given prefix are offered
            // in the tree.
            treeFilterParameter.getQFilters().add(new QFilter("longnumber", "like", "org-attribute001%"));
            formShowParameter.setTreeFilterParameter(treeFilterParameter);
        } else if (Objects.equals("taxationsys", event.getProperty().getName())) {
            // When the overseas feature is on, only the systems listed in the organization's
            // tax-org entries are offered; if the tax org is not found, no filter is set. When it
            // is off, only system 1 can be chosen.
            boolean isopenFlag = TaxInfoUtil.validateHwsIsopen();
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            if(isopenFlag){
                long orgid = this.getModel().getDataEntity(true).getLong("orgid.id");
                DynamicObject[] load = BusinessDataServiceHelper.load("bastax_taxorg", "id,org,taxpayer,istaxpayer,unifiedsocialcode,cmborgtype,status,isvirtual,taxpayerdetail,licensestatus,org_id,cmborgtype_id,entryentity,"
                        + "entryentity.entry_taxpayerdetail,"
                        + "entryentity.entry_taxationsys", new QFilter[]{new QFilter("id", "=", orgid)});
                if (EmptyCheckUtils.isNotEmpty(load)) {
                    DynamicObjectCollection entryentity = load[0].getDynamicObjectCollection("entryentity");
                    List<Long> idList = entryentity.stream().map(entry -> entry.getLong("entry_taxationsys.id")).collect(Collectors.toList());
                    List<QFilter> list = new ArrayList<QFilter>();
                    list.add(new QFilter("id", "in", idList));
                        formShowParameter.setListFilterParameter(new ListFilterParameter(list, (String) null));
                    }
            }else{
                 List<QFilter> list = new ArrayList<QFilter>();
                 list.add(new QFilter("id", "=", Long.valueOf( 1L)));
                 formShowParameter.setListFilterParameter(new ListFilterParameter(list, (String) null));
            }

        } else if (Objects.equals("registertype", event.getProperty().getName())) {
            if(chooseTaxationsys()) {
                event.setCancel(true);
            }
            DynamicObject[] registerTypes = BusinessDataServiceHelper.load("tax_info_registertype", "id,number,name,enable,taxationsys", new QFilter[]{
                    new QFilter("taxationsys.id", "=", this.getModel().getDataEntity(true).getLong("taxationsys.id"))});
            List<Long> idList = Arrays.stream(registerTypes).map(type -> type.getLong("id")).collect(Collectors.toList());
            setFromFilter(event, idList);
        } else if (Objects.equals("hwstaxtype", event.getProperty().getName())) {
            // 过滤当前税收制度下有效期内的税种
            QFilter qfilter =  new QFilter("taxationsysid.id", "=", this.getModel().getDataEntity(true).getLong("taxationsys.id"));
            QFilter dateQFilter = new QFilter("expdate", "is null", null).and(new QFilter("activedate", "<=", new Date()));
            QFilter dateQFilter1 = new QFilter("expdate", "is not null", null).and(new QFilter("activedate", "<=", new Date())).and(new QFilter("expdate", ">=", new Date()));
            qfilter.and(dateQFilter.or(dateQFilter1));
            DynamicObject[] taxTypeList = BusinessDataServiceHelper.load("bd_taxcategory","id,number,name,taxationsysid", new QFilter[]{qfilter});
            List<Long> idList = Arrays.stream(taxTypeList).map(type -> type.getLong("id")).collect(Collectors.toList());
            setFromFilter(event, idList);
        } else if (Objects.equals("accountingstandards", event.getProperty().getName())) {
            if(chooseTaxationsys()) {
                event.setCancel(true);
            }
            // Two steps: first the bizdef records that have an entry_detail for the current
            // system, then the tpo_tccit_bizdef_kjzz records whose bizdef is one of them. Only
            // those kjzz ids can be chosen.
            DynamicObject[] bizdefList = BusinessDataServiceHelper.load("tpo_tccit_bizdef", "id,number,name,entry_detail.taxationsys", new QFilter[]{
                    new QFilter("entry_detail.taxationsys.id", "=", this.getModel().getDataEntity(true).getLong("taxationsys.id"))});
            List<Long> bizidList = Arrays.stream(bizdefList).map(type -> type.getLong("id")).collect(Collectors.toList());
            DynamicObject[] kjzzList = BusinessDataServiceHelper.load("tpo_tccit_bizdef_kjzz", "id,number,bizdef", new QFilter[]{
                    new QFilter("bizdef.id", "in", bizidList)});
            List<Long> idList = Arrays.stream(kjzzList).map(type -> type.getLong("id")).collect(Collectors.toList());
            setFromFilter(event, idList);
        } else if(Objects.equals("hwstaxarea", event.getProperty().getName())){//过滤州
            // The tax type is read from the model's current value. The allowed areas are the
            // fbasedataid ids of that type's taxarea collection, and with no areas the filter
            // holds only -1 instead of leaving the lookup open.
            DynamicObject hwstaxtype = (DynamicObject) getModel().getValue("hwstaxtype");
            if (hwstaxtype == null) {
                event.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请先选择税种。", "TaxInfoMain_9", "taxc-tctb-formplugin", new Object[0]));
            }else {
                List<Long> areaGroupIds = null;
                if(hwstaxtype!=null){
                    DynamicObjectCollection taxareas = hwstaxtype.getDynamicObjectCollection("taxarea");
                    if(taxareas != null && taxareas.size() > 0){
                        areaGroupIds = taxareas.stream().map(o ->o.getLong("fbasedataid.id")).collect(Collectors.toList());
                    }
                }
                if(!CollectionUtils.isEmpty(areaGroupIds)){
                    setFromFilter(event, areaGroupIds);
                }else{
                    setFromFilter(event, Collections.singletonList(-1l));
                }
            }
        }
    }

    /**
     * Returns true, after showing a tip, when no taxation system is set. Callers use this to
     * cancel the lookup.
     */
    private boolean chooseTaxationsys() {
        Object taxationsys = getModel().getDataEntity(true).get("taxationsys");
        if(Objects.isNull(taxationsys)){
            getView().showTipNotification(ResManager.loadKDString("请先选择税收制度。", "TaxInfoMain_4", "taxc-tctb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Sets an "id in" list filter on the lookup, replacing any list filter set earlier for it.
     */
    private void setFromFilter(BeforeF7SelectEvent event, List<Long> idList) {
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> list = new ArrayList<QFilter>();
        list.add(new QFilter("id", "in", idList));
        formShowParameter.setListFilterParameter(new ListFilterParameter(list, (String) null));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("categoryentryentity");
        if (entryEntity.size() > 0) {
            entryEntity = sortCardEntry(entryEntity);
            int size = entryEntity.size();
            for (int i = 0; i < size; ++i) {
                entryEntity.get(i).set("seq", i + 1);
            }
            model.getEntryEntity("categoryentryentity").clear();
            model.getEntryEntity("categoryentryentity").addAll(entryEntity);
        }
    }

    /**
     * Marks the record with status "3", disables the listed registration and qualification fields,
     * and hides the add, delete and new-qualification buttons.
     */
    private void setEntityEnable() {
        IFormView view = this.getView();
        view.getModel().setValue("status", "3");
        // 设置字段为不可录入
        view.setEnable(Boolean.FALSE,
                new String[]{"number", "maincompany", "taxpayer", "unifiedsocialcode", "registertype",
                        "registeredcapital", "registertime", "codeandname", "registeraddress", "registeraddrdetail",
                        "actualaddress", "actualaddrdetail", "legalpeople", "contactinformation", "legalpeople_title",
                        "retiredsoldiers", "keygroup", "armyrelatives", "militarycadres", "others",
                        "radiogroupfield", "radiofield", "radiofield1", "radiofield2", "radiofield3", "radiofield4"});
        view.setVisible(Boolean.FALSE,
                new String[]{"vectorap1", "newcreate", "button_add1", "button_del1", "button_add11", "button_del11",
                        "button_add", "button_del", "advconbaritemap", "advconbaritemap1"});
    }

    /**
     * Rebuilds categoryentryentity in three steps: keep one row per taxtype, put the rows in
     * template order if the first row is not zzs, then append a template row for each taxtype
     * still missing.
     */
    private void loadCardEntry(IDataModel model) {
        DynamicObjectCollection entryEntity = model.getEntryEntity("categoryentryentity");

        // For duplicated taxtypes the row with the higher seq survives, and on equal seq the later
        // one does. For example, two zzs rows with seq 2 and 5 keep the one with seq 5.
        Map<String, DynamicObject> uniqueMap = entryEntity.parallelStream().collect(Collectors.groupingBy(v -> v.getString(TAXTYPE), Collectors.collectingAndThen(Collectors.reducing((a, b) -> {
            return a.getInt("seq") > b.getInt("seq") ? a : b;
        }), Optional::get)));
        if (entryEntity.size() > uniqueMap.size()) {
            final DynamicObjectCollection newEntryEntity = new DynamicObjectCollection();
            // The deduplicated rows come out in HashMap order. The later sort runs only when the
            // first of them is not zzs.
            uniqueMap.forEach((k, v) -> {
                newEntryEntity.add(v);
            });

            entryEntity = newEntryEntity;
            model.getEntryEntity("categoryentryentity").clear();
            model.getEntryEntity("categoryentryentity").addAll(newEntryEntity);
            this.getView().updateView("categoryentryentity");
        }
        // 排序
        if (EmptyCheckUtils.isNotEmpty(entryEntity) && !Objects.equals(entryEntity.get(0).get(TAXTYPE), "zzs")) {
            entryEntity = sortCardEntry(entryEntity);
            model.getEntryEntity("categoryentryentity").clear();
            model.getEntryEntity("categoryentryentity").addAll(entryEntity);
            this.getView().updateView("categoryentryentity");
        }

        // A missing taxtype is appended with every key of its template map, taxtype included, as
        // the initial values of the new row.
        for (Map<String, String> categoryMap : categoryList) {
            String taxtype = categoryMap.get(TAXTYPE);
            boolean exist = false;
            for (DynamicObject object : entryEntity) {
                if (taxtype.equals(object.get(TAXTYPE))) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                int index = model.createNewEntryRow("categoryentryentity");
                for (Map.Entry<String, String> entry : categoryMap.entrySet()) {
                    model.setValue(entry.getKey(), entry.getValue(), index);
                }
            }
        }
    }

    /**
     * 納稅種類排序
     */
    private DynamicObjectCollection sortCardEntry(DynamicObjectCollection entryEntity) {
        // Orders cards by the position of their taxtype in categoryList: zzs, qysds, cwbb, yhs,
        // fjsf, fcscztdsys, xfs, hjbhs, szys, qtsf, tdzzs, qhjt, zdsy. Types not in the list go
        // after the listed ones and keep their order. For example, [yhs, x, cwbb, zzs] becomes
        // [zzs, cwbb, yhs, x].
        List<String> taxtypeList = categoryList.stream().map(x -> x.get(TAXTYPE))
                .collect(Collectors.toList());
        entryEntity = entryEntity.stream().sorted((o1, o2) -> {
            if (taxtypeList.contains(o1.getString(TAXTYPE)) && taxtypeList.contains(o2.getString(TAXTYPE))) {
                if (taxtypeList.indexOf(o1.getString(TAXTYPE)) > taxtypeList.indexOf(o2.getString(TAXTYPE))) {// taxtype1.catindex>taxtype2.catindex
                    return 1;
                } else if (taxtypeList.indexOf(o1.getString(TAXTYPE)) == taxtypeList.indexOf(o2.getString(TAXTYPE))) {
                    return 0;
                } else if (taxtypeList.indexOf(o1.getString(TAXTYPE)) < taxtypeList.indexOf(o2.getString(TAXTYPE))) {
                    return -1;
                }
            } else {
                if (taxtypeList.contains(o1.getString(TAXTYPE)) && !taxtypeList.contains(o2.getString(TAXTYPE))) {
                    return -1;
                } else if (!taxtypeList.contains(o1.getString(TAXTYPE)) && taxtypeList.contains(o2.getString(TAXTYPE))) {
                    return 1;
                }
            }
            return 0;
        }).collect(Collectors.toCollection(DynamicObjectCollection::new));
        return entryEntity;
    }

    /**
     * Matches cards to model rows by position and sends setCustomProperties to set the bgik of
     * each card's categorybody from IMAGE_MAP.
     */
    private void setBackground() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("categoryentryentity");
        int index = 0;
        for (DynamicObject object : entryEntity) {
            // 设置卡片按钮背景图
            Map<String, Object> propertiesMap = new HashMap<String, Object>(16);
            Map<String, Object> pmap = new HashMap<String, Object>(16);
            propertiesMap.put("bgik", IMAGE_MAP.get(object.getString(TAXTYPE)));
            pmap.put("categorybody", propertiesMap);
            ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
            client.invokeControlMethod("categoryentryentity", "setCustomProperties", new Object[]{index++, pmap});
        }
    }

    /**
     * Shows the prioritytion child of each qualification card only when that row's yxsy is true,
     * matched by row position.
     */
    private void setChildVisible() {
        DynamicObjectCollection aptitudeCollection = this.getModel().getEntryEntity("apitudeentryentity");
        int aptitudeIndex = 0;
        CardEntry aptitudeEntry = this.getControl("apitudeentryentity");
        for (DynamicObject object : aptitudeCollection) {
            boolean yxsy = object.getBoolean("yxsy");
            aptitudeEntry.setChildVisible(yxsy, aptitudeIndex, new String[]{"prioritytion"});
            aptitudeIndex++;
        }
    }

    /**
     * Runs only when both the property and the change set are present, and every branch reads only
     * the first change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        if (EmptyCheckUtils.isNotEmpty(property)) {
            ChangeData[] changeSet = e.getChangeSet();
            if (EmptyCheckUtils.isNotEmpty(changeSet)) {
                if (StringUtils.equals("registeraddress", property.getName())){
                    this.getModel().setValue("baseregisteraddress", changeSet[0].getNewValue());
                } else if ("istaxpayer".equals(property.getName())) {
                    // Toggling istaxpayer here updates only allEntityRelateFields; the hws fields
                    // change only through dealHwsRelationFields.
                    if ((Boolean) this.getModel().getValue("istaxpayer")) {
                        setMustInput(Boolean.TRUE, TaxcMainConstant.allEntityRelateFields);
                    } else {
                        this.setmustInputFalse();
                    }
                } else if ("investrate".equals(property.getName())) {
                    // 投资比例合计不得大于100%
                    DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity("entryentity1");
                    // All investrate values in entryentity1 are added up. For example, 60 and 50
                    // make 110, which is over 100, so the message is shown and the edited cell
                    // goes back to its old value.
                    BigDecimal investrateSum = entryentity1.stream().map(s -> s.getBigDecimal("investrate")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    if (investrateSum.compareTo(new BigDecimal("100")) > 0) {
                        this.getView().showMessage(ResManager.loadKDString("投资比例合计不得大于100%。", "TaxInfoMain_5", "taxc-tctb-formplugin", new Object[0]));
                        // 回退改变值
                        rollbackPropertyChange(e);
                        return;
                    }

                }  else if ("taxacct".equals(property.getName())) {
                    // Switching taxacct on in one row switches it off in every other row, so at
                    // most one bank row stays on. Switching a row off is not acted on here.
                    if((Boolean)changeSet[0].getNewValue()){
                        int rowIndex = changeSet[0].getRowIndex();
                        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                        for (int i = 0; i < entryentity.size(); i++) {
                            if(i == rowIndex){
                                this.getModel().setValue("taxacct", true, i);
                            }else{
                                this.getModel().setValue("taxacct", false, i);
                            }
                        }
                    }
                }else if("taxationsys".equals(property.getName())){
                    // 修改税收制度
                    DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();
                    if (Objects.isNull(newValue)) {
                        return;
                    }
                    long taxAtionid = newValue.getLong("id");
                    long orgid = this.getModel().getDataEntity(true).getLong("orgid.id");
                    boolean entryIstaxpayer = false;
                    DynamicObject[] load = BusinessDataServiceHelper.load("bastax_taxorg", BASTAX_TAXORG_FIELD,
                            new QFilter[]{new QFilter("id", "=", orgid), new QFilter("entryentity.entry_taxationsys", "=", taxAtionid), new QFilter("entryentity.entry_status", "=", STATUS_ENABLE)});
                    for (DynamicObject dyo : load) {
                        DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : entryentity) {
                            if (taxAtionid == entry.getLong("entry_taxationsys.id")) {
                                this.getModel().setValue("unifiedsocialcode2", entry.getString("entry_unifiedsocialcode"));
                                if (!entryIstaxpayer){
                                    entryIstaxpayer = entry.getBoolean("entry_istaxpayer");
                                }
                            }
                        }
                    }

                    this.getModel().setValue("istaxpayer", entryIstaxpayer);
                    // 境内
                    if(taxAtionid == OrgConstant.TAX_CHINA){
                        loadCardEntry(this.getModel());
                        setBackground();
                        setChildVisible();
                        //判断是否勾选了“ *纳税人”
                        if(((Boolean)this.getModel().getValue("istaxpayer"))){
                            FieldEdit control = getControl("taxoffice");
                            control.setMustInput(true);
                        }
                        this.getView().setVisible(Boolean.TRUE, "taxoffice"); //展示字段

                        this.getView().setVisible(true, "cardentryviewap1,categoryentryentity,cardentryrowap1,apitudeflex,advconap2");
                        this.getView().setVisible(false, "advconap4,hwsentryentity,advconchildpanelap3");
                    }else{//境外
                        FieldEdit control = getControl("taxoffice");
                        control.setMustInput(false);
                        this.getView().setVisible(Boolean.FALSE, "taxoffice"); //隐藏字段
                        this.getView().setVisible(true, "advconap4,hwsentryentity,advconchildpanelap3");
                        this.getView().setVisible(false, "cardentryviewap1,categoryentryentity,cardentryrowap1,apitudeflex,advconap2");
                        // 处理关联字段
                        dealHwsRelationFields(taxAtionid);
                    }
                    // 处理法人企业
                    setMustAndVisibleByTaxaTionSys(taxAtionid);
                    // registertype and accountingstandards are cleared because their lookups are
                    // filtered by the system that was just replaced.
                    getModel().setValue("registertype",null);
                    getModel().setValue("accountingstandards",null);
                }else if("accountingstandards".equals(property.getName())){
                    // Without a taxation system a standard cannot be kept, so the value is cleared
                    // and the rollback puts back what the field held before the change.
                    if(Objects.isNull(getModel().getValue("taxationsys"))){
                        this.getView().showMessage(ResManager.loadKDString("请先选择税收制度。", "TaxInfoMain_4", "taxc-tctb-formplugin", new Object[0]));
                        getModel().setValue("accountingstandards", null);
                        this.getView().updateView("accountingstandards");
                        rollbackPropertyChange(e);
                    }
                }else if("hwstaxtype".equals(property.getName())){
                    // Clearing the tax type clears the area of the same row. Choosing a type
                    // defaults the area to the first entry of its taxarea collection, and a type
                    // with no areas leaves the area unchanged.
                    int rowIndex = changeSet[0].getRowIndex();
                    DynamicObject hwstaxtype = (DynamicObject) this.getModel().getValue("hwstaxtype",rowIndex);
                    if (hwstaxtype == null) {
                        getModel().setValue("hwstaxarea", null,rowIndex);
                    }else{
                        DynamicObjectCollection taxareas = hwstaxtype.getDynamicObjectCollection("taxarea");
                        if(taxareas != null && taxareas.size() > 0){
                            getModel().setValue("hwstaxarea", taxareas.get(0).getLong("fbasedataid.id"),rowIndex);
                        }
                    }

                }
            }
        }
    }

    /**
     * accountingstandards, registertype and codeandname are required and visible only when
     * istaxpayer is true and the system equals OrgConstant.TAX_CHINA. Every other combination
     * makes all three optional and hidden.
     */
    private void setMustAndVisibleByTaxaTionSys(long taxAtionid) {
        boolean istaxpayer = (boolean)this.getModel().getValue("istaxpayer");
        if(istaxpayer){
            if(taxAtionid == OrgConstant.TAX_CHINA){
                FieldEdit control1 = getControl("accountingstandards");
                FieldEdit control2 = getControl("registertype");
                FieldEdit control3 = getControl("codeandname");
                control1.setMustInput(true);
                control2.setMustInput(true);
                control3.setMustInput(true);
                control1.setVisible("accountingstandards", true);
                control2.setVisible("registertype", true);
                control3.setVisible("codeandname", true);
            }else{
                FieldEdit control1 = getControl("accountingstandards");
                FieldEdit control2 = getControl("registertype");
                FieldEdit control3 = getControl("codeandname");
                control1.setMustInput(false);
                control2.setMustInput(false);
                control3.setMustInput(false);
                control1.setVisible("accountingstandards", false);
                control2.setVisible("registertype", false);
                control3.setVisible("codeandname", false);
            }
        }else{
            FieldEdit control1 = getControl("accountingstandards");
            FieldEdit control2 = getControl("registertype");
            FieldEdit control3 = getControl("codeandname");
            control1.setMustInput(false);
            control2.setMustInput(false);
            control3.setMustInput(false);
            control1.setVisible("accountingstandards", false);
            control2.setVisible("registertype", false);
            control3.setVisible("codeandname", false);
        }
    }

    /**
     * Keys with no FieldEdit control on the form are skipped, so lists can name fields missing
     * from a layout.
     */
    private void setMustInput(Boolean mustInput, List<String> fields) {
        for (String field : fields) {
            FieldEdit control = this.getControl(field);
            if(null != control){
                control.setMustInput(mustInput);
            }
        }
    }

    /**
     * 初始化上下文UIContext
     */
    protected void initUIContext() {
        // On a new record, a taxAtionsys custom parameter is parsed as a Long id and preselects
        // the taxation system; otherwise nothing is set.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taxAtionsys = (String) formShowParameter.getCustomParam("taxAtionsys");
        // 新增时设置税收制度
        if (formShowParameter.getStatus() == OperationStatus.ADDNEW && StringUtil.isNotEmpty(taxAtionsys)
                ) {
            this.getModel().setValue("taxationsys",Long.valueOf(taxAtionsys));
        }
    }

    /**
     * Applies the preselected taxation system, then sets the tripleaggrement requirement from the
     * bank rows of the new record.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initUIContext();

        //根据银行信息的开关设置三方协议是否必填
        int bankRowCount = getModel().getEntryRowCount("entryentity");
        List<String> fields = new ArrayList<>();
        fields.add("tripleaggrement");
        if(bankRowCount > 0){
            int count = 0;
            // Each row rewrites the tripleaggrement requirement, so the last row decides it. Once
            // a second row with taxacct on has been seen, the error notification is shown on that
            // and every later pass.
            for (int i = 0; i < bankRowCount; i++) {
               Boolean taxacctFlag = (Boolean) getModel().getValue("taxacct",i);
               if (taxacctFlag) { //开关
                   count++;
                   setMustInput(true, fields);
               }else{
                   setMustInput(false, fields);
               }
               if(count > 1){
                   this.getView().showErrorNotification(ResManager.loadKDString("每个纳税主体只能有一个银行信息打开开关", "TaxInfoMain_6", "taxc-tctb-formplugin", new Object[0]));
               }
            }
        }else {
            setMustInput(false, fields);
        }
    }

    /**
     * Restores the old value of the first change at its row index, through the model, using the
     * property name of the event.
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        // 取现在改变字段名称
        String name = args.getProperty().getName();
        // 取出被改变的所有属性
        ChangeData[] changeSet = args.getChangeSet();
        // 获取被改变行的索引
        int rowIndex = changeSet[0].getRowIndex();
        // 取出被改变属性的原值
        Object oldValue = changeSet[0].getOldValue();
        // 回退值
        this.getModel().setValue(name, oldValue, rowIndex);
    }

    /**
     * Maps each field a non-taxpayer must fill to its label, which checkFieldsNoTaxPayer uses in
     * its error text.
     */
    public static final Map<String, String> noTaxPayerFields = new HashMap<>();
    static {
        noTaxPayerFields.put("taxationsys",
                ResManager.loadKDString("税收制度", "TaxInfoMain_11", "taxc-tctb-formplugin", new Object[0]));
    }

    /**
     * The only properties copied when sortEntry rewrites the qualification rows.
     */
    private List<String> apitudeFields = Arrays.asList("apitudetype", "companytype", "profitmyear", "profittype",
            "yxsy", "apitudestartdate", "apitudeenddate", "shanghai", "issuedate", "certificateno");

    /**
     * 资质类型icon,内置图标
     */
    private static Map<String, String> icons;
    static {
        // Fills IMAGE_MAP with a CSS url value per taxtype and icons with an icon path per
        // apitudetype code, used by setBackground and setApitudeImg.
        IMAGE_MAP.put("zzs", "url(\"images/pc/cardbackground/card_zengzhishui.png?v=1.0\")");
        IMAGE_MAP.put("qysds", "url(\"images/pc/cardbackground/card_qiyesuodeshui.png?v=1.0\")");
        IMAGE_MAP.put("yhs", "url(\"images/pc/cardbackground/card_yinhuashui.png?v=1.0\")");
        IMAGE_MAP.put("xfs", "url(\"images/pc/cardbackground/swy_xfs_240_132.png?v=1.0\")");
        IMAGE_MAP.put("fjsf", "url(\"images/pc/cardbackground/card_fujiashui.png?v=1.0\")");
        IMAGE_MAP.put("fcscztdsys", "url(\"images/pc/cardbackground/swy_fcshtds_240_132.png?v=1.0\")");
        IMAGE_MAP.put("hjbhs", "url(\"images/pc/cardbackground/swy_hbs_240_132.png?v=1.0\")");
        IMAGE_MAP.put("szys", "url(\"images/pc/cardbackground/swy_szys_240_132.png?v=1.0\")");
        IMAGE_MAP.put("qtsf", "url(\"images/pc/cardbackground/swy_qtsf_240_132.png?v=1.0\")");
        IMAGE_MAP.put("tdzzs", "url(\"images/pc/cardbackground/swy_tdzzs_240_132.png?v=1.0\")");
        IMAGE_MAP.put("cwbb", "url(\"kingdee/taxc/images/pc/cardbackground/card_cwbb.png?v=1.0\")");
        IMAGE_MAP.put("qhjt", "url(\"kingdee/taxc/images/pc/cardbackground/card_qhjt.png?v=1.0\")");
        IMAGE_MAP.put("zdsy", "url(\"kingdee/taxc/images/pc/cardbackground/card_zdsy.png?v=1.0\")");

        icons = new HashMap<>();
        icons.put("1", "/icons/pc/other/cwy_kjl_36_36.png");
        icons.put("2", "/icons/pc/other/swy_ckl_36_36.png");
        icons.put("3", "/icons/pc/other/swy_shbzl_36_36.png");
        icons.put("4", "/icons/pc/other/swy_qtl_36_36.png");
        icons.put("5", "/icons/pc/other/swy_nsxydj_36_36.png");
    }

    /**
     * Template of the category cards. Each map holds the initial values loadCardEntry sets on a
     * missing card, and the order in which the maps are added is the display order sortCardEntry
     * applies.
     */
    private static final List<Map<String, String>> categoryList = new ArrayList<Map<String, String>>() {
        private static final long serialVersionUID = 1L;

        {
            Map<String, String> map = new HashMap<>();
            map.put(TAXTYPE, "zzs");
            map.put("levytype", "czzs");
            map.put("deadline", "aysb");
            map.put("taxpayertype", "ybnsr");
            map.put("enable", "1");
            map.put("farmdeducttype", "none");

            Map<String, String> map1 = new HashMap<>();
            map1.put(TAXTYPE, "qysds");
            map1.put("levytype", "czzs");
            map1.put("deadline", "ajsb");
            map1.put("residenttype", "jmqy");
            map1.put("enable", "1");

            Map<String, String> map2 = new HashMap<>();
            map2.put(TAXTYPE, "yhs");
            map2.put("levytype", "");
            map2.put("deadline", "");
            map2.put("enable", "1");

            Map<String, String> map3 = new HashMap<>();
            map3.put(TAXTYPE, "fjsf");
            map3.put("addcswhjss", TaxConstant.getCswhjssName());
            map3.put("addjyffj", TaxConstant.getJyffjName());
            map3.put("adddfjyffj", TaxConstant.getDfjyffjName());
            map3.put("cswhjssenable", "1");
            map3.put("orgplace", "cityarea");
            map3.put("jyffjenable", "2");
            map3.put("dfjyffjenable", "3");
            map3.put("enable", "1");

            Map<String, String> map4 = new HashMap<>();
            map4.put(TAXTYPE, "fcscztdsys");
            map4.put("fcs", TaxConstant.getFcsName());
            map4.put("cztdsys", TaxConstant.getCztdsysName());
            map4.put("fcsenable", "5");
            map4.put("cztdsysenable", "6");
            map4.put("enable", "0");

            Map<String, String> map5 = new HashMap<>();
            map5.put(TAXTYPE, "xfs");
            map5.put("levytype", "");
            map5.put("deadline", "aysb");
            map5.put("enable", "0");

            Map<String, String> map6 = new HashMap<>();
            map6.put(TAXTYPE, "hjbhs");
            map6.put("levytype", "");
            map6.put("deadline", "");
            map6.put("enable", "0");

            Map<String, String> map7 = new HashMap<>();
            map7.put(TAXTYPE, "szys");
            map7.put("levytype", "");
            map7.put("deadline", "aysb");
            map7.put("enable", "0");

            Map<String, String> map8 = new HashMap<>();
            map8.put(TAXTYPE, "qtsf");
            map8.put("levytype", "");
            map8.put("deadline", "");
            map8.put("enable", "0");

            Map<String, String> map9 = new HashMap<>();
            map9.put(TAXTYPE, "tdzzs");
            map9.put("enable", "0");

            Map<String, String> map10 = new HashMap<>();
            map10.put(TAXTYPE, "cwbb");
            map10.put("declareperiod", "ajsb");
            map10.put("enable", "1");

            Map<String, String> map11 = new HashMap<>();
            map11.put(TAXTYPE, "qhjt");
            map11.put("enable", "0");

            Map<String, String> map12 = new HashMap<>();
            map12.put(TAXTYPE, "zdsy");
            map12.put("enable", "0");

            // The maps are added in this order, not in their numbering, so cwbb (map10) comes
            // third, right after qysds.
            this.add(map);
            this.add(map1);
            this.add(map10);
            this.add(map2);
            this.add(map3);
            this.add(map4);
            this.add(map5);
            this.add(map6);
            this.add(map7);
            this.add(map8);
            this.add(map9);
            this.add(map11);
            this.add(map12);
        }
    };
}
