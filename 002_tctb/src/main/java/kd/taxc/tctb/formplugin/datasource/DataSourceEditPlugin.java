/*
 * Drives the edit form of a custom data source record. The user picks a main form entity and
 * optionally one of its sub-entities, then presses generate to fill the entryentity grid with one
 * row per field. The user then marks which rows hold the organisation, date, year and month, which
 * rows are amounts, and which carry an access mapping. The header picks (orgfield, datefield,
 * yearfield, monthfield and their description fields) and the per-row state flags are kept in step
 * by propertyChanged, setFieldProperties and dealStateField. The page cache shares the last
 * generated entity numbers and the sub-entity hints between itemClick, propertyChanged, entry and
 * the save check, while child forms answer through closedCallBack keyed by callback id.
 */
package kd.taxc.tctb.formplugin.datasource;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.constant.EntityV3Constant;
import kd.taxc.common.metadata.MetadataUtil;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 自定义数据源
 *
 */
public class DataSourceEditPlugin  extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Header field holding the main form entity number; it is locked in edit status, and changing
     * it resets the sub-entity, bblx and the four field picks.
     */
    private static final String ENTITY_NAME = "entityname";

    /**
     * Header field holding the chosen sub-entity key. entry() matches it against the main entity's
     * entity keys, and when no key matches, createEntry builds rows from it as an entity of its
     * own.
     */
    private static final String SUB_ENTITY_NAME = "subname";

    /**
     * Main toolbar key; its generate item is handled in itemClick.
     */
    private static final String TOOL_TBMAIN = "tbmain";

    /**
     * Key of the multi-valued field that afterBindData makes mandatory and checkFieldIntegrity
     * requires, except for groups ds_yscj, ds_tjsjqs and ds_jtsjqs.
     */
    private static final String TAX_TYPE = "peekrule";

    /**
     * Page-cache key that entry() sets to "1" when the generated entity holds more than one entity
     * and to "0" otherwise. Save asks for confirmation when it is "1" and no sub-entity is chosen.
     */
    private static final String HAS_SUBENTITY = "has_subentity";
    /**
     * Page-cache key holding a localized prefix plus the comma-joined display names of entities
     * the last entry() call left out, or an empty string; showConfirmTips shows it as detail text.
     */
    private static final String HAS_SUBTIPS = "has_subtips";

    /**
     * Save item key, reused as the confirm dialog callback id so confirmCallBack can recognise the
     * answer.
     */
    private static final String BAR_SAVE = "bar_save";

    /**
     * Operation option variable marking a save as already confirmed, so beforeDoOperation does not
     * ask about the sub-entity again.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    /**
     * Grid of generated rows; each row keeps the entity key in fieldsubname, the field path in
     * fieldname, labels, state flags, amount flag and access settings.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Entity queried on save for another record with the same group and business name.
     */
    private static final String TCTB_CUSTOM_DATASOURCE = "tctb_custom_datasource";

    /**
     * Per-row base data field for the access mapping. beforeF7Select filters its F7, and setting
     * it turns the row's wherestate switch off.
     */
    private static final String ACCESSMAP = "accessmap";

    /**
     * Field names, per entity key, that are not listed as one row but expanded into the fields of
     * the entity named in field2Entity. needExpand consults it for every key except entries, which
     * it decides itself.
     */
    private static final Map<String,Set<String>> dfs= new HashMap<String,Set<String>>(){{
        put("gl_balance",new HashSet<>(Arrays.asList("account","booktype","period")));
        put("gl_voucher",new HashSet<>(Arrays.asList("account","booktype","vouchertype","period")));
        put("entries",new HashSet<>(Collections.singletonList("account")));
    }};

    /**
     * Referenced entity number for each expandable field; setColumnValue hands it to createEntry
     * when needExpand is true, so account is replaced by rows from bd_accountview.
     */
    private static final Map<String,String> field2Entity=new HashMap<String,String>(){{
        put("booktype","bd_accountbookstype");
        put("account","bd_accountview");
        put("vouchertype","gl_vouchertype");
        put("period","bd_period");
    }};

    /**
     * Limits which properties of these entities become rows: expanding account adds only number
     * and name, and period adds only begindate. Entities absent from this map keep every property
     * that has a display name.
     */
    private static final Map<String, Set<String>> entity2FilesShow = new HashMap<String, Set<String>>() {{
        put("bd_accountbookstype", new HashSet<>(Arrays.asList("number", "name")));
        put("bd_accountview", new HashSet<>(Arrays.asList("number", "name")));
        put("gl_vouchertype", new HashSet<>(Arrays.asList("number", "name")));
        put("bd_period", new HashSet<>(Collections.singletonList("begindate")));
    }};

    /**
     * Entity numbers whose amount column is the field named column rather than any BigDecimal
     * field; setColumnValue reads only the keys.
     */
    private static final Map<String,String> ENTITY_V3=new HashMap<String,String>(){
        {
            put("tpo_declare_main_tsc","tpo_declare_detail_tsc");
            put("tpo_declare_main_tsd","tpo_declare_detail_tsd");
        }
    };
    /**
     * Page-cache keys for the main and sub entity numbers the grid was last built from or changed
     * away from; itemClick compares them to decide whether old rows are dropped.
     */
    private static final String MAIN_KEY="main";
    private static final String SUB_KEY="sub";
    /**
     * Base data field that propertyChanged clears on every entity change and enables or makes
     * mandatory depending on the group and the new entity.
     */
    private static final String BBLX="bblx";
    /**
     * Header fields holding the entity field paths chosen as organisation, date, year and month;
     * each has a paired description field below.
     */
    private static final String ORGFIELD="orgfield";
    private static final String DATEFIELD="datefield";
    private static final String YEARFIELD="yearfield";
    private static final String MONTHFIELD="monthfield";
    /**
     * Description fields showing the chosen fields' display text. Clicking one opens the field
     * picker, and emptying one clears its paired name field.
     */
    private static final String ORGDESC="orgdesc";
    private static final String DATEDESC="datedesc";
    private static final String YEARDESC="yeardesc";
    private static final String MONTHDESC="monthdesc";
    /**
     * Links each description field to its name field. The picker receives the name key,
     * fieldCallBack writes the returned value into it, and propertyChanged clears it when the
     * description is emptied.
     */
    private static final Map<String,String> FIELD_MAP=new HashMap<String,String>(){
        {
            put(ORGDESC,ORGFIELD);
            put(DATEDESC,DATEFIELD);
            put(YEARDESC,YEARFIELD);
            put(MONTHDESC,MONTHFIELD);
        }
    };

    /**
     * Locks the entity pickers in edit status, because the saved rows were generated from them. It
     * then makes the rule field mandatory for groups other than the three exempt ones, and copies
     * the flagged rows back into the header picks.
     */
    @Override
    public void afterBindData(EventObject e) {
        BaseView baseView = (BaseView) e.getSource();
        OperationStatus status =  baseView.getFormShowParameter().getStatus();
        if(OperationStatus.EDIT.equals(status)) {
            getView().setEnable(Boolean.FALSE, new String[]{ENTITY_NAME, SUB_ENTITY_NAME});
        }
        DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("group");
        // With no group selected the rule field stays optional; group numbers are compared
        // ignoring case.
        if (null!=dynamicObject && !"ds_yscj".equalsIgnoreCase(dynamicObject.getString("number")) &&
                !"ds_tjsjqs".equalsIgnoreCase(dynamicObject.getString("number")) &&
                !"ds_jtsjqs".equalsIgnoreCase(dynamicObject.getString("number")) ) {
            FieldEdit control = (FieldEdit) this.getControl(TAX_TYPE);
            if (null != control) {
                control.setMustInput(true);
            }
        }

        //处理业务字段
        dealStateField();

    }

    /**
     * Appends _copy to the copied business name, e.g. Sales becomes Sales_copy, so the copy's name
     * differs from its source's within the same group.
     */
    @Override
    public void afterCopyData(EventObject e) {
        //设置业务名称加后缀
        BillModel billModel = (BillModel) e.getSource();
        String bizname = (String) billModel.getValue("bizname");
        this.getModel().setValue("bizname", bizname+"_copy");
    }

    /**
     * Runs only for save and stops at the first failing check, in this order: required header
     * fields, duplicate name for new records, non-empty grid, organisation and period rows, access
     * logic of amount rows, and the sub-entity confirmation. Each failure shows a message and
     * cancels the save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if(StringUtil.equals(operate.getOperateKey(),"save")){

            String integrityInfo = checkFieldIntegrity();
            if (integrityInfo != null){
                this.getView().showErrorNotification(integrityInfo);
                args.setCancel(true);
                return;
            }

            // Only new records are checked. A row found with the same group id and business name
            // cancels the save.
            if(OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())){
                String bizname=this.getModel().getValue("bizname").toString();
                DynamicObject groupObject = (DynamicObject)this.getModel().getValue("group");
                QFilter q1=new QFilter("group.id","=",groupObject.getPkValue());
                QFilter q2=new QFilter("bizname","=",bizname);
                DynamicObject d=QueryServiceHelper.queryOne(TCTB_CUSTOM_DATASOURCE, "id", new QFilter[]{q1,q2});
                if(d!=null){
                    // The message names the clashing business name and the group's name.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：%2$s下已存在相同的业务名称，请修改。", "DataSourceEditPlugin_0", "taxc-tctb-formplugin", new Object[0]),bizname,groupObject.getString("name")));
                    args.setCancel(true);
                    return;
                }
            }
            // Rows are created by the generate item through createEntry, so an empty grid means
            // nothing was generated.
            DynamicObjectCollection ds=this.getModel().getEntryEntity(ENTRY_ENTITY);
            if(ds==null || ds.size()<=0){
                this.getView().showErrorNotification(ResManager.loadKDString("请先点击生成按钮，生成实体字段", "DataSourceEditPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            //1、需要勾选时间、年份、月份中的一个，不校验数据库
            String validityInfo = checkFieldValidity();
            if (!StringUtils.isBlank(validityInfo)){
                this.getView().showErrorNotification(validityInfo);
                args.setCancel(true);
                return;
            }
            //2、为金额字段必须设置取数逻辑
            List<String> hintInfo = checkAmountIsConfigAccesslogic();
            // A non-empty list arises only for group ds_nsqs. One message shows as a tip, and
            // several show in a result form.
            if (hintInfo.size()>0){
                this.showResultMulti( hintInfo);
                args.setCancel(true);
                return;
            }

            //判断是否需要补充子实体
            String subEntityNumber=(String) this.getModel().getValue(SUB_ENTITY_NAME);
            // HAS_SUBENTITY was written by the last generate. When the entity has further entities
            // but none was chosen, a save without afterconfirm shows the confirm dialog and is
            // cancelled; the save that confirmCallBack invokes carries the variable and passes.
            String hasSubEntity=this.getPageCache().get(HAS_SUBENTITY);
            if(StringUtil.isBlank(subEntityNumber) && StringUtil.isNotBlank(hasSubEntity) && "1".equals(hasSubEntity)){
                RefObject<String> afterConfirm = new RefObject<>();
                if(!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                    showConfirmTips();
                    args.setCancel(true);
                }
                // Written whether or not the dialog was shown. confirmCallBack does not reuse this
                // option; it builds a fresh OperateOption with the same variable.
                operate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The entity pickers and the four description fields are routed to click, the toolbar and
        // save item to itemClick, and the access mapping F7 to beforeF7Select.
        addClickListeners(ENTITY_NAME, SUB_ENTITY_NAME, ORGDESC,DATEDESC,YEARDESC,MONTHDESC);
        addItemClickListeners(TOOL_TBMAIN, BAR_SAVE);
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(ACCESSMAP);
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // Three kinds of clicks: the main picker opens a metadata list, the sub picker opens the
        // sub-entity form, and the description fields open the field picker. The last two need a
        // main entity first.
        String key = ((Control) evt.getSource()).getKey();
        if (ENTITY_NAME.equalsIgnoreCase(key)) {
            //数据实体
            ListShowParameter listShowParameter = this.createAndSetListShowParameter("bos_formmeta", "bos_devp_formtreelistf7", ResManager.loadKDString("通用表单选择", "DataSourceEditPlugin_2", "taxc-tctb-formplugin", new Object[0]), false);
            if (listShowParameter != null) {
                listShowParameter.setCustomParam("onlyvisible", Boolean.FALSE);
                listShowParameter.setCustomParam("onlydeployed", Boolean.FALSE);
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "formCallBack"));
                List<QFilter> qFilters = new ArrayList();
                qFilters.add(new QFilter("modeltype", "in", Arrays.asList("BillFormModel", "BaseFormModel")));
                listShowParameter.getListFilterParameter().setQFilters(qFilters);
                this.getView().showForm(listShowParameter);
            }
        } else if (SUB_ENTITY_NAME.equalsIgnoreCase(key)) {
            IDataModel model = this.getModel();
            String mainNumber = (String) model.getValue(ENTITY_NAME);
            // Sub-entities belong to a main entity, so without one only a tip is shown.
            if(StringUtils.isBlank(mainNumber)) {
                //未选择主实体
                this.getView().showTipNotification(ResManager.loadKDString("请先选择实体名称", "DataSourceEditPlugin_3", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            //子实体
            showSubEntityForm(mainNumber);
        } else if (ORGDESC.equals(key) || DATEDESC.equals(key) || YEARDESC.equals(key) || MONTHDESC.equals(key)) {
            IDataModel model = this.getModel();
            String mainNumber = (String) model.getValue(ENTITY_NAME);
            if(StringUtils.isBlank(mainNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择实体名称", "DataSourceEditPlugin_3", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            //字段选择form
            FormShowParameter formShowParameter = new FormShowParameter();
            // fieldCallBack later reads fieldtype, fieldtext and fieldvalue from the returned map,
            // and uses fieldtype to find the pair to fill.
            formShowParameter.setCustomParam("fieldtype",key);
            formShowParameter.setCustomParam("fieldkey",FIELD_MAP.get(key));
            formShowParameter.setCustomParam("entitynumber",mainNumber);
            //子实体
            Object subEntity = this.getModel().getValue(SUB_ENTITY_NAME);
            // The sub-entity number is passed only when one is set.
            if(ObjectUtils.isNotEmpty(subEntity)) {
                formShowParameter.setCustomParam("subentitynumber",subEntity);
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "fieldCallBack"));
            formShowParameter.setFormId("tctb_field_select");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Opens tctb_datasource_subentity modally in view status with the main entity number. It is
     * called from the sub picker and automatically after a main entity with several entities is
     * chosen; the result arrives as a JSONObject in subFormCallBack.
     */
    private void showSubEntityForm(String mainNumber) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId("tctb_datasource_subentity");
        showParameter.setCaption(ResManager.loadKDString("关联子实体", "DataSourceEditPlugin_4", "taxc-tctb-formplugin", new Object[0]));
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //传参
        showParameter.setCustomParam("mainEntity", mainNumber);
        CloseCallBack closeCallBack = new CloseCallBack(this, "subFormCallBack");
        showParameter.setCloseCallBack(closeCallBack);
        //弹框
        this.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Re-runs save with afterconfirm set only when the dialog from showConfirmTips, whose
        // callback id is bar_save, is answered Yes; any other answer leaves the cancelled save as
        // it is.
        if(BAR_SAVE.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            this.getView().invokeOperation("save", operateOption);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Generate rebuilds the grid. When the cached main or sub entity differs from the current
        // one, existing rows are deleted first; otherwise they stay, and entry() adds only fields
        // whose entity_field key is new. Example: rows built for A, user switches to B,
        // propertyChanged cached A, so A differs from B and the grid is cleared.
        String key = evt.getItemKey();
        if ("generate".equalsIgnoreCase(key)) {
            String number= (String) this.getModel().getValue(ENTITY_NAME);
            String subNumber = (String) this.getModel().getValue(SUB_ENTITY_NAME);
            if (StringUtil.isBlank(number)){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择实体名称", "DataSourceEditPlugin_5", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            // A null cache entry means nothing to compare, so rows are kept.
            if(this.getView().getPageCache().get(MAIN_KEY)!=null && !number.equals(this.getView().getPageCache().get(MAIN_KEY))
                ||this.getView().getPageCache().get(SUB_KEY)!=null && !subNumber.equals(this.getView().getPageCache().get(SUB_KEY))){
                this.getModel().deleteEntryData(ENTRY_ENTITY);
            }
            // The cache is updated before createEntry because needExpand reads MAIN_KEY to decide
            // whether the account field of entries is expanded.
            this.getView().getPageCache().put(MAIN_KEY,number);
            this.getView().getPageCache().put(SUB_KEY,subNumber);
            createEntry(number,subNumber,null);
        }
    }

    //表单回调
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Applies the answers of the three child forms, told apart by action id; a null return
        // changes nothing.
        if(event.getReturnData()!=null) {
            String callBackID = event.getActionId();
            IDataModel model = this.getModel();
            if("formCallBack".equalsIgnoreCase(callBackID)) {
                //主实体
                ListSelectedRowCollection rt = (ListSelectedRowCollection) event.getReturnData();
                // Only the first selected row is used; its number becomes both the entity name and
                // the name field.
                String itemNumber = rt.get(0).getNumber();
                //实体名称
                model.setValue(ENTITY_NAME, itemNumber);
                //业务名称
                model.setValue("name", itemNumber);
                // As in entry(), more than one entity in the map is taken to mean there are
                // sub-entities, so the sub-entity picker opens immediately.
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(itemNumber);
                Map<String, EntityType> entityMap = mainEntityType.getAllEntities();
                if (entityMap != null && entityMap.size() > 1) {
                    showSubEntityForm(itemNumber);
                }
            }else if("subFormCallBack".equalsIgnoreCase(callBackID)) {
                JSONObject reObj = (JSONObject) event.getReturnData();
                if( reObj !=null && reObj.size()>0) {
                    //子实体
                    model.setValue(SUB_ENTITY_NAME,reObj.getString("number"));
                }
            } else if("fieldCallBack".equalsIgnoreCase(callBackID)) {
                // fieldtype holds a description key, so FIELD_MAP gives the paired name field that
                // receives fieldvalue.
                Map<String,Object>  reObj = (Map<String,Object>) event.getReturnData();
                if( reObj !=null && reObj.containsKey("fieldtype") && reObj.containsKey("fieldtext")){
                    model.setValue((String) reObj.get("fieldtype"),reObj.get("fieldtext"));
                    model.setValue(FIELD_MAP.get(reObj.get("fieldtype")),reObj.get("fieldvalue"));
                }
            }
        }
    }



    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Guards the access mapping F7 on the focused row. An entity must be chosen, the row's
        // field must be a base data property of the main entity, and no other row may already hold
        // a mapping. When all of that holds, the list shows only mappings whose mapobject equals
        // the property's base entity id.
        String property = beforeF7SelectEvent.getProperty().getName();
        if(StringUtil.equalsIgnoreCase(property, ACCESSMAP)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
            int focusRow = entryGrid.getEntryState().getFocusRow();
            DynamicObject focusRowObject = this.getModel().getEntryRowEntity(ENTRY_ENTITY, focusRow);
            String fieldname = focusRowObject.getString("fieldname");
            String entityName = (String) this.getModel().getValue(ENTITY_NAME);
            if (StringUtil.isBlank(entityName)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择实体名称", "DataSourceEditPlugin_5", "taxc-tctb-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
            // The field is looked up on the main entity type. A null result or a non-base-data
            // property takes the else branch and cancels.
            IDataEntityProperty dynamicProperty = mainEntityType.findProperty(fieldname);
            if(dynamicProperty instanceof BasedataProp){
                DynamicObjectCollection entityCol=this.getModel().getEntryEntity(ENTRY_ENTITY);
                // Collects accessmap ids above zero from every row except the focused one, so
                // choosing again on the same row is still allowed.
                List<Long> list = Stream.iterate(0, j -> j + 1).limit(entityCol.size())
                        .filter(num -> num != focusRow && entityCol.get(num).getLong("accessmap.id")>0)
                        .map(num -> entityCol.get(num).getLong("accessmap.id"))
                        .collect(Collectors.toList());
                if (ObjectUtils.isNotEmpty(list)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("实体名称%s中：只能有一个字段设置“取数映射”。", "DataSourceEditPlugin_6", "taxc-tctb-formplugin", new Object[0]),entityName));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                BasedataProp basedataProp =(BasedataProp)dynamicProperty;
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.setCaption(ResManager.loadKDString("请选择映射关系", "DataSourceEditPlugin_7", "taxc-tctb-formplugin", new Object[0]));
                QFilter mapobjectQ=new QFilter("mapobject","=",basedataProp.getBaseEntityId());
                listShowParameter.getListFilterParameter().setFilter(mapobjectQ);
            }else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("实体名称%s中：只有字段类型是“基础资料”的字段才可以设置取数映射。", "DataSourceEditPlugin_8", "taxc-tctb-formplugin", new Object[0]),entityName));
                beforeF7SelectEvent.setCancel(true);
            }

        }
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Uses only the first entry of the change set. The branches are independent ifs, and
        // several call setValue on other fields handled here; for example, choosing a date field
        // clears the year and month picks.
        String propertyName = e.getProperty().getName();
        // 只处理第一条
        ChangeData changeData = e.getChangeSet()[0];
        if (ENTITY_NAME.equals(propertyName)) {
            //清空子实体
            this.getModel().setValue(SUB_ENTITY_NAME, "");
            this.getModel().setValue(BBLX, null);
            clearFields();
            // An emptied entity sets both the entity and the name field to empty strings.
            if(StringUtil.isEmpty((String) changeData.getNewValue())) {
                this.getModel().setValue(ENTITY_NAME, "");
                this.getModel().setValue("name", "");
            }
            // bblx is enabled and mandatory only when the group is ds_yscj, ds_tjsjqs or ds_nsqs
            // and the new entity is a key of EntityV3Constant.ENTITY_V3. Other groups only lose
            // the mandatory mark and keep their enabled state.
            String groupNumber = ((DynamicObject)this.getModel().getValue("group")).getString("number");
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(BBLX);
            if("ds_yscj".equalsIgnoreCase(groupNumber) || "ds_tjsjqs".equalsIgnoreCase(groupNumber)||"ds_nsqs".equalsIgnoreCase(groupNumber)){
                if (EntityV3Constant.ENTITY_V3.containsKey(changeData.getNewValue())) {
                    basedataEdit.setMustInput(true);
                    this.getView().setEnable(true, new String[]{BBLX});
                } else {
                    basedataEdit.setMustInput(false);
                    this.getView().setEnable(false, new String[]{BBLX});
                }
            }else{
                basedataEdit.setMustInput(false);
            }
            // For those entities, the date and organisation picks default to skssqz and org when
            // the entity defines them; this runs after clearFields so the defaults stay.
            if (EntityV3Constant.ENTITY_V3.containsKey(changeData.getNewValue())) {
                IDataEntityProperty skssqzProp = MetadataUtil.findProp((String)changeData.getNewValue(),"skssqz");
                if (skssqzProp != null) {
                    this.getModel().setValue(DATEFIELD, "skssqz");
                    this.getModel().setValue(DATEDESC, skssqzProp.getDisplayName().getLocaleValue());

                }
                IDataEntityProperty orgProp = MetadataUtil.findProp((String)changeData.getNewValue(),"org");
                if (orgProp != null) {
                    this.getModel().setValue(ORGFIELD, "org");
                    this.getModel().setValue(ORGDESC, orgProp.getDisplayName().getLocaleValue());
                }
            }
            // Caches the previous entity number so the next generate sees a difference and clears
            // old rows. A null old value is stored as the text null, which also differs.
            this.getView().getPageCache().put(MAIN_KEY,String.valueOf(changeData.getOldValue()));
        }
        if(SUB_ENTITY_NAME.equals(propertyName)){
            if(StringUtil.isEmpty((String) changeData.getNewValue())) {
                this.getModel().setValue(SUB_ENTITY_NAME, "");
            }
            // A sub-entity change likewise caches the old value for itemClick and resets the field
            // picks.
            this.getView().getPageCache().put(SUB_KEY,String.valueOf(changeData.getOldValue()));
            clearFields();
        }


        // Flags the row whose fieldname equals the new org field. On clearing, the old value
        // locates the row, and because isClear is true every row's orgstate becomes false.
        // Example: setting org marks only that row's orgstate.
        if (ORGFIELD.equals(propertyName)) {
            boolean isClear = EmptyCheckUtils.isEmpty(changeData.getNewValue());
            String fieldName = (String) changeData.getNewValue();
            if (isClear) {
                fieldName = (String) changeData.getOldValue();
            }
            setFieldProperties("orgstate",fieldName, null, isClear);
        }

        if (DATEFIELD.equals(propertyName)) {
            // Date and year/month are alternatives. A non-empty date clears the year and month
            // picks, and setFieldProperties resets yearstate and monthstate on every row while
            // flagging the date row.
            List<String> fieldList = new ArrayList<>();
            fieldList.add("yearstate");
            fieldList.add("monthstate");
            //清空年月
            if (EmptyCheckUtils.isNotEmpty(changeData.getNewValue())){
                this.getModel().setValue(YEARFIELD, null);
                this.getModel().setValue(MONTHFIELD, null);
                this.getModel().setValue(YEARDESC, null);
                this.getModel().setValue(MONTHDESC, null);
            }
            boolean isClear = EmptyCheckUtils.isEmpty(changeData.getNewValue());
            String fieldName = (String) changeData.getNewValue();
            if (isClear) {
                fieldName = (String) changeData.getOldValue();
            }
            setFieldProperties("datastate",fieldName, fieldList, isClear);
        }

        if (YEARFIELD.equals(propertyName) || MONTHFIELD.equals(propertyName)) {
            // Year and month share one branch and pick the row flag by name. A non-empty value
            // clears the date pick, and every row's datastate is reset.
            List<String> fieldList = new ArrayList<>();
            fieldList.add("datastate");
            String property = YEARFIELD.equals(propertyName) ? "yearstate" : "monthstate";
            //清空时间
            if (EmptyCheckUtils.isNotEmpty(changeData.getNewValue())){
                this.getModel().setValue(DATEFIELD, null);
                this.getModel().setValue(DATEDESC, null);
            }
            boolean isClear = EmptyCheckUtils.isEmpty(changeData.getNewValue());
            String fieldName = (String) changeData.getNewValue();
            if (isClear) {
                fieldName = (String) changeData.getOldValue();
            }
            setFieldProperties(property,fieldName, fieldList, isClear);

        }

        // Emptying a description also empties its name field through FIELD_MAP, e.g. clearing
        // orgdesc sets orgfield to null.
        if ((YEARDESC.equals(propertyName) || MONTHDESC.equals(propertyName)||ORGDESC.equals(propertyName)|| DATEDESC.equals(propertyName))) {
            if(EmptyCheckUtils.isEmpty(changeData.getNewValue())){
                this.getModel().setValue(FIELD_MAP.get(propertyName), null);
            }
        }

        // A mapping and a filter switch are exclusive per row, so setting a mapping turns off
        // wherestate on the grid's focused row.
        if (StringUtil.equalsIgnoreCase(propertyName, ACCESSMAP)) {
            Object newValue = changeData.getNewValue();
            if(ObjectUtils.isNotEmpty(newValue)) {
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
                int focusRow = entryGrid.getEntryState().getFocusRow();
                this.getModel().setValue("wherestate", "0", focusRow);
            }
        }

        //设置取数映射后，过滤条件为不可用状态
        if (StringUtil.equalsIgnoreCase(propertyName, "wherestate")) {
            // Switching wherestate on for a row that already has a mapping is undone with a tip;
            // only Boolean new values are checked.
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
            int focusRow = entryGrid.getEntryState().getFocusRow();
            //获取当前点击行信息
            DynamicObject focusRowObject = this.getModel().getEntryRowEntity(ENTRY_ENTITY, focusRow);
            Object newValue = changeData.getNewValue();
            if(newValue instanceof Boolean) {
                if((Boolean)newValue&&ObjectUtils.isNotEmpty(focusRowObject.getString("accessmap"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("该字段已设置取数映射，不能打开过滤条件开关。", "DataSourceEditPlugin_9", "taxc-tctb-formplugin", new Object[0]));
                    this.getModel().setValue("wherestate", "0", focusRow);
                }
            }
        }

    }

    /**
     * 清空字段
     */
    private void clearFields() {
        // Called when the main or sub entity changes; resets all four name fields and their
        // descriptions.
        this.getModel().setValue(ORGFIELD, null);
        this.getModel().setValue(DATEFIELD, null);
        this.getModel().setValue(YEARFIELD, null);
        this.getModel().setValue(MONTHFIELD, null);
        this.getModel().setValue(ORGDESC, null);
        this.getModel().setValue(DATEDESC, null);
        this.getModel().setValue(YEARDESC, null);
        this.getModel().setValue(MONTHDESC, null);
    }


    /**
     * 设置业务字段与业务性质之间的关联关系
     *
     * @param propertyName
     * @param rowIndex
     * @param fieldList
     * @param isclear
     */
    private void setFieldProperties(String propertyName, int rowIndex, List<String> fieldList, boolean isclear) {
        // Sets propertyName true on rowIndex and false on every other row, so at most one row
        // carries the flag. With isclear, or a rowIndex that matches no row, all rows become
        // false. Each name in fieldList is set false on every row. Example: three rows, rowIndex
        // 1, orgstate gives rows 0 and 2 false and row 1 true.
        DynamicObjectCollection ds = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < ds.size(); i++) {

            if (i == rowIndex && !isclear) {//是否需要清空
                this.getModel().setValue(propertyName, Boolean.TRUE, i);//设置
            } else {
                this.getModel().setValue(propertyName, Boolean.FALSE, i);//清空
            }

            if (fieldList != null) {
                for (String itemName : fieldList) {
                    this.getModel().setValue(itemName, Boolean.FALSE, i);//清空
                }
            }
        }

    }


    private void setFieldProperties(String propertyName, String fieldName,  List<String> fieldList, boolean isclear) {
        // Finds the first row whose fieldname equals fieldName and turns its 1-based seq into an
        // index, e.g. seq 3 gives index 2. With no rows or no match nothing changes, not even the
        // fieldList flags.
        DynamicObjectCollection ds = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (CollectionUtils.isNotEmpty(ds)) {
            Optional<DynamicObject> fieldObj = ds.stream().filter(o -> StringUtil.equals(fieldName, o.getString("fieldname"))).findFirst();
            if (fieldObj.isPresent()) {
                int rowIndex = fieldObj.get().getInt("seq") - 1;
                setFieldProperties(propertyName,rowIndex, fieldList, isclear);
            }
        }
    }


    /**
     * 封装列表f7参数
     * @param formId
     * @param listFormId
     * @param caption
     * @param isF7
     * @return
     */
    protected ListShowParameter createAndSetListShowParameter(String formId, String listFormId, String caption, boolean isF7) {
        // createShowListForm receives formId, and the form id is then overwritten with listFormId
        // before the caption is kept.
        ListShowParameter para = ShowFormHelper.createShowListForm(formId, isF7);
        para.setCaption(caption);
        para.setFormId(listFormId);
        return para;
    }


    /**
     * 校验，为金额字段必须设置取数逻辑
     */
    private List<String> checkAmountIsConfigAccesslogic() {
        // Only group ds_nsqs requires access logic on amount rows; other groups get an empty list.
        // Each amount row with blank accesslogic adds a message prefixed with its 1-based row
        // number and followed by its bizsubname, e.g. grid index 2 is reported as row 3.
        List<String> hintList = new ArrayList<>();
        String groupNumber = ((DynamicObject) this.getModel().getValue("group")).getString("number");
        if (!StringUtil.equalsIgnoreCase(groupNumber, "ds_nsqs")) {
            return hintList;
        }
        DynamicObjectCollection ds = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < ds.size(); i++) {
            DynamicObject d = ds.get(i);
            if (d.getBoolean("isamount") && StringUtil.isBlank(d.getString("accesslogic"))) {
                hintList.add(String.format(ResManager.loadKDString("第%s行：", "DataSourceEditPlugin_10", "taxc-tctb-formplugin", new Object[0]), i + 1).concat(d.getString("bizsubname")).concat(ResManager.loadKDString("为金额字段必须设置取数逻辑", "DataSourceEditPlugin_11", "taxc-tctb-formplugin", new Object[0])));
            }
        }
        return hintList;
    }

    /**
     * 多条错误信息提示
     * @param hintList
     */
    private void showResultMulti(List<String> hintList){
        // Called with a non-empty list: one message becomes a tip, and two or more open
        // bos_operationresult modally with the list as errorMsg.
        if (hintList.size() == 1) {
            this.getView().showTipNotification(hintList.get(0));
        } else {
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(false);
            parameters.setCustomParam("operateName", "");
            parameters.setCustomParam("title", "");
            parameters.setCustomParam("errorMsg", hintList);
            this.getView().showForm(parameters);
        }
    }


    private void dealStateField(){
        //处理业务字段
        DynamicObjectCollection entryObjs = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isNotEmpty(entryObjs)) {
            //组织
            Optional<DynamicObject> orgfield = entryObjs.stream().filter(o -> o.getBoolean("orgstate")).findFirst();
            //时间
            Optional<DynamicObject> datefield = entryObjs.stream().filter(o -> o.getBoolean("datastate")).findFirst();
            //年
            Optional<DynamicObject> yearfield = entryObjs.stream().filter(o -> o.getBoolean("yearstate")).findFirst();
            //月
            Optional<DynamicObject> monthfield = entryObjs.stream().filter(o -> o.getBoolean("monthstate")).findFirst();

            if(orgfield.isPresent()) {
                this.getModel().setValue(ORGDESC,orgfield.get().get("bizsubname"),orgfield.get().getInt("seq")-1);
                this.getModel().setValue(ORGFIELD,orgfield.get().get("fieldname"),orgfield.get().getInt("seq")-1);
            }
            if(datefield.isPresent()) {
                this.getModel().setValue(DATEFIELD,datefield.get().get("fieldname"),datefield.get().getInt("seq")-1);
                this.getModel().setValue(DATEDESC,datefield.get().get("bizsubname"),datefield.get().getInt("seq")-1);
            }
            if(yearfield.isPresent()) {
                this.getModel().setValue(YEARFIELD,yearfield.get().get("fieldname"),yearfield.get().getInt("seq")-1);
                this.getModel().setValue(YEARDESC,yearfield.get().get("bizsubname"),yearfield.get().getInt("seq")-1);
            }
            if(monthfield.isPresent()) {
                this.getModel().setValue(MONTHFIELD,monthfield.get().get("fieldname"),monthfield.get().getInt("seq")-1);
                this.getModel().setValue(MONTHDESC,monthfield.get().get("bizsubname"),monthfield.get().getInt("seq")-1);
            }
        }
    }


    private void createEntry(String main,String sub, String parentFieldName){
        // Builds rows from main together with sub. If sub is not an entity key of main, entry
        // returns false and rows are built from sub on its own. An empty main does nothing, and an
        // empty sub makes the fallback return at once.
        if(StringUtils.isNotEmpty(main)) {
            boolean flag=entry(main,sub,parentFieldName);
            if(!flag) {
                entry(sub,"",parentFieldName);
            }
        }
    }


    /**
     * Adds rows for the properties of entryId and of its entity keyed sub, and returns whether sub
     * was among the entity keys. Display names of all other entities go into HAS_SUBTIPS. Each
     * call, including nested ones for expanded reference fields, rewrites HAS_SUBENTITY and
     * HAS_SUBTIPS.
     */
    private boolean entry(String entryId, String sub,String parentFieldName) {
        if(StringUtils.isEmpty(entryId)) {
            return false;
        }
        // The existing-row map is taken once, so duplicates are checked against rows present
        // before this call.
        Map<String,DynamicObject> map=getEntryList();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entryId);
        boolean flag=false;
        Map<String, EntityType> entityMap=mainEntityType.getAllEntities();
        //标记是否存在子实体
        if (entityMap.size()>1) {
            this.getPageCache().put(HAS_SUBENTITY,"1");
        }else {
            this.getPageCache().put(HAS_SUBENTITY,"0");
        }
        List<String> subEntityName=new ArrayList<>();
        for(Map.Entry<String,EntityType> entry:entityMap.entrySet()) {
            String key = entry.getKey();
            // flag records whether sub matched an entity key; createEntry uses it to choose the
            // fallback.
            if(!flag && key.equals(sub)) {
                flag=true;
            }
            EntityType entityType = entry.getValue();
            //仅处理主实体及关联的子实体
            if (key.equals(entryId) || key.equals(sub)) {
                {
                    DataEntityPropertyCollection pros=entityType.getProperties();
                    for(IDataEntityProperty property:pros){
                        //仅处理，字段展示
                        Set<String> fieldsShow = entity2FilesShow.get(key);
                        if(null!=fieldsShow && !fieldsShow.contains(property.getName())){
                            continue;
                        }
                        setColumnValue(property, map, key, parentFieldName);
                    }
                }
            }else{
                // Entities other than entryId and sub add no rows, only their display names for
                // the save confirmation.
                subEntityName.add(entityType.getDisplayName().toString());
            }
        }
        if(subEntityName.size()>0){
            StringBuilder subBuiler=new StringBuilder();
            subBuiler.append(ResManager.loadKDString("未关联表单：", "DataSourceEditPlugin_12", "taxc-tctb-formplugin", new Object[0]));
            subBuiler.append(StringUtil.join(subEntityName, ","));
            this.getPageCache().put(HAS_SUBTIPS,subBuiler.toString());
        } else {
            this.getPageCache().put(HAS_SUBTIPS,"");
        }
        return flag;
    }


    /**
     * Turns one property into a grid row. Entry collections and properties without a display name
     * are skipped, and expandable references recurse through createEntry. Everything else gets a
     * row unless its entity_field key is already in map.
     */
    private void setColumnValue(IDataEntityProperty property,Map<String,DynamicObject> map, String key, String parentFieldName) {
        if(!(property instanceof EntryProp)) {
            if (null!=property.getDisplayName()){
                // Expanded fields carry their path, e.g. parent account and property number give
                // account.number.
                String fieldname=(null==parentFieldName)?property.getName():parentFieldName+"."+ property.getName();
                boolean isamount = false;
                boolean orgstate = false;
                boolean datestate = false;
                boolean yearstate = false;
                boolean monthstate = false;
                //如果需要展开 则加上parentFieldName进行递归
                if (needExpand(key,fieldname)){
                    // The expanded field gets no row of its own; the referenced entity's rows
                    // stand in for it, each prefixed with this field path.
                    createEntry(field2Entity.get(fieldname),"",fieldname);
                    return;
                }
                Class propertyType=property.getPropertyType();
                String descrice ;
                String bizsubname ;
                if (null!=property.getDisplayName()){
                    // A property whose owner has its own parent belongs to an entry entity, so
                    // both labels are prefixed with the owner's display name and a dot.
                    IDataEntityType parent =property.getParent().getParent();
                    if (parent!=null){
                        descrice = property.getParent().getDisplayName().getLocaleValue()+"."+ property.getDisplayName().getLocaleValue();
                        bizsubname = property.getParent().getDisplayName().getLocaleValue()+"."+ property.getDisplayName().getLocaleValue();
                    }else{
                        descrice = property.getDisplayName().getLocaleValue();
                        bizsubname = property.getDisplayName().getLocaleValue();
                    }
                }else{
                    descrice = fieldname;
                    bizsubname = fieldname;
                }
                String entityName = (String)getModel().getValue(ENTITY_NAME);
                // For entities in the local ENTITY_V3, only the field named column is an amount.
                // Elsewhere a property counts when isAssignableFrom(BigDecimal) holds, i.e. its
                // type is BigDecimal or a supertype of it.
                if(ENTITY_V3.containsKey(entityName)) {
                    if (StringUtil.equals(fieldname,"column")){
                        isamount = true;
                    }
                }else {
                    if (propertyType.isAssignableFrom(BigDecimal.class)) {
                        isamount = true;
                    }
                }
                // Row flags are pre-set when the header already names this field and the
                // description is not null, so picks survive a regeneration.
                if(null != this.getModel().getValue("orgdesc") && StringUtil.equals((String)this.getModel().getValue(ORGFIELD),fieldname)) {
                    orgstate=true;
                }
                if(null != this.getModel().getValue("datedesc") && StringUtil.equals((String)this.getModel().getValue(DATEFIELD),fieldname)) {
                    datestate=true;
                }
                if(null != this.getModel().getValue("yeardesc") && StringUtil.equals((String)this.getModel().getValue(YEARFIELD),fieldname)) {
                    yearstate=true;
                }
                if(null != this.getModel().getValue("monthdesc") && StringUtil.equals((String)this.getModel().getValue(MONTHFIELD),fieldname)) {
                    monthstate=true;
                }
                Map<String,Boolean> booleanMap=new HashMap<>();
                booleanMap.put("isamount",isamount);
                booleanMap.put("orgstate",orgstate);
                booleanMap.put("datestate",datestate);
                booleanMap.put("yearstate",yearstate);
                booleanMap.put("monthstate",monthstate);

                //设置主键,防止主、子实体字段重复
                if (null==map.get(getkey(key,fieldname))) {
                    setValue(key,fieldname,descrice,bizsubname,booleanMap);
                }

            }
        }
    }

    /**
     * For entries, account is expanded only when the main entity in MAIN_KEY is gl_voucher. Other
     * keys expand the fields listed in dfs, and keys missing from dfs expand nothing.
     */
    private boolean needExpand(String key,String fieldname){
        if ("entries".equals(key)){
            return "gl_voucher".equals(this.getPageCache().get(MAIN_KEY)) && "account".equals(fieldname);
        }
         Set<String> fields = dfs.get(key);
         return null != fields && fields.contains(fieldname);
    }


    private void setValue(String entityname,String fieldname,String descrice,String subname,Map<String,Boolean> booleanMap){

        // booleanMap must hold all five keys, since each value is unboxed.
        boolean isamount=booleanMap.get("isamount");
        boolean orgstate=booleanMap.get("orgstate");
        boolean datestate=booleanMap.get("datestate");
        boolean yearstate=booleanMap.get("yearstate");
        boolean monthstate=booleanMap.get("monthstate");
        // Appends a row with state 1, the five flags and wherestate 0.
        int index=this.getModel().createNewEntryRow(ENTRY_ENTITY);
        this.getModel().setValue("fieldsubname",entityname,index);
        this.getModel().setValue("fieldname",fieldname,index);
        this.getModel().setValue("descrice",descrice,index);
        this.getModel().setValue("bizsubname",subname,index);
        this.getModel().setValue("state","1",index);
        this.getModel().setValue("isamount",isamount,index);
        this.getModel().setValue("orgstate",orgstate,index);
        this.getModel().setValue("datastate",datestate,index);
        this.getModel().setValue("yearstate",yearstate,index);
        this.getModel().setValue("monthstate",monthstate,index);
        // Amount rows start with access logic bqhj, which satisfies the ds_nsqs save check unless
        // the user clears it.
        if(isamount) {
            this.getModel().setValue("accesslogic","bqhj",index);
        }
        //设置默认值，同字段映射二选一
        this.getModel().setValue("wherestate","0",index);
    }

    private void setValue(String entityname,String fieldname,String descrice,String subname,Boolean amountfield) {
        // Same row layout with only the amount flag; the organisation and period flags are not
        // set.
        int index=this.getModel().createNewEntryRow(ENTRY_ENTITY);
        this.getModel().setValue("fieldsubname",entityname,index);
        this.getModel().setValue("fieldname",fieldname,index);
        this.getModel().setValue("descrice",descrice,index);
        this.getModel().setValue("bizsubname",subname,index);
        this.getModel().setValue("state","1",index);
        this.getModel().setValue("isamount",amountfield,index);
        if(amountfield) {
            this.getModel().setValue("accesslogic","bqhj",index);
        }
        this.getModel().setValue("wherestate","0",index);
    }

    /**
     * Keys every current row by getkey(fieldsubname, fieldname); a later row with the same key
     * replaces an earlier one.
     */
    private Map<String,DynamicObject> getEntryList() {
        DynamicObjectCollection ds=this.getModel().getEntryEntity(ENTRY_ENTITY);
        Map<String,DynamicObject> map=new HashMap<>();
        for(DynamicObject d:ds) {
            map.put(getkey(d.getString("fieldsubname"), d.getString("fieldname")), d);
        }
        return map;
    }

    private String getkey(String fieldsubname,String fieldname) {
        // Joins with an underscore, e.g. bd_accountview and account.number give
        // bd_accountview_account.number.
        return fieldsubname+"_"+fieldname;
    }

    private void showConfirmTips() {
        // Shows a save-type confirm with Cancel and Yes relabelled and HAS_SUBTIPS as detail text.
        // The callback id bar_save is what confirmCallBack matches.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_save", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","DataSourceEditPlugin_13", "taxc-tctb-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认","DataSourceEditPlugin_14", "taxc-tctb-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String tipInfo = this.getPageCache().get(HAS_SUBTIPS);
        String msg = ResManager.loadKDString("存在关联表单未选择，确定不关联吗？","DataSourceEditPlugin_15", "taxc-tctb-formplugin", new Object[0]);
        this.getView().showConfirm(msg, tipInfo, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 需勾选组织字段，及时间、年份、月份中的一个，不检测数据库
     * @return
     */
    private String checkFieldValidity(){
        // Requires an organisation row, then either a date row or both a year row and a month row.
        // Example: with only yearstate set, the first three tests pass and the last fails, asking
        // for the month. Returns an empty string when valid.
        DynamicObjectCollection ds=this.getModel().getEntryEntity(ENTRY_ENTITY);
        boolean orgStatus = false;
        boolean timeStatus = false;
        boolean yearStatus = false;
        boolean mouthStatus = false;
        for(DynamicObject d:ds) {
            if (d.getBoolean("orgstate")){
                orgStatus = true;
            }
            if(d.getBoolean("datastate")){
                timeStatus = true;
            }
            if(d.getBoolean("yearstate")){
                yearStatus = true;
            }
            if(d.getBoolean("monthstate")){
                mouthStatus = true;
            }
        }
        if(!orgStatus) {
            return ResManager.loadKDString("请先录入“组织字段”。","DataSourceEditPlugin_16", "taxc-tctb-formplugin", new Object[0]);
        } else if (!timeStatus && !yearStatus && !mouthStatus){
            return ResManager.loadKDString("请先录入“时间字段”或“年份、月份”字段。","DataSourceEditPlugin_17", "taxc-tctb-formplugin", new Object[0]);
        }else if(!timeStatus && !yearStatus){
            return ResManager.loadKDString("请先录入“年份字段”。","DataSourceEditPlugin_18", "taxc-tctb-formplugin", new Object[0]);
        }else if(!timeStatus && !mouthStatus){
            return ResManager.loadKDString("请先录入“月份字段”。","DataSourceEditPlugin_19", "taxc-tctb-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * 检查字段的完整性
     * 业务名称、实体名称、适用取数规则 填写完整
     * @return
     */
    private String checkFieldIntegrity(){
        // Each missing item is formatted after the text so far and replaces it, so labels build up
        // in check order, each ending in a separator. The rule field is required only outside
        // groups ds_yscj, ds_tjsjqs and ds_jtsjqs. Returns null when nothing is missing.
        StringBuilder tipInfo = new StringBuilder();
        String name = this.getModel().getValue("bizname").toString();
        if(StringUtils.isEmpty(name)) {
            tipInfo.replace(0, tipInfo.length(), String.format(ResManager.loadKDString("%1$s业务名称、", "DataSourceEditPlugin_20", "taxc-tctb-formplugin", new Object[0]),tipInfo));
        }
        String entityName = (String)getModel().getValue(ENTITY_NAME);
        if (StringUtils.isEmpty(entityName)) {
            tipInfo.replace(0, tipInfo.length(), String.format(ResManager.loadKDString("%1$s表单、", "DataSourceEditPlugin_21", "taxc-tctb-formplugin", new Object[0]),tipInfo));
        }
        String groupNumber = ((DynamicObject) this.getModel().getValue("group")).getString("number");
        if(!"ds_yscj".equalsIgnoreCase(groupNumber) && !"ds_tjsjqs".equalsIgnoreCase(groupNumber) && !"ds_jtsjqs".equalsIgnoreCase(groupNumber)){
            DynamicObjectCollection taxTypes = (DynamicObjectCollection)this.getModel().getValue(TAX_TYPE);
            if(EmptyCheckUtils.isEmpty(taxTypes)) {
                tipInfo.replace(0, tipInfo.length(), String.format(ResManager.loadKDString("%1$s适用取数规则、", "DataSourceEditPlugin_22", "taxc-tctb-formplugin", new Object[0]),tipInfo));
            }
        }
        if (tipInfo.length() > 0){
            StringBuilder errorMsg  = new StringBuilder();
            errorMsg.append(ResManager.loadKDString("有内容未按要求填写：", "DataSourceEditPlugin_23", "taxc-tctb-formplugin", new Object[0]));
            // Drops the trailing separator of the last label before the localized prefix is
            // joined.
            errorMsg.append(tipInfo.substring(0,tipInfo.length()-1));
            return errorMsg.toString();
        }else{
            return null;
        }
    }
}
