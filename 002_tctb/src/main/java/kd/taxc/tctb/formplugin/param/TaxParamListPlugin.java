/*
 * Keeps a tree list of tax parameter records (entity tctb_taxparam) in step with the system
 * parameters of the enabled parameter apps under the TAXC business cloud. Whenever organizations
 * are chosen by the filter's default, a search click or a refresh, it takes a distributed lock per
 * organization and copies each app's cached parameter values into tctb_taxparam rows, updating
 * rows that match on org, group and paramkey and inserting the rest. getTaxcParamAppIDs builds the
 * shared map that the tree filter, the F7 filter and the sync all read. Parameters already in an
 * unaudited application are hidden from the list, and two operations start or view such
 * applications.
 */
package kd.taxc.tctb.formplugin.param;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.common.json.JsonUtil;
import kd.taxc.common.param.ParamUtil;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.enums.ParamEnum;
import kd.taxc.tctb.business.param.ParamBusiness;

import org.apache.commons.lang3.ObjectUtils;

/**
 * List plugin on the tree template; holds no per-instance state, so each event recomputes the app
 * map and org list it needs.
 */
public class TaxParamListPlugin extends TemplateTreePlugin {
    /**
     * Entity key used both to create new rows and to query for existing ones during the sync.
     */
    private final static String TAXC_TAXPARAM = "tctb_taxparam";

    /**
     * Field names used with the org field to find an existing row for the same org, app and
     * parameter key.
     */
    private static final String GROUP = "group";
    private static final String PARAMKEY = "paramkey";
    /**
     * Static so the static getIdIApply can log unresolved application entries.
     */
    private static Log logger = LogFactory.getLog(TaxParamListPlugin.class);

    @Override
    public void initTreeToolbar(EventObject e) {
        // Base toolbar setup runs first, then the new, edit and delete buttons are hidden, because
        // rows in this list are produced by drainData rather than entered by hand.
        super.initTreeToolbar(e);
        getView().setVisible(false, new String[]{"btnnew"});
        getView().setVisible(false, new String[]{"btnedit"});
        getView().setVisible(false, new String[]{"btndel"});
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // Restricts the tree's nodes to the ids of enabled TAXC parameter apps; each refresh
        // re-runs the app load and SQL in getTaxcParamAppIDs.
        TreeListModel tree = (TreeListModel) e.getSource();
        // 只展示税务云参数应用
        Map<String, Object> map = getTaxcParamAppIDs();
        tree.getTreeFilter().add(new QFilter("id", "in", map.get("taxcParamAppIDs")));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // With no main org filter there is no org to check for pending applications, so the list
        // keeps its default filters.
        if(EmptyCheckUtils.isEmpty(e.getMainOrgQFilter())){
            return;
        }
        // The filter value is cast to a list and only its first org is used for the
        // pending-application check.
        List<Long> orgid = (ArrayList) e.getMainOrgQFilter().getValue();
        List<Long> idInApply =   getIdIApply(orgid.get(0));

        // No pending parameters means no extra filter is added.
        if(EmptyCheckUtils.isEmpty(idInApply)){
            return;
        }

        //过滤出列表中已发起审核的参数
        QFilter notInApply = new QFilter("id", "not in",idInApply);
        List<QFilter> custom = new ArrayList<>();
        custom.add(notInApply);
        e.setCustomQFilters(custom);
    }

    /**
     *  初始化组织过滤默认值，并同步该组织的参数数据
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);

        // The default org is the current user's org unless the form was opened with a
        // tamBaseInitOrg custom parameter.
        long orgDefault = RequestContext.get().getOrgId();
        //若传入了初始化组织，则使用该组织
        Object tamBaseInitOrg = this.getView().getFormShowParameter().getCustomParam("tamBaseInitOrg");
        if (ObjectUtils.isNotEmpty(tamBaseInitOrg)) {
            // The custom value is parsed through its string form, so a non-numeric value throws
            // NumberFormatException here.
            orgDefault = Long.parseLong(String.valueOf(tamBaseInitOrg));
        }
        // The first common filter column is assumed to be the org filter and receives the default
        // as a string id.
        FilterColumn filterColumn = args.getCommonFilterColumns().get(0);
        filterColumn.setDefaultValue(String.valueOf(orgDefault));
        List<Long> orgids = new ArrayList<>(12);
        orgids.add(orgDefault);
        // 同步该组织的参数数据
        lockDrainData(orgids);
    }

    /**
     *  根据过滤条件中的组织同步参数数据
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args){
        super.filterContainerSearchClick(args);
        // When the list is hosted in the tctb_taxparam_plan form, search clicks do not trigger a
        // sync.
        if (StringUtil.equalsIgnoreCase(this.getView().getFormShowParameter().getParentFormId(),"tctb_taxparam_plan")) {
            return;
        }
        Object orgid = args.getSearchClickEvent().getFilterValue("org.id");
        List<Long> orgids = new ArrayList<>(12);
        if (ObjectUtils.isNotEmpty(orgid)) {
            // A multi-select org filter yields a list, used as-is; a single value is converted to
            // one Long.
            if (orgid instanceof List) {
                orgids = (ArrayList<Long>) orgid;
            } else {
                orgids.add(kd.taxc.bdtaxr.common.utils.ObjectUtils.toLong(orgid));
            }
            logger.info("TaxParamListPlugin.filterContainerSearchClick,orgid:{}",orgid);
        }

        // With no org id chosen, the org set is rebuilt from any org.name condition in the scheme
        // filter and loaded from bos_org.
        if (EmptyCheckUtils.isEmpty(orgids)) {
            List<QFilter> orgFilters = new ArrayList<>();
            Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
            if (filterValues != null) {
                List<Map<String, List<Object>>> schemelist = filterValues.get("schemefilter");
                if (schemelist != null && schemelist.size() > 0) {
                    for (Map<String, List<Object>> map : schemelist) {
                        if (map.get("FieldName") != null && "org.name".equals(map.get("FieldName").get(0))) {
                            String compare = (String) map.get("Compare").get(0);
                            String value = (String) map.get("Value").get(0);
                            String cp = getQCP(compare);
                            // This compare code adds a filter on an empty org name and skips
                            // wildcard handling.
                            if (compare.equals("37")) {
                                // 按组织名称为空过滤
                                orgFilters.add(new QFilter("name", "=", ""));
                                continue;
                            }
                            // 这几种比较方式按组织名称 in 过滤
                            if(compare.equals("106")||compare.equals("109")||
                                    compare.equals("112")|| compare.equals("113")){
                                // For these codes the already-built org.name QFilter's value is
                                // reused as an in-list of names.
                                orgFilters.add(new QFilter("name", "in", args.getQFilter("org.name").getValue()));
                                continue;
                            }
                            // Wildcards are placed by compare code while getQCP supplies the
                            // operator; for example code 60 with value Head becomes name like
                            // Head%, and code 58 with value Head becomes name not like %Head%.
                            if(EmptyCheckUtils.isNotEmpty(value)){
                                if(compare.equals("59")){
                                    value = "%" + value + "%";
                                } else if (compare.equals("58")) {
                                    value = "%" + value + "%";
                                } else if (compare.equals("60")) {
                                    value = value + "%";
                                }else if (compare.equals("211")) {
                                    value = "%" + value;
                                }

                                orgFilters.add(new QFilter("name", cp, value));
                            }
                        }
                    }
                }
            }
            // If no usable org.name condition was found, the sync falls back to the current user's
            // org.
            if(orgFilters.size() == 0){
                orgFilters.add(new QFilter("id", "=", RequestContext.get().getOrgId()));
            }
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id", orgFilters.toArray(new QFilter[]{}));
            orgids = Stream.of(orgs).map(org -> org.getLong("id")).collect(Collectors.toList());
        }

        // Runs for whichever org list was chosen; an empty list leaves drainData with nothing to
        // process.
        lockDrainData(orgids);
    }
    /**
     *  刷新时同步所选组织的参数数据
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the refresh operation syncs; each org.id filter value is expected to be a String
        // holding a number, otherwise the cast or parse fails.
        if (args.getSource() instanceof Refresh) {
            List<Object> filter = this.getControlFilters().getFilter("org.id");
            if (EmptyCheckUtils.isNotEmpty(filter)) {
                List<Long> orgids = new ArrayList<>(12);
                for (Object id:filter){
                    orgids.add(Long.valueOf((String)id));
                }
                lockDrainData(orgids);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //点击申请启用按钮
        if (StringUtil.equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey(),"createapply")) {
            // The target org comes from the first org.id control filter value, and the selected
            // rows' primary keys are cast to Long.
            List<Object> orgids = this.getControlFilters().getFilter("org.id");
            long orgId = Long.parseLong(orgids.get(0).toString());
            ListSelectedRowCollection rows = this.getSelectedRows();
            List<Long> selIds = Stream.of(rows.getPrimaryKeyValues()).map(id -> (Long) id).collect(Collectors.toList());
            //启用非根组织的海外税参数，弹出错误提示，不允许提交
            DynamicObject[] params = ParamBusiness.queryParamById(selIds,"org.id,paramkey,pagekey");
            // For any org other than the root org, if a selected parameter is group-controlled per
            // ParamUtil.isGroupControl on its pagekey and paramkey, an error is shown and no form
            // opens.
            if(OrgUnitServiceHelper.getRootOrgId()!= orgId){
                for(DynamicObject param:params){
                    if(ParamUtil.isGroupControl(param.getString("pagekey"),param.getString("paramkey"))){
                        this.getView().showErrorNotification(ResManager.loadKDString("非根组织无法修改启用海外税参数。", "TaxParamListPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            // A selection that overlaps parameters already in an unaudited application for this
            // org stops here with a tip.
            List<Long> idInApply =   getIdIApply(Long.valueOf((String) orgids.get(0)));
            for(Long selId :selIds){
                if(idInApply.contains(selId)){
                    this.getView().showTipNotification(ResManager.loadKDString("所选参数包含已在申请流程中的参数，请勿重复选择。", "TaxParamListPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                    return;
                }
            }
           //在tctb_param_apply中打开
            BillShowParameter parameter = new BillShowParameter();
            //设置单据标识(要打开的表单)
            parameter.setFormId("tctb_param_apply");
            // 设置状态(新增,修改,查看 ),控制页面的可编辑状态
            parameter.setStatus(OperationStatus.ADDNEW);
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            parameter.setOpenStyle(openStyle);
            Map<String,Object> cusParam = new HashMap<>();
            //传递选中的所有参数对象id
            cusParam.put("ids",selIds);
            parameter.setCustomParams(cusParam);
            //打开单据动态表单
            this.getView().showForm(parameter);

        }else if(StringUtil.equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey(),"viewapply")){
           //打开申请列表
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId("tctb_param_apply");
            // 设置状态(新增,修改,查看 ),控制页面的可编辑状态
            parameter.setStatus(OperationStatus.VIEW);
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            parameter.setOpenStyle(openStyle);
            Map<String,Object> cusParam = new HashMap<>();

            parameter.setCustomParams(cusParam);
            this.getView().showForm(parameter);
        }


    }
    /**
     *  只展示税务云参数应用 过滤参数
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args){
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The group F7 in the filter panel is limited to the same enabled TAXC parameter app ids
        // that the tree shows.
        if("group.name".equals(fieldName)){
            args.getCustomQFilters();
            args.addCustomQFilter(new QFilter("id", "in", getTaxcParamAppIDs().get("taxcParamAppIDs")));
        }
    }
    /** 自定义参数 hide 为 1 时移除组织编码、组织名称、参数值列
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        // The hide flag is matched case-insensitively against 1; any other value, or none, keeps
        // all columns.
        String flag = (String) this.getView().getFormShowParameter().getCustomParam("hide");
        if(StringUtil.equalsIgnoreCase(flag,"1")){
            List<IListColumn> listColumns = args.getListColumns();
            // Removal goes through the iterator so the list can shrink while it is walked; each
            // column is cast to AbstractListColumn.
            Iterator<IListColumn> iterator = listColumns.iterator();
            while(iterator.hasNext()) {
                AbstractListColumn next = (AbstractListColumn) iterator.next();
                String name = next.getListFieldKey();
                //删除组织编码、组织名称、参数值字段
                if(StringUtil.equalsIgnoreCase(name,"org.number") ||
                        StringUtil.equalsIgnoreCase(name,"org.name") ||
                        StringUtil.equalsIgnoreCase(name,"paramvalue")){
                    iterator.remove();
                }
            }
        }
    }

    /**
     *  加锁 orgs 上的 ids
     */
    public void lockDrainData(List<Long> orgids){
        // Locks are added from inside the stream's filter lambda, and this list lets the finally
        // block release every one that was acquired.
        List<DLock> locks = new CopyOnWriteArrayList<>();
        try {
            // Orgs whose lock cannot be acquired are dropped and are not synced in this call; the
            // lock name is taxc_tdm_enterParamList plus the org id, so org 100 uses
            // taxc_tdm_enterParamList100.
            orgids = orgids.stream().filter(id -> tryLock("taxc_tdm_enterParamList", locks, id)).collect(Collectors.toList());
            drainData(orgids);
        } finally {
            // Release happens even when drainData throws, so a failed sync does not leave orgs
            // locked.
            locks.forEach(lock ->{
                if (lock != null) {
                    lock.unlock();
                }
            });
        }
    }

    /**
     *  参数列表同步数据
     */
    public void drainData(List<Long> orgids){
        //针对需要进行参数设置的orgid，进行参数初始化，更新已有参数，新增缺失的参数
        List<DynamicObject> updates = new ArrayList<>();
        // Rows are collected across all orgs and apps and written only after the loops finish, so
        // nothing is persisted if an exception occurs midway.
        List<DynamicObject> saves = new ArrayList<>();


        // One call supplies the app ids, form ids and app numbers; the properties and form maps
        // are derived from the same index-aligned lists.
        Map<String,Object> map = getTaxcParamAppIDs();
        Map<String,DataEntityPropertyCollection> appID_PropertiesMap = getAppID_PropertiesMap(map);
        Map<String,String> appID_formMap = getAppID_FormMap(map);
        Map<String,String> taxAppMap = (Map<String, String>) map.get("taxAppMap");

        // A single AppParam is reused, with org and app reset before every cache load.
        AppParam param = new AppParam();
        for(Long orgid:orgids){
            //依次处理所有需要同步的参数
            for(Map.Entry<String,DataEntityPropertyCollection> appEntry:appID_PropertiesMap.entrySet()){

                String appID = appEntry.getKey();
                DataEntityPropertyCollection properties = appEntry.getValue();
                param.setOrgId(orgid);
                param.setAppId(appID);
                if(ignoreApp(appID,taxAppMap)){
                    continue;
                }
                Map<String,Object> params = SystemParamServiceHelper.loadAppParameterFromCache(param);
                Map<String,String> avalibleVal = new HashMap<>();
                //防止初始化参数时，第一次还未为其创建对应的默认值
                for(IDataEntityProperty property : properties ){
                    String name = property.getName();
                    // Form properties missing from the cached values are added with null, so every
                    // property still gets a row; such a value later becomes the string null.
                    if(!params.containsKey(name)){
                        params.put(name,null);
                    }
                }
                //为每个参数生成一条数据
                for(Map.Entry<String,Object> paramEntry:params.entrySet()){
                    // A fresh row object is made for every parameter entry, including ones skipped
                    // just below.
                    DynamicObject taxParam = BusinessDataServiceHelper.newDynamicObject(TAXC_TAXPARAM);
                    IDataEntityProperty component = properties.get(paramEntry.getKey());
                    // Basedata and long properties get no row.
                    if(component instanceof BasedataProp ||component instanceof LongProp){
                        continue;
                    }
                    if(ignoreKey(appID,paramEntry.getKey(),taxAppMap)){
                        continue;
                    }
                    taxParam.set("org",orgid);
                    taxParam.set("group",appID);
                    taxParam.set("paramkey",paramEntry.getKey());
                    // The name from ParamEnum, looked up by app number and key, is preferred; an
                    // empty result falls back to the property's localized display name.
                    String paramName = ParamEnum.getParamName(taxAppMap.get(appID), paramEntry.getKey().toString());
                    if(EmptyCheckUtils.isEmpty(paramName)){//paramname的值
                        paramName = component.getDisplayName().getLocaleValue();
                    }
                    taxParam.set("paramname",paramName);
                    taxParam.set("pagekey",appID_formMap.get(appID));
                    // Combo properties record whether they are multi-select and store their
                    // visible items as a JSON map of value to localized name in avalibleval.
                    if(component instanceof ComboProp){//下拉框字段的参数值
                        //设置是否多选
                        if(component instanceof MulComboProp){
                            taxParam.set("ismultiple","1");
                        }else{
                            taxParam.set("ismultiple","0");
                        }
                        //avalibleval的值
                        List<ValueMapItem> comboItems = ((ComboProp)component).getComboItems();
                        for(ValueMapItem comboItem:comboItems){
                            if(comboItem.isItemVisible()){
                                avalibleVal.put(comboItem.getValue(),comboItem.getName().getLocaleValue());
                            }
                        }
                        //在可用值字段中设置json串
                        String json = JsonUtil.toJson(avalibleVal);
                        taxParam.set("avalibleval",json);
                    }else if(component instanceof BooleanProp){//布尔字段的参数值
                        avalibleVal.put("true", ResManager.loadKDString("是", "TaxParamListPlugin_2", "taxc-tctb-formplugin", new Object[0]));
                        avalibleVal.put("false", ResManager.loadKDString("否", "TaxParamListPlugin_3", "taxc-tctb-formplugin", new Object[0]));
                        String json = JsonUtil.toJson(avalibleVal);
                        taxParam.set("avalibleval",json);
                        taxParam.set("ismultiple","0");
                    }
                    //paramvalue的值
                    String[] splitedVal = String.valueOf(paramEntry.getValue()).split(",", -1);

                    // Multi-select values become display names joined by the full-width semicolon;
                    // for example 1,2 with items 1→A and 2→B gives A；B；.
                    if(StringUtil.equalsIgnoreCase(taxParam.getString("ismultiple"), "1")){
                        //convert value by -> "是；否"
                        String vals = convert(splitedVal, avalibleVal);
                        taxParam.set("paramvalue",vals);
                    }else{
                        // Single values are looked up whole, so a boolean true becomes the yes
                        // text; for properties that are neither combo nor boolean the map is empty
                        // and paramvalue is set to null.
                        taxParam.set("paramvalue",avalibleVal.get(String.valueOf(paramEntry.getValue())));
                    }
                    // avalibleVal is shared across the parameters of one app, so it is emptied
                    // here to keep one property's items out of the next.
                    avalibleVal.clear();
                    //设置启用字段默认值为启用
                    taxParam.set("enable","1");
                    // 设置状态字段默认值
                    taxParam.set("status","C");
                    //执行插入或更新操作
                    QFilter f1 = new QFilter("org","=",orgid);
                    QFilter f2 = new QFilter(GROUP,"=",appID);
                    QFilter f3 = new QFilter(PARAMKEY,"=",paramEntry.getKey());
                    if(QueryServiceHelper.exists(TAXC_TAXPARAM,new QFilter[]{f1,f2,f3})){
                        // 如果存在相同组织、应用和参数的数据，则做更新操作
                        DynamicObject oldData = BusinessDataServiceHelper.loadSingle(TAXC_TAXPARAM, "id", new QFilter[]{f1,f2,f3});
                        taxParam.set("id",oldData.getLong("id"));
                        updates.add(taxParam);
                    }else{
                        //新的一行
                        saves.add(taxParam);
                    }
                }
            }
        }
        // 批量更新

        if(EmptyCheckUtils.isNotEmpty(updates)){
            // Existing rows are updated and new rows saved in two batch calls, each skipped when
            // empty.
            SaveServiceHelper.update(updates.toArray(new DynamicObject []{}));
        }
        // 批量保存
        if(EmptyCheckUtils.isNotEmpty(saves)){
            SaveServiceHelper.save(saves.toArray(new DynamicObject []{}));
        }

    }
    /**
     * 忽略某些参数集 的加载
     * taxApp 和 param 组成一个参数管理中对应的业务参数集
     */
    protected boolean ignoreApp(String appId, Map<String, String> taxAppMap) {
        // getIgnoreApps returns null by default, so no app is skipped unless a subclass supplies a
        // list of app numbers.
        if(getIgnoreApps()!=null && taxAppMap!=null && getIgnoreApps().contains(taxAppMap.get(appId))){
            return true;
        }
        return false;
    }
    /**
     * 忽略某些参数  的加载
     * taxApp 和 param 组成一个参数管理中对应的业务参数集
     */
    protected boolean ignoreKey(String appId, String key, Map<String, String> taxAppMap) {
        // Keys are compared as appNumber.paramKey; for example app number tctb with key packaudit
        // forms tctb.packaudit, which getIgnorekeys excludes.
        if(getIgnorekeys()!=null && taxAppMap!=null && getIgnorekeys().contains(taxAppMap.get(appId)+ "." + key)){
            return true;
        }
        return false;
    }

    protected List getIgnoreApps(){
        return null;
    }
    protected List getIgnorekeys(){
        // A new list is built on each call, and ignoreKey calls this twice per parameter.
        List<String> ignoreAppIdParamkeys = new ArrayList<>();
        ignoreAppIdParamkeys.add("tctb.unpackaudit");
        ignoreAppIdParamkeys.add("tctb.packaudit");
        ignoreAppIdParamkeys.add("tctb.bdaudittype");
        return ignoreAppIdParamkeys;
    }
    /**
     *  获取所有参数应用的appID以及对应表单的属性集合
     */
    public Map<String, DataEntityPropertyCollection> getAppID_PropertiesMap(Map<String,Object> map){
        // The two lists are index-aligned per console row; if an app id appears on several rows,
        // the last form's properties win.
        List<String> taxcParamAppIDs = (List<String>) map.get("taxcParamAppIDs");
        List<String> taxcParamFormIDs = (List<String>) map.get("taxcParamFormIDs");

        Map<String, DataEntityPropertyCollection> appID_PropertiesMap = new HashMap<>(16);

        for(int i=0;i<taxcParamFormIDs.size();i++){
            String formID = taxcParamFormIDs.get(i);
            String appID = taxcParamAppIDs.get(i);
            // Property metadata comes from the form's entity type, so each property on the
            // parameter form becomes a candidate parameter.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formID);
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            appID_PropertiesMap.put(appID,properties);
        }

        return appID_PropertiesMap;
    }
    /**
     *  获取所有参数应用的appID以及对应的表单标识
     */
    public Map<String, String> getAppID_FormMap(Map<String,Object> map){
        List<String> taxcParamAppIDs = (List<String>) map.get("taxcParamAppIDs");
        List<String> taxcParamFormIDs = (List<String>) map.get("taxcParamFormIDs");

        Map<String, String> appID_FormMap = new HashMap<>(16);

        // Same pairing as the properties map, giving the form id stored as each row's pagekey.
        for(int i=0;i<taxcParamFormIDs.size();i++){
            String formID = taxcParamFormIDs.get(i);
            String appID = taxcParamAppIDs.get(i);
            appID_FormMap.put(appID,formID);
        }

        return appID_FormMap;
    }
    /**
     *  获取所有taxApp的appID
     */
    public Map<String,Object> getTaxcParamAppIDs(){
        // Loads every business app whose cloud number is TAXC and keeps both its id list and an
        // id-to-number map.
        QFilter taxcFilter = new QFilter("bizcloud.number", "=", "TAXC");
        DynamicObject[] taxcApps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number", taxcFilter.toArray());
        //TAXC 云下的应用id
        List<String> appIDs = Stream.of(taxcApps).map(item -> item.getString("id")).collect(Collectors.toList());
        //TAXC 云下的应用id和number
        Map<String, String> taxAppMap = Stream.of(taxcApps).collect(Collectors.toMap(k -> k.getString("id"), v -> v.getString("number")));

        // 从 t_bas_sysparaconsole 查询已启用的参数应用及表单

        StringBuffer taxcParamFilter = new StringBuffer();
        // Builds a quoted in-list from the app ids; ids 1 and 2 give ('1','2').
        taxcParamFilter.append('(');
        for(int i=0;i<appIDs.size();i++){
            taxcParamFilter.append('\'');
            taxcParamFilter.append(appIDs.get(i));
            taxcParamFilter.append('\'');
            if(i!=appIDs.size()-1){
                taxcParamFilter.append(',');
            }
        }
        taxcParamFilter.append(')');
        // Reads enabled rows of the system parameter console for those apps directly by SQL.
        String sql= "select FID,FAPPID,FFORMID from t_bas_sysparaconsole where FENABLED ='1' and FAPPID in " + taxcParamFilter;
        DynamicObjectCollection taxcParamApps = SingleORM.query(null,sql,null);

        List<String> taxcParamAppIDs = new ArrayList<>();
        List<String> taxcParamFormIDs = new ArrayList<>();
        List<String> taxcParamIDs = new ArrayList<>();
        // Each console row adds one entry at the same index to the app, form and row id lists,
        // keeping them aligned for the map builders.
        for(DynamicObject i:taxcParamApps){
            String fappid = i.getString("FAPPID");
            String fformid = i.getString("FFORMID");
            String fid = i.getString("FID");
            taxcParamAppIDs.add(fappid);
            taxcParamFormIDs.add(fformid);
            taxcParamIDs.add(fid);
        }
        // Keys taxcParamAppIDs, taxcParamFormIDs, taxcParamIDs and taxAppMap are the contract read
        // by the tree filter, F7 filter and drainData.
        Map<String,Object> map = new HashMap<>();
        map.put("taxcParamAppIDs", taxcParamAppIDs);
        map.put("taxcParamFormIDs", taxcParamFormIDs);
        map.put("taxcParamIDs", taxcParamIDs);
        map.put("taxAppMap",taxAppMap);
        return map;
    }
    //将比较类型编码转换为 QFilter 比较符
    public String getQCP(String compareType) {
        // Codes 59, 60 and 211 all map to like, and 58 maps to not like; wildcard placement is
        // done by the caller. Any code not listed returns null.
        switch(compareType){
            case "59":
                return "like";
            case "58":
                return "not like";
            case "60":
                return "like";
            case "211":
                return "like";
            case "110":
                return "=";
            case "111":
                return "in";
            case "114":
                return "!=";
            case "115":
                return "not in";
            default:
                return null;
        }
    }
    /**
     * 将多个值转换为以"；"分隔的显示名称
     */
    public String convert(String[] splitedVal,Map<String,String> avalibleVal) {
        StringBuilder vals = new StringBuilder();
        // Empty parts are skipped; a part equal to null, ignoring case, renders as a space, and
        // every kept part is followed by the full-width semicolon, so the result ends with one. A
        // part missing from the map appends the text null.
        for(String val:splitedVal){
            if(EmptyCheckUtils.isNotEmpty(val)){
                if(StringUtil.equalsIgnoreCase(val,"null")){
                    vals.append(" ");
                }else {
                    vals.append(avalibleVal.get(val));
                }
                vals.append('；');
            }
        }
        return vals.toString();
    }

    /**
     * 查询orgid 的还没有审核过的参数Ids
     */
    public static  List<java.lang.Long> getIdIApply(Long orgid){
        // Queries unaudited applications for the one org, reading each entry's app and parameter
        // name.
        List<Long> orgids = new ArrayList<>();
        orgids.add(orgid);
        DynamicObject[] applys = ParamBusiness.queryNotAuditApplyByOrgId(orgids,"entryentity.app, entryentity.paramname");
        // Returns an immutable empty list when there are no applications; callers only read the
        // result.
        if(EmptyCheckUtils.isEmpty(applys)){
            return Collections.emptyList();
        }

        //当列表中参数符合过滤条件 则放入 idInApply
        List<Long> idInApply = new ArrayList<>();
        for (DynamicObject apply:applys) {
            for (DynamicObject param:apply.getDynamicObjectCollection("entryentity")) {
                // Each entry is mapped back to a tctb_taxparam id using org, app id and parameter
                // name; entries with no matching row are logged and skipped.
                DynamicObject paramId = ParamBusiness.queryFid(orgid,param.getString("app.id"),param.getString("paramname"));
                if(EmptyCheckUtils.isEmpty(paramId)){
                    logger.info("税务参数列表：组织："+orgid+" 所属应用id&名称："+param.getString("app.id")+" "+param.getString("app.name")+" 参数名称："+param.getString("paramname"));
                    continue;
                }
                idInApply.add(paramId.getLong("id"));
            }
        }

        return idInApply;
    }

    /**
     * 锁
     * @param methodName
     * @param locks
     * @param id
     * @return
     */
    private static boolean tryLock(String methodName, List<DLock> locks, Long id) {
        // The lock key joins the method name and the id, so each org has its own lock and
        // different orgs do not block one another.
        DLock lock = DLock.create(methodName.concat(String.valueOf(id)));
        // Waits up to the timeout passed to tryLock; only an acquired lock is recorded, so the
        // caller's release loop never unlocks one it does not hold.
        if(lock.tryLock(30000l)) {
            locks.add(lock);
            return true;
        }
        return false;

    }

}
