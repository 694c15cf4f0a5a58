/*
 * Drives an organisation tax-information page in two modes, chosen by the menuFlag custom
 * parameter. A left organisation tree either filters a bill list of tctb_tax_main records, or
 * opens that organisation's record as a bill form embedded in flexpanelap, with one listbox tab
 * per taxation-system record. Handlers share state through the page cache: CURRENT_ORG, NEW_ORG,
 * pageid, pkid<org>, addNew<org>, new_itemid and cached permissions. Tree clicks, tab clicks and
 * closing check the embedded form for pending changes and defer to confirmCallBack, which saves,
 * discards or restores the selection before changeNode reloads. Toolbar operations run in batch on
 * list rows or through the embedded form's TaxInfoMain plugin.
 */
package kd.taxc.tctb.formplugin.org;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.common.enums.OperateCodeEnum;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.PermissionUtils;
import kd.taxc.common.util.SearchUtil;
import kd.taxc.common.util.StringUtil;
import kd.taxc.common.util.TreeUtils;
import kd.taxc.tctb.business.taxcmain.TaxInfoHomeBusiness;
import kd.taxc.tctb.business.taxcmain.TaxcMainBusiness;
import kd.taxc.tctb.common.constant.OrgConstant;
import kd.taxc.tctb.common.constant.TaxInfoConstant;
import kd.taxc.tctb.common.util.DevprotalBizAppUtil;
import kd.taxc.tctb.common.vo.OpenTaxMainVo;
import kd.taxc.tctb.formplugin.util.TaxPayerTypeUtil;
import kd.taxc.util.SystemParamUtil;

/**
 * 组织架构纳税信息主页面
 * 1、列表页面，供用户选择组织，查询该组织的纳税信息主数据
 * 2、编辑页面，选择组织或者创建新的组织主体
 */
public class TaxInfoHome extends AbstractFormPlugin implements TreeNodeClickListener, HyperLinkClickListener,
        ListboxClickListener, AfterSearchClickListener, FilterContainerInitListener,
        CreateListColumnsListener, AfterBindDataListener {


    private static Log LOGGER = LogFactory.getLog(TaxInfoHome.class);
    private static final String KEY_TREEVIEW = "orgtree";
    private static final String KEY_SEARCH = "entitysearchap";
    /**
     * Entity and form id of the tax-main bill, used for loading records, running operations,
     * import and export filters, and as the form id of the embedded bill view.
     */
    private static final String MAIN_ENTITY = "tctb_tax_main";
    private static final String KEY_CONTENT = "splitpanelap_right";
    private static final String KEY_TOOLBAR = "toolbarap";

    private static final String TBLNEW = "tblnew";
    private static final String KEY_SAVE = "save";
    private static final String DELETE_KEY = "delete";
    private static final String SUBMIT_KEY = "submit";
    private static final String CANCEL_SUBMIT = "unsubmit";
    private static final String AUDIT_KEY = "audit";
    private static final String UNAUDIT = "unaudit";
    /**
     * Page-cache key holding the organisation node whose data is on screen. It is written by
     * changeListView in list mode and by openTaxMainBillForm in edit mode, and it is read by
     * almost every handler to build the pkid<org> and addNew<org> keys.
     */
    private static final String CURRENT_ORG = "CURRENT_ORG";

    /**
     * Page-cache key for the node the user clicked while edits were pending. The nodeClick branch
     * of confirmCallBack and doOperate read it to finish that switch, and openTaxMainBillForm
     * removes it once a form has opened.
     */
    private static final String NEW_ORG = "NEW_ORG";
    private static final String BARITEMAP1 = "baritemap1";
    /**
     * Custom-parameter key passed to the embedded bill form. changeEditView fills it from the
     * organisation pattern or from the tax organisation's taxpayer flag.
     */
    private static final String IS_ENTITY = "isEntity";

    private static final String FORBIDDEN_STATUS = "3";

    /**
     * String form of true compared against page-cache values and the menuFlag parameter, because
     * the page cache stores strings only.
     */
    private static final String TRUE = "true";

    private static final String KEY_REFRESH = "refresh";

    /**
     * Tab strip with one item per tax-main record of the displayed organisation, keyed by record
     * id, or a placeholder item keyed by the organisation id.
     */
    private static final String LISTBOXAP = "listboxap";

    /**
     * Container that hosts the embedded bill form in edit mode; it is hidden together with the
     * listbox in list mode.
     */
    private static final String FLEXPANELAP = "flexpanelap";

    private static final String KEY_IMPORT = "importdata";

    private static final String KEY_EXPORT = "exportlist";

    private static final String KEY_EXPORT_NEW = "exportlist_new";

    private static final String IMPORT_DETAILS = "importdetails";

    private static final String EXPORT_DETAILS = "exportdetails";

    private static final String VIEWFLOWCHART = "viewflowchart";

    /**
     * Bill list control used in list mode; its selection feeds batch operations, export and the
     * flowchart view.
     */
    public static final String BILLLISTAP = "billlistap";

    /**
     * Wires the tree search box, the previous/next search buttons, the bill list's hyperlink and
     * set-filter hooks, and the taxation-system listbox to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        //注册各个组件的监听事件
        super.registerListener(e);
        // 左侧树查找
        Search sl = this.getControl("entitysearchap");
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        TreeView treeView = this.getControl("orgtree");
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent evt) {
                if (!StringUtil.isEmpty(evt.getText())) {
                    String oldSearchText = getPageCache().get(treeView.getKey() + "searchText");
                    // When the new text differs from the last search, the cached result list is
                    // cleared so SearchUtil builds a fresh match list instead of stepping through
                    // matches for the old text.
                    if (StringUtil.isNotBlank(oldSearchText) && !oldSearchText.equals(evt.getText())) {
                        // 如果此次搜索最新查询，则清空之前的缓存，此次会创建新的缓存
                        getPageCache().put(treeView.getKey() + "_resultlist", null);
                    }
                    //查询
                    List<String> dataKey = new ArrayList<>();
                    dataKey.add("number");
                    // Matching uses the lowercased, trimmed text against the number data each tree
                    // node carries. The raw text is cached afterwards so the next Enter can tell a
                    // repeated search from a new one.
                    SearchUtil.searchMemberAndNext(evt.getText().toLowerCase().trim(), false, view, pageCache, treeView, KEY_TREEVIEW, dataKey);
                    getPageCache().put(treeView.getKey() + "searchText", evt.getText());
                } else {
                    // Empty text also drops the cached result list, so a later search starts over,
                    // and the user is asked to type a code or name.
                    getPageCache().put(treeView.getKey() + "_resultlist", null);
                    getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键", "TaxInfoHome_0", "taxc-tctb-formplugin", new Object[0]));
                }
            }
        });
        // The previous and next buttons are handled by click(EventObject), which walks the match
        // list left by the Enter search.
        this.addClickListeners("searchbefore", "searchnext");
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);

        // The set-filter hook adds the taxation-system and organisation conditions each time the
        // list builds its query.
        billList.addSetFilterListener(this::setBillListFilter);
        Listbox box = this.getView().getControl(LISTBOXAP);
        box.addListboxClickListener(this);
    }


    /**
     * Only the two search-step buttons are handled here. They move the tree focus backwards or
     * forwards through the cached search matches; other clicked controls are ignored.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String[] btns = {"searchbefore", "searchnext"};
            SearchUtil.getLeftOrRightWithNext(this.getPageCache(), this.getView(), key, this.getControl(KEY_TREEVIEW), btns, KEY_TREEVIEW);
        }
    }

    /**
     * The filter container, when present on the layout, is bound to the tax-main entity so its
     * fields come from that bill. The tree click, toolbar item and list-column listeners are
     * registered in every case.
     */
    @Override
    public void initialize() {
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        if (filterContainer != null) {
            filterContainer.setEntityId("tctb_tax_main");
            filterContainer.setBillFormId("tctb_tax_main");
            filterContainer.addFilterContainerInitListener(this);
            filterContainer.addAfterSearchClickListener(this);
            filterContainer.addAfterBindDataListener(this);
        }

        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        tree.addTreeNodeClickListener(this);
        this.addItemClickListeners("toolbarap");
        BillList billList = this.getControl("billlistap");
        billList.addCreateListColumnsListener(this);
    }


    /**
     * 视图关闭事件
     * 子页面有更改时提示是否保存并取消关闭；
     * 已保存的纳税信息在关闭时将组织id回传给父页面
     *
     * @param e 视图关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 获取子页面页面id
        String pageid = this.getPageCache().get("pageid");
        // No embedded form has been opened yet, as in list mode or after a refused first open, so
        // closing proceeds without any change check.
        if (pageid == null) {
            return;
        }
        // 获取子页面视图
        IFormView childView = getView().getView(pageid);
        if (null == childView) {
            return;
        }
        //判断组织是否更改过,修改则提示是否关闭并保存
        boolean change = confirmChange(childView);
        // confirmChange has already shown the save prompt under the close callback id. Cancelling
        // here keeps the page open until confirmCallBack handles the answer.
        if (change) {
            e.setCancel(true);
        }
        // Even when the close is cancelled, a persisted record (id above zero) returns its
        // organisation id to the parent. A close triggered by doOperate after a delete sets
        // deleteClose, which skips this.
        Long id = (Long) childView.getModel().getValue("id");
        if (id != null && id > 0) {
            DynamicObject org = (DynamicObject) childView.getModel().getValue("orgid");
            if (null != org) {
                String deleteClose = this.getPageCache().get("deleteClose");
                if (StringUtil.isEmpty(deleteClose)) {
                    // 非删除关闭时，回传组织id给父页面
                    this.getView().returnDataToParent(org.getLong("id"));
                }
            }
        }
    }


    /**
     * 当编辑页的数据更改过，会提示是否保存，根据用户选择的按钮来判断事件处理的方式。
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The close callback comes from confirmChange, which is raised by tab clicks and by
        // closing the page. A non-blank new_itemid means the prompt came from a tab switch,
        // because only listboxClick sets it; a blank one means the page is closing.
        if ("close".equals(e.getCallBackId())) {
            String newItemid = this.getPageCache().get("new_itemid");
            // Yes is labelled as leaving without saving. The embedded model is marked unchanged,
            // its period cache is cleared and the new-record flag is removed, so the beforeClosed
            // pass triggered by close finds nothing to confirm and the page closes.
            if (e.getResult() == MessageBoxResult.Yes && StringUtil.isBlank(newItemid)) {
                String pageid = this.getPageCache().get("pageid");
                IFormView childView = getView().getView(pageid);
                //直接关闭则设置未修改
                childView.getModel().setDataChanged(false);
                //清空其他扩展页面改变数据的缓存
                clearZzsPeriodCache(childView);
                this.getPageCache().remove("addNew" + this.getPageCache().get(CURRENT_ORG));
                //关闭
                this.getView().close();
            } else if (e.getResult() == MessageBoxResult.Yes && StringUtil.isNotBlank(newItemid)) {
                //直接切换到新选择的页签
                String nodeId = this.getPageCache().get("CURRENT_ORG");
                // Yes after a tab switch: the chosen tab's record id is cached as pkid<org> so
                // changeEditView reopens that record. new_itemid is removed only after changeNode,
                // because changeEditView reads it first to pick the record to open.
                getPageCache().put("pkid" + nodeId, newItemid);
                if (StringUtil.isNotBlank(this.getPageCache().get("addNew" + this.getPageCache().get(CURRENT_ORG)))) {
                    this.getPageCache().remove("addNew" + this.getPageCache().get(CURRENT_ORG));
                }
                changeNode(nodeId);
                getPageCache().remove("new_itemid");
            } else if (e.getResult() == MessageBoxResult.No) {
                //如果保存成功
                boolean flag = doOperate(KEY_SAVE);
                // No is labelled as save then leave, and doOperate runs save on the embedded form.
                // In edit mode a successful save already clears new_itemid and reopens the node
                // inside doOperate, so here only the page-closing case needs to close.
                if (flag && StringUtil.isBlank(newItemid)) {
                    this.getPageCache().remove("addNew" + this.getPageCache().get(CURRENT_ORG));
                    this.getView().close();
                } else if (!flag && StringUtil.isNotBlank(this.getPageCache().get("addNew" + this.getPageCache().get(CURRENT_ORG)))) {
                    Listbox listbox = this.getControl(LISTBOXAP);
                    listbox.activeItem(this.getPageCache().get(CURRENT_ORG));
                }
            } else if (e.getResult() == MessageBoxResult.Cancel) {
                //切换页签到当前tab
                Listbox listbox = this.getControl(LISTBOXAP);
                // Cancel is labelled as going back to editing. The tab strip is pointed back at
                // the record shown by the embedded form, or at the organisation placeholder tab
                // when that form holds a new record without a primary key.
                IFormView childView = getChildView();
                if (Objects.nonNull(childView)) {

                    Object pkId = ((BillShowParameter) childView.getFormShowParameter()).getPkId();
                    if (Objects.nonNull(pkId)) {
                        listbox.activeItem(String.valueOf(pkId));
                    } else {
                        listbox.activeItem(this.getPageCache().get(CURRENT_ORG));
                    }
                }
            }
        } else if ("nodeClick".equals(e.getCallBackId())) {
            // The nodeClick callback comes from treeNodeClick. NEW_ORG holds the node the user
            // clicked, while CURRENT_ORG holds the node still on screen.
            if (e.getResult() == MessageBoxResult.No) {
                //如果保存成功
                boolean flag = doOperate(KEY_SAVE);
                // On a successful save, doOperate has already reopened the view, moving on to
                // NEW_ORG when one is set. When the save fails, the tree focus returns to the node
                // still displayed so tree and form stay consistent.
                if (flag) {
                    this.getPageCache().remove("addNew" + this.getPageCache().get(CURRENT_ORG));
                    this.getPageCache().remove("new_itemid");
                } else {
                    TreeView treeView = this.getControl(KEY_TREEVIEW);
                    String nodeId = this.getPageCache().get(CURRENT_ORG);
                    TreeNode node = TreeUtils.getTreeNode(this.getPageCache(), treeView, nodeId);
                    treeView.focusNode(node);
                }
            } else if (e.getResult() == MessageBoxResult.Yes) {
                // On Discard, the period cache and the new-record flag of the displayed
                // organisation are dropped before the clicked node opens. Without this, the next
                // switch away from it would prompt again.
                String nodeId = this.getPageCache().get(NEW_ORG);

                String pageid = this.getPageCache().get("pageid");
                IFormView childView = getView().getView(pageid);
                clearZzsPeriodCache(childView);
                this.getPageCache().remove("addNew" + this.getPageCache().get(CURRENT_ORG));
                this.getPageCache().remove("new_itemid");
                changeNode(nodeId);
            } else if (e.getResult() == MessageBoxResult.Cancel) {
                String nodeId = this.getPageCache().get(CURRENT_ORG);
                TreeView treeView = this.getControl(KEY_TREEVIEW);
                TreeNode node = TreeUtils.getTreeNode(this.getPageCache(), treeView, nodeId);
                treeView.focusNode(node);
            } else {
                // Any other result, such as the dialog closing without a button, refocuses the
                // displayed node and asks the tree to click it again, keeping the selection on the
                // node whose form is still open.
                String nodeId = this.getPageCache().get(CURRENT_ORG);
                TreeView treeView = this.getControl(KEY_TREEVIEW);
                TreeNode node = TreeUtils.getTreeNode(this.getPageCache(), treeView, nodeId);
                treeView.focusNode(node);
                treeView.treeNodeClick(node.getParentid(), node.getId());
            }
        } else if (e.getCallBackId() != null && e.getCallBackId().contains("SharingScheme")) {
            try {
                ApiResult result = null;
                if ("confirmNewSharingScheme".equals(e.getCallBackId())) {
                    if (e.getResult() == MessageBoxResult.Yes) {
                        result = callSharingSchemeService("addToSharingScheme");
                    }
                } else if ("removeOldSharingScheme".equals(e.getCallBackId())) {
                    if (e.getResult() == MessageBoxResult.Yes) {
                        result = callSharingSchemeService("removeFromOldSharingScheme");
                    }
                } else if ("confirmNewSharingScheme-removeOldSharingScheme".equals(e.getCallBackId())) {
                    if (e.getResult() == MessageBoxResult.Yes) {
                        result = callSharingSchemeService("addToSharingScheme");
                    }
                    // In the combined case a second confirm about leaving the old scheme is always
                    // shown after the first answer, whether it was Yes or No. Its answer returns
                    // under removeOldSharingScheme.
                    this.getView().showConfirm(ResManager.loadKDString("是否取消沿用原上级自动共享方案？", "TaxInfoHome_1", "taxc-tctb-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("removeOldSharingScheme", this));
                }
                // result stays null when the user answered No, so nothing is reported.
                if (result != null) {
                    if (result.getSuccess()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TaxInfoHome_2", "taxc-tctb-formplugin", new Object[0]));
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("操作失败", "TaxInfoHome_3", "taxc-tctb-formplugin", new Object[0]));
                    }
                }
            } catch (Exception ex) {
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败", "TaxInfoHome_3", "taxc-tctb-formplugin", new Object[0]));
                LOGGER.error("SharingSchemeAutoSharService-" + e.getCallBackId() + "-Error", ex);
            }
        }
    }

    /**
     * 清空子页面中期间数据的缓存
     *
     * @param childView 查看页面视图模型
     */
    private void clearZzsPeriodCache(IFormView childView) {
        // The period cache key is zzs,period, followed by the embedded record id, the same key
        // that treeNodeClick and confirmChange read. A form without a primary key has no such
        // entry, and a null view is ignored.
        if (Objects.isNull(childView)) return;
        FormShowParameter formShowParameter = childView.getFormShowParameter();
        Object pkId = ((BillShowParameter) formShowParameter).getPkId();
        if (Objects.nonNull(pkId)) {
            childView.getPageCache().remove("zzs,period," + pkId);
        }
    }

    /**
     * Calls the named method of the bdtaxr sharing-scheme service with the embedded form's tax
     * organisation id. It returns a failed ApiResult when no embedded form exists, but null when
     * the form has no tax organisation, which confirmCallBack treats as nothing to report.
     */
    private ApiResult callSharingSchemeService(String method) {
        ApiResult result = null;
        IFormView childView = this.getChildView();
        if (childView != null) {
            DynamicObject taxorg = (DynamicObject) childView.getModel().getValue("taxorg");
            if (taxorg != null) {
                Long orgid = taxorg.getLong("id");
                result = (ApiResult) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr"
                        , "SharingSchemeAutoSharService", method, new Object[]{orgid});
            }
        } else {
            return ApiResult.fail("can't get childView");
        }
        return result;
    }

    /**
     * 关闭页面
     *
     * @param evt 回调页面参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        // The action id is matched case-insensitively, so the closeimport callback set by both
        // export list dialogs also reloads the current node, as the import dialog does.
        if ("closeImport".equalsIgnoreCase(evt.getActionId())) {
            changeNode(this.getPageCache().get(CURRENT_ORG));
        } else if ("tctb_tax_info_home".equals(evt.getActionId())) {
            changeNode(this.getPageCache().get(CURRENT_ORG));
        }
    }

    /**
     * The refresh item reruns afterCreateNewData, which rebuilds the whole tree, reselects the
     * organisation and resets the toolbar, rather than reloading only the right-hand side.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (KEY_REFRESH.equalsIgnoreCase(key)) {
            afterCreateNewData(null);
        }
    }

    /**
     * Opens the platform import start form modally for the given entity. An import plugin class is
     * injected by name through the plugins custom parameter, and closing the form fires
     * closedCallBack with the supplied action id.
     */
    private void importData(IFormView view, String entityId, String entityName, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        showParameter.setCustomParam("BillFormId", entityId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, Object>> plugins = new ArrayList<>();
        HashMap<String, Object> plugin = new HashMap<>();
        plugin.put("Enabled", Boolean.TRUE);
        plugin.put("ClassName", "kd.taxc.tctb.formplugin.org.ver.OrgTaxVerImportPlugin");
        plugins.add(plugin);
        showParameter.setCustomParam("ListName", entityName);
        showParameter.setCustomParam("plugins", plugins);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * 查看流程图
     *
     * @param view 视图上下文
     */
    private void viewFlowChart(IFormView view) {
        // 获取选中行
        BillList billlist = view.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list != null && !list.isEmpty()) {
            // Primary keys are collected into a set, so several selected rows of the same bill
            // count as one. More than one distinct key is rejected with a tip.
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                // 当前功能不支持多个数据选择。
                view.showTipNotification(ResManager.loadKDString("暂不支持查看多个流程记录，请选择一条记录再操作。", "TaxInfoHome_18", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            // The workflow helper's exception is logged and shown as a message saying the bill is
            // not in a process, instead of being propagated.
            try {
                // 使用流程的接口
                WorkflowServiceHelper.viewFlowchart(view.getPageId(), list.get(0).getPrimaryKeyValue(), openStyle);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                view.showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "TaxInfoHome_19", "taxc-tctb-formplugin", new Object[0]));
            }
        } else {
            // 请先选择需要查看的记录
            view.showTipNotification(ResManager.loadKDString("请先选择需要查看的记录。", "TaxInfoHome_17", "taxc-tctb-formplugin", new Object[0]));
        }
    }


    /**
     * 工具栏按钮后置处理
     *
     * @param afterDoOperationEventArgs 后置操作执行参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Handling runs in two stages. The first chain opens dialogs for import, export,
        // flowchart, logs and new records. The second runs for every key and applies delete,
        // submit, unsubmit, audit and unaudit either to the list selection or to the embedded
        // form.
        String key = afterDoOperationEventArgs.getOperateKey();
        if (KEY_IMPORT.equals(key)) {
            String entityName = ResManager.loadKDString("纳税主体信息", "TaxInfoHome_20", "taxc-tctb-formplugin", new Object[0]);
            importData(this.getView(), MAIN_ENTITY, entityName, new CloseCallBack(this, "closeImport"));
        } else if (KEY_EXPORT.equals(key)) {
            // 打开纳税主体信息列表
            openTaxMainListform();
        } else if (KEY_EXPORT_NEW.equals(key)) {
            // 打开纳税主体信息列表并导出选中数据
            openTaxMainListAndExportList();
        } else if (StringUtils.equalsIgnoreCase(key, VIEWFLOWCHART)) {
            // 查看流程图
            viewFlowChart(getView());
        } else if (StringUtils.equalsIgnoreCase(key, IMPORT_DETAILS)) {
            // 查看导入明细
            viewImportdetails();
        } else if (StringUtils.equalsIgnoreCase(key, EXPORT_DETAILS)) {
            // 查看导出明细
            viewExportdetails();
        } else if (StringUtils.equalsIgnoreCase(key, "donothingadd")) {
            // In list mode a new tab of this same form opens without menuFlag, so in edit mode,
            // with listOrgId and an addNew<node> parameter that makes preOpenForm and
            // afterCreateNewData start a blank record. Its close callback reloads the current node
            // here.
            boolean menuFlag = getMenuFlag();
            if (menuFlag) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("tctb_tax_info_home");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowTitle(true);
                Object nodeId = getCurrentNodeId();
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("listOrgId", nodeId);
                customParams.put("addNew" + nodeId, true);
                showParameter.setCustomParams(customParams);
                //设置关闭回调，关闭后刷新当前节点
                CloseCallBack closeCallBack = new CloseCallBack(this, "tctb_tax_info_home");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                //设置新增标识，用于打开空白的纳税信息
                String nodeId = this.getPageCache().get(CURRENT_ORG);
                // changeEditView sees the TRUE flag and passes a null pkid, so the embedded form
                // opens empty and loadListboxItem adds a placeholder tab keyed by the organisation
                // id.
                this.getPageCache().put("addNew" + nodeId, TRUE);
                changeNode(nodeId);
            }
        }
        BillList billlistap = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        boolean menuFlag = getMenuFlag();
        // In list mode an operate key with nothing selected only shows a tip and runs no
        // operation.
        if (menuFlag && EmptyCheckUtils.isEmpty(selectedRows) && isOperateKey(key)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaxInfoHome_4", "taxc-tctb-formplugin", new Object[0]));
        } else if (menuFlag && EmptyCheckUtils.isNotEmpty(selectedRows) && isOperateKey(key)) {
            // 列表页面对选中数据批量执行操作
            List<Long> pkidList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(x -> (Long) x).collect(Collectors.toList());
            // Primary keys are cast to Long, the records are loaded by id, and the operation runs
            // on all of them in one call through the operation service, without going through the
            // embedded form.
            DynamicObject[] objects = TaxcMainBusiness.getTaxMainInfoByIds(pkidList);
            OperationResult operationResult = OperationServiceHelper.executeOperate(key, MAIN_ENTITY, objects, OperateOption.create());
            if (operationResult.isSuccess()) {
                getView().showSuccessNotification(TaxInfoConstant.getSuccessOperate(key));
            } else {
                getView().showOperationResult(operationResult, OperateCodeEnum.getByCode(key));
            }
            // The list refreshes when at least one record succeeded, even if others failed. After
            // a delete the selection is cleared first so it does not refer to removed rows.
            if (operationResult.getSuccessPkIds().size() > 0) {
                if (DELETE_KEY.equals(key)) {
                    billlistap.clearSelection();
                }
                refreshView();
            }
        } else if (EmptyCheckUtils.isNotEmpty(key) && key.equals("donothing")) {
            // donothing is routed to a save of the embedded form, with the same reload and logging
            // as any doOperate save.
            doOperate(KEY_SAVE);
        } else if (isOperateKey(key)) {
            // 编辑页面触发操作
            doOperate(key);
        }
    }


    /**
     * 刷新当前节点
     */
    protected void refreshView() {
        // When a tree node has focus, the reload goes through changeNode, which reapplies the
        // organisation filter; without a focused node only the list data is refreshed.
        BillList billlistap = this.getControl(BILLLISTAP);
        Object nodeId = getCurrentNodeId();
        if (nodeId != null) {
            changeNode(nodeId.toString());
        } else {
            billlistap.refreshData();
        }
    }

    /**
     * 获取当前树的节点ID
     */
    protected Object getCurrentNodeId() {
        // Returns null when the tree, its state or its focus node is missing. Otherwise it returns
        // the id entry of the focus node map.
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        Object nodeId = null;
        if (treeView != null && treeView.getTreeState() != null && treeView.getTreeState().getFocusNode() != null) {
            nodeId = treeView.getTreeState().getFocusNode().get("id");
        }
        return nodeId;
    }

    /**
     * The five batch-capable operations; save is excluded because it is handled only through the
     * embedded form.
     */
    private boolean isOperateKey(String key) {
        return DELETE_KEY.equals(key) || SUBMIT_KEY.equals(key) || CANCEL_SUBMIT.equals(key) || AUDIT_KEY.equals(key) || UNAUDIT.equals(key);
    }

    /**
     * 目的：将编辑页面的菜单操作，主页面处理
     * 通过查找tctb_tax_main的实体插件来进行具体的其他操作
     *
     * @param operateKey 工具栏方案
     */
    private boolean doOperate(String operateKey) {
        // Returns false when no embedded form is open, so callers treat the save as failed and
        // keep the current view.
        IFormView childView = getChildView();
        if (null == childView) {
            return false;
        }
        // 获取内嵌页面的实体插件
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        TaxInfoMain taxDeclarePlugin = null;
        // The last TaxInfoMain plugin found is used. With no such plugin the operation is skipped
        // and the method still returns true.
        for (IFormPlugin plugin : pluginList) {
            if (plugin instanceof TaxInfoMain) {
                taxDeclarePlugin = (TaxInfoMain) plugin;
            }
        }

        if (taxDeclarePlugin != null) {
            OperationResult result = taxDeclarePlugin.doOperate(operateKey);
            // On failure the result is shown on this page and a failed-save entry is logged;
            // saveOperateDialog writes entries for save only, so other failed keys log nothing.
            if (!result.isSuccess()) {
                //业务校验失败
                this.getView().showOperationResult(result);
                // 错误提示消息
                saveOperateDialog(childView.getModel().getDataEntity(true).getString("number"), operateKey, false);
                return false;
            }

            //将表单数据标记为未更改
            childView.getModel().setDataChanged(false);
            // The form is marked unchanged so the next tree or tab switch does not prompt for
            // just-saved data. billstatus is read back and set again so the embedded form shows
            // the status the operation produced, and the embedded view is then sent along through
            // this page.
            String billstatus = childView.getModel().getDataEntity(true).getString("billstatus");
            childView.getModel().setValue("billstatus", billstatus);
            //使一个表单动作返还给源表单。 如更新源单状态为已提交
            this.getView().sendFormAction(childView);
            setOperateVisable(billstatus, operateKey);

            getView().showSuccessNotification(TaxInfoConstant.getSuccessOperate(operateKey));
            // In edit mode, for every key but delete, the saved id is cached as pkid<org> and the
            // view reopens. If a switch is pending in NEW_ORG, the reopen goes to that node,
            // finishing the switch the save prompt interrupted. getSuccessPkIds().get(0) requires
            // at least one returned id.
            if (!getMenuFlag() && !DELETE_KEY.equals(operateKey)) {
                this.getPageCache().remove("new_itemid");
                String nodeId = this.getPageCache().get("CURRENT_ORG");
                this.getPageCache().remove("addNew" + nodeId);
                //保存成功之后，将id存到缓存中，切换节点时再去做处理
                this.getPageCache().put("pkid" + nodeId, String.valueOf(result.getSuccessPkIds().get(0)));
                clearZzsPeriodCache(childView);
                String newNodeId = this.getPageCache().get(NEW_ORG);
                if (StringUtil.isNotBlank(newNodeId)) {
                    nodeId = newNodeId;
                }
                changeNode(nodeId);
            }
            //提交后处理上级自动共享方案
            if (SUBMIT_KEY.equals(operateKey)) {
                // Only submit runs the sharing-scheme check, which may raise confirms that are
                // answered in confirmCallBack.
                postSaveProcess(childView);
            }

            // 记录操作日志
            saveOperateDialog(childView.getModel().getDataEntity(true).getString("number"), operateKey, true);

            // Delete sets deleteClose so beforeClosed does not return the deleted record's
            // organisation to the parent, then closes this page.
            if (DELETE_KEY.equals(operateKey)) {
                this.getPageCache().get("CURRENT_ORG");
                this.getPageCache().put("deleteClose", DELETE_KEY);
                this.getView().close();
            }
        }
        return true;
    }

    /**
     * 记录操作的轨迹
     *
     * @param number  纳税组织num
     * @param operateKey 操作
     */
    private void saveOperateDialog(String number, String operateKey, Boolean result) {
        String saveOperateName = ResManager.loadKDString("保存", "TaxInfoHome_5", "taxc-tctb-formplugin", new Object[0]);

        // Log entries are written under the tctb application for save only. The result flag picks
        // the success or failure text, and both are formatted with the record number.
        String appid = DevprotalBizAppUtil.getTaxcAppByNumber("tctb");
        if (KEY_SAVE.equals(operateKey) && !result) {
            OperatorDialogUtils.operateDialogByAppid(appid, MAIN_ENTITY, saveOperateName, String.format(ResManager.loadKDString("编号%1$s，保存失败", "TaxInfoHome_6", "taxc-tctb-formplugin", new Object[0]), number));
        } else if (KEY_SAVE.equals(operateKey)) {
            OperatorDialogUtils.operateDialogByAppid(appid, MAIN_ENTITY, saveOperateName, String.format(ResManager.loadKDString("编号%1$s，保存成功", "TaxInfoHome_7", "taxc-tctb-formplugin", new Object[0]), number));
        }
    }

    /**
     * 设置查看视图的按钮可见性，2种状态：列表页面、查看页面
     *
     * @param billstatus 纳税信息单据状态
     * @param operateKey 操作事件
     */
    private void setOperateVisable(String billstatus, String operateKey) {
        boolean menuFlag = getMenuFlag();
        // List mode ignores billstatus: save is hidden and every batch operation is shown.
        if (menuFlag) {
            //列表界面
            this.getView().setVisible(false, KEY_SAVE);
            this.getView().setVisible(true, TBLNEW, DELETE_KEY, SUBMIT_KEY, CANCEL_SUBMIT, AUDIT_KEY, UNAUDIT, BARITEMAP1);
        } else if ("B".equals(billstatus)) {
            //审核中状态
            this.getView().setVisible(false, KEY_SAVE, DELETE_KEY, UNAUDIT, BARITEMAP1, VIEWFLOWCHART);
            // For status B, submit stays visible but disabled while audit and unsubmit are
            // enabled; save, delete, unaudit and the flowchart item are hidden.
            this.getView().setEnable(false, SUBMIT_KEY);
            this.getView().setVisible(true, TBLNEW, SUBMIT_KEY, "unsubmit", AUDIT_KEY);
            this.getView().setEnable(true, AUDIT_KEY, "unsubmit");
        } else if ("C".equals(billstatus)) {
            //审核通过状态
            this.getView().setVisible(false, KEY_SAVE, DELETE_KEY, SUBMIT_KEY, CANCEL_SUBMIT, BARITEMAP1, VIEWFLOWCHART);
            // For status C, audit stays visible but disabled, and unaudit is the only enabled
            // state-changing action.
            this.getView().setEnable(false, AUDIT_KEY);
            this.getView().setVisible(true, TBLNEW, AUDIT_KEY, UNAUDIT);
            this.getView().setEnable(true, UNAUDIT);
        } else {
            //其他
            this.getView().setVisible(false, CANCEL_SUBMIT, AUDIT_KEY, UNAUDIT, BARITEMAP1, VIEWFLOWCHART);
            // Any other status, including null, offers save, delete and submit. Save is disabled
            // when the embedded form was opened in view status.
            this.getView().setVisible(true, TBLNEW, KEY_SAVE, DELETE_KEY, SUBMIT_KEY);
            this.getView().setEnable(true, SUBMIT_KEY);
            //按子页面的状态设置保存按钮是否可用
            IFormView childView = getChildView();
            if (null != childView) {
                //状态对象
                if (OperationStatus.VIEW.equals(childView.getFormShowParameter().getStatus())) {
                    this.getView().setEnable(false, KEY_SAVE);
                } else {
                    this.getView().setEnable(true, KEY_SAVE);
                }
                //反审核或撤销提交后刷新子页面
                if (StringUtil.equalsIgnoreCase(operateKey, UNAUDIT) || StringUtil.equalsIgnoreCase(operateKey, CANCEL_SUBMIT)) {
                    // After unaudit or unsubmit the embedded form is redrawn, so its fields
                    // reflect the reverted status.
                    childView.updateView();
                    getView().sendFormAction(childView);
                }
            }
        }
    }

    /**
     * 弹出列表页面，加载所有的纳税信息主数据
     */
    private void openTaxMainListform() {
        // Opens a modal platform list of tax-main records. Its close fires closedCallBack with
        // closeimport, which reloads the current node.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(MAIN_ENTITY);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeimport"));
        this.getView().showForm(showParameter);
    }

    /**
     * 展示纳税信息导出列表
     */
    private void openTaxMainListAndExportList() {
        // 打开纳税主体信息列表
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(MAIN_ENTITY);
        // The list opens inside the innerlist container at 1 by 1 in size, so it takes no visible
        // space. The exportlist custom parameter and the ids selected in this page's list are
        // passed to it.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("innerlist");
        StyleCss inlineCss = showParameter.getOpenStyle().getInlineStyleCss();
        if (inlineCss == null) {
            inlineCss = new StyleCss();
        }
        inlineCss.setHeight("1");
        inlineCss.setWidth("1");

        showParameter.getOpenStyle().setInlineStyleCss(inlineCss);
        // 给父页面设置响应事件
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeimport"));
        showParameter.setCustomParam("exportlist", "true");
        // 获取选中行
        BillList billlistap = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        // Each selected primary key is cast to Long; with nothing selected an empty array is
        // passed.
        List<Long> pkidList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(x -> (Long) x).collect(Collectors.toList());
        showParameter.setSelectedRows(pkidList.toArray());
        this.getView().showForm(showParameter);
    }

    /**
     * 查看导入的明细
     */
    private void viewImportdetails() {
        // Opens the platform import log list in a new tab. Filters on the source object, which is
        // the tax-main entity, and on the current user as creator are set on its list filter
        // parameter.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        //导入日志实体编码
        listShowParameter.setBillFormId("bos_importlog");
        listShowParameter.getListFilterParameter().setFilter(new QFilter("sourceobj.number", "=", MAIN_ENTITY));
        listShowParameter.getListFilterParameter().setFilter(new QFilter("creator", "=", Long.parseLong(RequestContext.get().getUserId())));
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "closeimportlog"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 查看导出的明细
     */
    private void viewExportdetails() {
        // Same as the import log view, but for the export log entity and with its own close action
        // id.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        //导出日志实体编码
        listShowParameter.setBillFormId("bos_exportlog");
        listShowParameter.getListFilterParameter().setFilter(new QFilter("sourceobj.number", "=", MAIN_ENTITY));
        listShowParameter.getListFilterParameter().setFilter(new QFilter("creator", "=", Long.parseLong(RequestContext.get().getUserId())));
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "closeexportlog"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Resolves the embedded form from the pageid cached by openTaxMainBillForm. It returns null
     * when no form has been opened or the platform no longer knows that page.
     */
    private IFormView getChildView() {
        String pageid = this.getPageCache().get("pageid");
        if (pageid == null) {
            return null;
        }
        IFormView childView = getView().getView(pageid);
        return childView;
    }

    /**
     * 共享组织的处理
     * 提交后根据上级自动共享方案，提示是否加入新方案或取消沿用原方案
     *
     * @param childView 编辑页面视图模型
     */
    private void postSaveProcess(IFormView childView) {
        try {
            DynamicObject taxorg = (DynamicObject) childView.getModel().getValue("taxorg");
            DynamicObject taxationsys = (DynamicObject) childView.getModel().getValue("taxationsys");
            // The check runs only for the taxation system whose id equals the CHN mapping; a
            // missing tax organisation or taxation system skips it.
            if (taxorg != null && taxationsys != null && TaxationsysMappingEnum.CHN.getId().equals(taxationsys.getLong
                    ("id"))) {
                Long orgid = taxorg.getLong("id");
                // The service returns a map of flags about the organisation's parent. A missing or
                // non-positive getCurrentParent ends the check without any prompt.
                Map<String, Object> parentConditionMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr"
                            , "SharingSchemeAutoSharService", "getJudgeConditions", new Object[]{orgid});
                Long parentOrg = (Long) parentConditionMap.get("getCurrentParent");
                if (parentOrg != null && parentOrg > 0) {
                    // The flags are unboxed further on, so a missing key throws
                    // NullPointerException. The catch below logs it, and no prompt is shown.
                    Boolean isChangedParent = (Boolean) parentConditionMap.get("isChangedParent");
                    Boolean hasOldSharingScheme = (Boolean) parentConditionMap.get("hasOldSharingScheme");
                    Boolean hasNewSharingScheme = (Boolean) parentConditionMap.get("hasNewSharingScheme");
                    Boolean includedOldSharingScheme = (Boolean) parentConditionMap.get("includedOldSharingScheme");
                    Boolean includedNewSharingScheme = (Boolean) parentConditionMap.get("includedNewSharingScheme");
                    //上级变化
                    if (isChangedParent) {
                        //有自动共享方案，并且没有包含本组织
                        if (hasNewSharingScheme && !includedNewSharingScheme) {
                            // When the parent changed, joining the new parent's scheme is asked
                            // first. If the old scheme also includes this organisation, the
                            // combined callback id makes confirmCallBack ask about leaving it
                            // next. Leaving the old scheme is asked directly only when there is
                            // nothing to join.
                            String callBackId = "confirmNewSharingScheme";
                            if (includedOldSharingScheme) {
                                callBackId = "confirmNewSharingScheme-removeOldSharingScheme";

                            }
                            this.getView().showConfirm(ResManager.loadKDString("是否加入上级自动共享方案？", "TaxInfoHome_8", "taxc-tctb-formplugin", new Object[0]),
                                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
                        }
                        //有原方案，并且包含了本组织
                        else if (hasOldSharingScheme && includedOldSharingScheme) {
                            this.getView().showConfirm(ResManager.loadKDString("是否取消沿用原上级自动共享方案？", "TaxInfoHome_1", "taxc-tctb-formplugin", new Object[0]),
                                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("removeOldSharingScheme", this));
                        }

                    } else {
                        //上级的自动共享方案没有包含本组织
                        if (hasNewSharingScheme && !includedNewSharingScheme) {
                            // When the parent is unchanged, only joining the parent's scheme can
                            // be offered.
                            this.getView().showConfirm(ResManager.loadKDString("是否加入上级自动共享方案？", "TaxInfoHome_8", "taxc-tctb-formplugin", new Object[0]),
                                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmNewSharingScheme", this));
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("TaxMain-SharingSchemeAutoSharService-Error", e);
        }
    }


    /**
     * 左侧树节点点击事件
     * 1、点击的是当前节点，则重新加载当前节点
     * 2、子页面有更改、期间缓存或处于新增状态，则提示是否保存
     * 3、否则直接切换到新节点
     *
     * @param evt 节点点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 获取点击的节点id
        String nodeId = (String) evt.getNodeId();
        LOGGER.info("treeNodeClick start params nodeId={}", nodeId);

        // 获取点击上一个节点的企业组织id
        String current = this.getPageCache().get("CURRENT_ORG");
        // Clicking the node already on screen reloads it without the unsaved-change check.
        if (nodeId.equals(current)) {
            // 上一次和这一次点击的是同一个节点
            changeNode(nodeId);
            return;
        }
        // 获取子页面
        String pageid = this.getPageCache().get("pageid");
        // 获取子页面视图
        IFormView childView = getView().getView(pageid);
        boolean change = false;
        boolean isRealChange = false;
        String periodCache = "";
        //真实修改（修改了值）
        if (childView != null) {
            // isRealChange needs both the dirty flag and a non-empty change description, so a
            // model marked dirty with no recorded change switches without a prompt. A pending
            // period cache or new-record flag still forces the prompt.
            try {
                change = childView.getModel().getDataChanged();
                String changeDesc = childView.getModel().getChangeDesc();
                isRealChange = change && StringUtils.isNotBlank(changeDesc);

                FormShowParameter formShowParameter = childView.getFormShowParameter();
                Object pkId = ((BillShowParameter) formShowParameter).getPkId();
                if (Objects.nonNull(pkId)) {
                    periodCache = childView.getPageCache().get("zzs,period," + pkId);
                }
            } catch (Throwable e) {
                // If reading the embedded view throws, the clicked node opens straight away; the
                // flags keep their defaults for the checks that follow.
                changeNode(nodeId);
            }
        }

        // The new-record flag is read for the organisation on screen, not for the clicked one,
        // because it is the displayed form that would be lost.
        String addNewFlag = this.getPageCache().get("addNew" + current);
        if (!isRealChange && !StringUtils.isNotBlank(periodCache) && !StringUtil.isNotBlank(addNewFlag)) {
            //没有变更，正常切换
            changeNode(nodeId);
        } else {
            //编辑态，提示是否保存
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("nodeClick", this);
            // Buttons are relabelled: Cancel returns to editing, No saves and then leaves, Yes
            // leaves without saving. The nodeClick branch of confirmCallBack depends on this
            // mapping.
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "TaxInfoHome_10", "taxc-tctb-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("保存退出", "TaxInfoHome_11", "taxc-tctb-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "TaxInfoHome_12", "taxc-tctb-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否需要保存？\r\n若不保存，将丢失这些更改。", "TaxInfoHome_13", "taxc-tctb-formplugin", new Object[0]);
            // 存入本次准备切换的组织id
            getPageCache().put("NEW_ORG", nodeId);
            // NEW_ORG is cached just before the prompt, so the callback, or doOperate after a
            // save, can finish the switch once the user answers.
            getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
    }


    /**
     * 根据组织机构查询
     * 1、按是否包含下级取得组织id
     * 2、查询当前用户有权限的组织
     * 3、取两者的交集作为过滤条件
     *
     * @param nodeId 树形节点
     * @return 组织过滤列表
     */
    protected QFilter getOrgFilter(String nodeId) {
        //过滤对象
        List<Long> orgIds = new ArrayList<>(10);
        //获取组织查询子节点过滤条件
        Boolean containSubFlag = !Objects.isNull(getModel().getValue("containsub")) && (Boolean) getModel().getValue("containsub");
        //如果过滤为查询子节点
        if (containSubFlag) {
            //获取可用下级节点
            TreeView treeView = this.getControl(KEY_TREEVIEW);
            // A null containsub value counts as unchecked. When the node is not found in the
            // cached tree, orgIds stays empty and the filter falls back to the no-match id.
            TreeNode treeNode = TreeUtils.getTreeNode(this.getPageCache(), treeView, nodeId);
            if (EmptyCheckUtils.isNotEmpty(treeNode)) {
                List<TreeNode> childNodeList = treeNode.getChildren();
                if (EmptyCheckUtils.isNotEmpty(childNodeList)) {
                    //循环查找子节点
                    List<TreeNode> childrens = TreeUtils.getSonChildrens(treeNode, childNodeList);
                    // Example: if getSonChildrens returns nodes 11 and 12 for node 10, orgIds
                    // becomes [11, 12], and 10 is appended next, giving [11, 12, 10].
                    orgIds = childrens.stream().map(x -> Long.parseLong(x.getId())).collect(Collectors.toList());
                    //加入自身节点
                    orgIds.add(Long.parseLong(nodeId));
                } else {
                    //添加自身节点
                    orgIds.add(Long.parseLong(nodeId));
                }
            }
        } else {
            //添加自身节点
            orgIds.add(Long.parseLong(nodeId));
        }
        // 权限
        HasPermOrgResult hasPermOrgResult = getAllPermOrgs();
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        Boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> volidIds = new ArrayList<>(10);
        // With full organisation permission every collected id is kept. Otherwise only permitted
        // ids remain: [11, 12, 10] with permission on 10 and 12 gives [12, 10]. A null or empty
        // permitted list keeps none.
        if (hasAllOrgPerm != null && hasAllOrgPerm) {
            volidIds = orgIds;
        } else if (hasPermOrgs != null && hasPermOrgs.size() > 0) {
            volidIds = orgIds.stream().filter(id -> hasPermOrgs.contains(id)).collect(Collectors.toList());
        }

        //权限为否则过滤对象为无效对象
        QFilter orgFilter = null;
        // An empty result becomes orgid in (-1), so the list is still restricted by organisation
        // rather than left without an organisation condition.
        if (volidIds.size() > 0) {
            orgFilter = new QFilter("orgid", "in", volidIds);
        } else {
            orgFilter = new QFilter("orgid", "in", Collections.singletonList(-1L));
        }
        return orgFilter;
    }


    /**
     * 切换树节点，以便切换组织
     * 1、如果菜单是列表，则刷新列表
     * 2、如果菜单是主页面，则打开该组织的纳税信息编辑视图
     *
     * @param nodeId 树形节点
     */
    private void changeNode(String nodeId) {
        // A blank id, such as CURRENT_ORG before any node was shown, is ignored.
        if (StringUtil.isBlank(nodeId)) {
            return;
        }
        //意思是同一份代码,根据不同的场景进行了页面布局的变更
        boolean menuFlag = getMenuFlag();
        if (menuFlag) {
            changeListView(nodeId);
        } else {
            changeEditView(nodeId);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //列表界面不处理
        String menuFlag = (String) e.getFormShowParameter().getCustomParam("menuFlag");
        if (!"true".equals(menuFlag)) {
            Object pkid = e.getFormShowParameter().getCustomParam("pkid");
            String orgStr = (String) e.getFormShowParameter().getCustomParam("listOrgId");
            String taxationsysStr = (String) e.getFormShowParameter().getCustomParam("taxationsys");
            // Organisation resolution: an explicit listOrgId wins. Without it, the default
            // organisation is used only when no pkid was passed, because the record itself
            // determines its organisation.
            Long pkId = EmptyCheckUtils.isNotEmpty(pkid) ? (Long) pkid : null;
            Long orgId = EmptyCheckUtils.isNotEmpty(orgStr) ? Long.parseLong(orgStr) : (pkId == null ? getDefaultOrg() : null);
            Long taxationSys = EmptyCheckUtils.isNotEmpty(taxationsysStr) ? Long.parseLong(taxationsysStr) : null;
            //原始打开的单据id
            Long openPkId = null;
            //原始打开的组织id
            Long openOrgId = orgId;
            // When the caller asked for a new record under that organisation, no existing record
            // is looked up and only the organisation is checked.
            Object addNewFlag = e.getFormShowParameter().getCustomParam("addNew" + orgStr);
            if (Objects.isNull(addNewFlag)) {
                // The lookup by id, organisation and taxation system gives the record and its
                // owning organisation. When nothing is found, the organisation falls back to the
                // default if it is still empty.
                DynamicObject taxMain = TaxInfoHomeBusiness.queryTaxMainByIdAndOrgIdAndTaxationSys(pkId, orgId, taxationSys);
                if (taxMain != null) {
                    openPkId = taxMain.getLong("id");
                    openOrgId = taxMain.getLong("orgid.id");
                } else {
                    if (EmptyCheckUtils.isEmpty(openOrgId)) {
                        openOrgId = getDefaultOrg();
                    }
                }
            }

            // checkOpenTaxMain decides whether the record or organisation may be opened. A refusal
            // cancels the opening with its tip message.
            OpenTaxMainVo openTaxMainVo = TaxInfoHomeBusiness.checkOpenTaxMain(openPkId, openOrgId);
            if (!openTaxMainVo.isOpen()) {
                //不允许当前打开组织
                e.setCancel(true);
                e.setCancelMessage(openTaxMainVo.getTipMessage());
            }
        }
    }

    /**
     * Edit mode: hides the filter and list, loads every tax-main record of the organisation
     * ordered by taxation system, picks the record to show, opens it in the embedded container and
     * then rebuilds the taxation-system tabs.
     */
    private void changeEditView(String nodeId) {
        // 编辑视图
        // 设置内容样式
        this.getView().setVisible(false, "filtercontainerap");
        this.getView().setVisible(false, "billlistap", "flexpanelap2");
        // 根据组织主体，展示对应的视图
        DynamicObject[] dobj = BusinessDataServiceHelper.load("tctb_tax_main", "id,isinitial,number,taxorg.istaxpayer,taxationsys", new QFilter[]{new QFilter
                ("orgid", "=", Long.parseLong(nodeId))}, "taxationsys asc");
        // The record is chosen by overriding precedence: first the record by taxation-system
        // order, then the cached pkid<org>, then null when addNew<org> is TRUE, then new_itemid
        // from a pending tab switch. For example, cached pkid 5 with addNew TRUE opens a blank
        // form.
        String pkid = this.getPageCache().get("pkid" + nodeId);
        LOGGER.info("get pkid from cache pkid={}", pkid);
        String pkId = null;
        if (EmptyCheckUtils.isNotEmpty(pkid)) {
            pkId = pkid;
        } else if (EmptyCheckUtils.isNotEmpty(dobj)) {
            pkId = String.valueOf(dobj[0].getLong("id"));
        }
        String addNewFlag = this.getPageCache().get("addNew" + nodeId);
        if (Objects.equals(TRUE, addNewFlag)) {
            pkId = null;
        }
        String newItemid = this.getPageCache().get("new_itemid");
        if (StringUtil.isNotBlank(newItemid)) {
            pkId = newItemid;
        }
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("orgid", nodeId);
        customParams.put("pkid", pkId);

        //传入页面参数中的税制
        String taxAtionsys = (String) this.getView().getFormShowParameter().getCustomParam("taxationsys");
        // The taxationsys parameter of this page is forwarded to the embedded form under the key
        // taxAtionsys.
        if (StringUtil.isNotBlank(taxAtionsys)) {
            customParams.put("taxAtionsys", taxAtionsys);
        }

        // isEntity for the embedded form is taken from the organisation matched by id when there
        // are no records. For a record not yet initial it is taken from the organisation whose
        // number equals the record number, and for an initialised record from the tax
        // organisation's taxpayer flag.
        if (dobj == null || dobj.length == 0) {
            customParams.put(IS_ENTITY, isEntityByOrg("id", Long.parseLong(nodeId)));
        } else {
            if (!dobj[0].getBoolean("isinitial")) {
                customParams.put(IS_ENTITY, isEntityByOrg("number", dobj[0].getString("number")));
            } else {
                //已初始化时取税务组织的纳税人标识
                customParams.put(IS_ENTITY, dobj[0].getBoolean("taxorg.istaxpayer"));
            }

        }

        //初始化的时候获取第一条存在的数据，否则获取新的数据
        boolean success = openTaxMainBillForm(pkId, nodeId, customParams, null);
        // Tabs are rebuilt only when the form actually opened. On refusal, openTaxMainBillForm has
        // already handled the message and restored the previous node.
        if (success) {
            loadListboxItem(pkId, nodeId, dobj);
        }


    }

    /**
     * Builds one tab per record, keyed by record id and labelled with the taxation system name.
     * Outside overseas mode only the first record with the China taxation system gets a tab. An
     * organisation without records gets a placeholder tab keyed by its own id, which
     * confirmCallBack re-activates by that id.
     */
    private void loadListboxItem(String pkId, String nodeId, DynamicObject[] dobj) {
        Listbox box = this.getControl(LISTBOXAP);
        List<ListboxItem> itemlist = new ArrayList<>(10);
        if (EmptyCheckUtils.isNotEmpty(dobj)) {
            for (DynamicObject object : dobj) {
                long id = object.getLong("id");
                // Overseas mode is decided from the root organisation, so every organisation in
                // the tree gets the same tab rule.
                if (SystemParamUtil.isOverseasTaxOrg(OrgUnitServiceHelper.getRootOrgId())) {
                    ListboxItem listboxItem = new ListboxItem(String.valueOf(id), object.getString("taxationsys.name"));
                    itemlist.add(listboxItem);
                } else {
                    //非境外税务组织仅显示中国税制信息
                    if (OrgConstant.TAX_CHINA.equals(object.getLong("taxationsys.id"))) {
                        ListboxItem listboxItem = new ListboxItem(String.valueOf(id), object.getString("taxationsys.name"));
                        itemlist.add(listboxItem);
                        break;
                    }
                }
            }
            // In new-record mode the placeholder tab is appended after the record tabs and
            // activated. Otherwise the tab of the chosen pkId is activated, which may come from
            // the cache or from new_itemid.
            String addNewFlag = this.getPageCache().get("addNew" + nodeId);
            box.addItems(itemlist);
            if (Objects.equals(true + "", addNewFlag)) {
                ListboxItem listboxItem = new ListboxItem(nodeId, ResManager.loadKDString("税收制度1", "TaxInfoHome_14", "taxc-tctb-formplugin", new Object[0]));
                itemlist.add(listboxItem);
                box.addItems(itemlist);
                box.activeItem(nodeId);
                return;
            }
            //默认选中第一个
            box.activeItem(pkId);
            return;
        }
        // With no records, only the placeholder tab keyed by the organisation id exists, and it is
        // activated.
        ListboxItem listboxItem = new ListboxItem(nodeId, ResManager.loadKDString("税收制度1", "TaxInfoHome_14", "taxc-tctb-formplugin", new Object[0]));
        itemlist.add(listboxItem);
        box.addItems(itemlist);
        //默认选中第一个
        box.activeItem(nodeId);
    }


    /**
     * 显示列表页面，隐藏页签和内嵌的纳税信息页面
     *
     * @param nodeId 树形节点
     */
    private void changeListView(String nodeId) {
        BillList billlistap = this.getControl(BILLLISTAP);
        // Each switch replaces the list's organisation filter. Outside overseas mode the China
        // taxation-system condition is added to the data-permission filters.
        billlistap.setFilter(getOrgFilter(nodeId));
        //非境外税制限制中国税制
        if (!SystemParamUtil.isOverseasTaxOrg(OrgUnitServiceHelper.getRootOrgId())) {
            billlistap.getDataPermQFilters().add(new QFilter("taxationsys", "=", OrgConstant.TAX_CHINA));
        }

        this.getView().setVisible(false, LISTBOXAP, FLEXPANELAP);
        this.getView().setVisible(false, KEY_SAVE);
        this.getView().setVisible(true, TBLNEW, DELETE_KEY, SUBMIT_KEY, CANCEL_SUBMIT, AUDIT_KEY, UNAUDIT, BARITEMAP1);
        //这里的清除是让列表清空选择。
        billlistap.clearSelection();
        // The selection is cleared before the refresh so batch operations never act on rows from
        // the previous node. CURRENT_ORG is written here because list mode never calls
        // openTaxMainBillForm.
        billlistap.refresh();

        // 将当前的组织主体id放入缓存
        getPageCache().put(CURRENT_ORG, nodeId);
    }


    /**
     * Loads the organisation's pattern by the given field and returns true only when its
     * patterntype equals 1 or 2. No matching organisation, or no pattern, gives false.
     */
    private boolean isEntityByOrg(String field, Object orgid) {
        DynamicObject[] orgObj = BusinessDataServiceHelper.load("bos_org", "orgpattern", new QFilter[]{new QFilter(field, "=", orgid)});
        if (orgObj.length > 0) {
            DynamicObject pattern = orgObj[0].getDynamicObject("orgpattern");
            if (null != pattern) {
                String name = pattern.getString("patterntype");
                return name.equals("1") || name.equals("2");
            }
        }
        return false;
    }

    /**
     * 获取组织树并绑定，并定位默认组织
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IPageCache pageCache = this.getPageCache();
        DynamicObjectCollection dcs = TreeUtils.getOrgListsIncludeDisabled();
        // With no organisations, the tree stays empty and no node is selected.
        if (dcs == null || dcs.isEmpty()) {
            return;
        }
        HasPermOrgResult hasPermOrgResult = getAllPermOrgs();
        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        List<TreeNode> nodeList = new ArrayList<>();
        // Every organisation, disabled ones included, becomes a node keyed by id under its
        // parentid, carrying number as the data the tree search matches on.
        for (DynamicObject obj : dcs) {
            TreeNode leftRoot = new TreeNode();
            String id = obj.getString("id");
            String name = obj.getString("name");
            String parentid = obj.getString("parentid");
            leftRoot.setParentid(parentid);
            leftRoot.setId(id);
            leftRoot.setText(name);
            Map<String, String> data = new HashMap<>();
            data.put("number", obj.getString("number"));
            leftRoot.setData(data);
            nodeList.add(leftRoot);
        }
        // TreeUtils is given the page cache, the same cache later passed to getTreeNode and
        // checkNode. The tree is expanded one level.
        TreeUtils.build(tree, nodeList, pageCache, false);
        TreeUtils.expand(tree, pageCache, 1);

        //缓存页面参数传入的单据id
        String listOrgId = (String) this.getView().getFormShowParameter().getCustomParam("listOrgId");
        Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
        // A pkid passed by the opener, such as the list hyperlink, is cached as pkid<listOrgId> so
        // changeEditView opens that record.
        if (Objects.nonNull(pkid)) {
            this.getPageCache().put("pkid" + listOrgId, pkid.toString());
        }
        //没有任何组织权限
        if (!hasPermOrgResult.hasAllOrgPerm() && hasPermOrgResult.getHasPermOrgs().size() <= 0) {
            // Without any organisation permission, only an explicitly passed organisation is
            // selected. A passed taxation system maps to that organisation's record id when one
            // exists; otherwise the first tree node is checked.
            if (!ObjectUtils.isEmpty(listOrgId)) {
                TreeView treeView = this.getControl(KEY_TREEVIEW);
                //取参数中的税制
                String taxAtionsys = (String) this.getView().getFormShowParameter().getCustomParam("taxationsys");
                LOGGER.info("afterCreateNewData getHasPermOrgs params listOrgId={},taxAtionsys={}", listOrgId, taxAtionsys);
                if (StringUtil.isNotBlank(taxAtionsys)) {
                    DynamicObject taxationInfo = QueryServiceHelper.queryOne("tctb_tax_main", "id",
                            new QFilter[]{new QFilter("orgid.id", "=", Long.parseLong(listOrgId)), new QFilter("taxationsys.id", "=", Long.parseLong(taxAtionsys))});
                    if (EmptyCheckUtils.isNotEmpty(taxationInfo)) {
                        getPageCache().put("pkid" + listOrgId, taxationInfo.getString("id"));
                    }
                }
                // 选中参数传入的组织
                TreeUtils.checkNode(getPageCache(), treeView, listOrgId);
                setVisableByOrgid(listOrgId);
            } else {
                //选中第一个节点
                TreeUtils.checkFirstNode(getPageCache(), tree);
            }
        } else {
            TreeView treeView = this.getControl(KEY_TREEVIEW);
            String orgid = listOrgId;
            // With permission, the organisation is the passed listOrgId or, if none, the default
            // organisation. When a taxation system is passed and the organisation has no record
            // for it, addNew<org> is set so a blank record opens.
            if (ObjectUtils.isEmpty(listOrgId)) {
                orgid = String.valueOf(getDefaultOrg());
            }
            LOGGER.info("afterCreateNewData params orgid={}", orgid);
            String taxAtionsys = (String) this.getView().getFormShowParameter().getCustomParam("taxationsys");
            //有税制，并且存在主体信息的时候，才认为有纳税信息，否则需要增加新纳税信息
            if (StringUtil.isNotBlank(taxAtionsys)) {
                DynamicObject taxationInfo = QueryServiceHelper.queryOne("tctb_tax_main", "id",
                        new QFilter[]{new QFilter("orgid.id", "=", Long.parseLong(orgid)), new QFilter("taxationsys.id", "=", Long.parseLong(taxAtionsys))});
                if (EmptyCheckUtils.isNotEmpty(taxationInfo)) {
                    getPageCache().put("pkid" + orgid, taxationInfo.getString("id"));
                } else {
                    getPageCache().put("addNew" + orgid, TRUE);
                }
            }

            // An addNew<org> custom parameter, as set by the donothingadd new-tab path, also
            // forces new-record mode.
            Object addNewFlag = this.getView().getFormShowParameter().getCustomParam("addNew" + orgid);
            if (Objects.nonNull(addNewFlag)) {
                getPageCache().put("addNew" + orgid, TRUE);
            }


            // checkNode selects the node, and setVisableByOrgid then sets the toolbar for that
            // organisation.
            TreeUtils.checkNode(getPageCache(), treeView, orgid);
            setVisableByOrgid(orgid);
        }
    }

    /**
     * 确定默认打开的组织，有权限的话查询当前组织，否则查询第一个权限内组织
     */
    protected Long getDefaultOrg() {
        //获取登录过来时所在的企业
        Long orgid = null;
        HasPermOrgResult hasPermOrgResult = getAllPermOrgs();
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        Boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        // hasAllOrgPerm is unboxed. With full permission, or permission on the login organisation,
        // that organisation is returned; otherwise the first permitted one, or null when none is
        // permitted.
        if (hasAllOrgPerm || hasPermOrgs.contains(RequestContext.get().getOrgId())) {
            orgid = RequestContext.get().getOrgId();
        } else if (hasPermOrgs.size() > 0) {
            orgid = hasPermOrgs.get(0);
        }
        return orgid;
    }

    /**
     * 默认选中页签
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {

        // With no pkid parameter, the tab of the cached record for CURRENT_ORG is selected; a
        // missing cache value passes null to selectFirstItem.
        Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
        if (Objects.isNull(pkid)) {
            //未传入单据id时，选中缓存中当前组织的单据
            selectFirstItem(this.getPageCache().get("pkid" + this.getPageCache().get(CURRENT_ORG)));
        } else {
            selectFirstItem(String.valueOf(pkid));
        }

    }


    /**
     * 屏蔽工具栏中的禁用、启用按钮，防止用户点击触发后台事件。
     *
     * @param evt 当前工具栏按钮点击
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Keys are compared case-insensitively, and both disable and enable are cancelled before
        // any operation runs.
        String key = evt.getItemKey();
        // 禁用
        if (StringUtils.equalsIgnoreCase(key, "disable")) {
            evt.setCancel(true);
        } else if (StringUtils.equalsIgnoreCase(key, "enable")) {
            // 启用
            evt.setCancel(true);
        }

    }

    /**
     * 根据组织下的纳税信息设置菜单选项
     * 无纳税信息时按列表或新增场景设置，有纳税信息时按单据状态设置
     */
    private void setVisableByOrgid(String listOrgId) {
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(listOrgId));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(MAIN_ENTITY, "id,orgid,number,billstatus", new QFilter[]{orgFilter});
        // With no records, list mode shows the batch operations, while edit mode shows save,
        // submit and a disabled unsubmit for a first record.
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            // 第一次新增按钮判断
            boolean menuFlag = getMenuFlag();
            if (menuFlag) {
                this.getView().setVisible(false, KEY_SAVE);
                this.getView().setVisible(true, TBLNEW, DELETE_KEY, SUBMIT_KEY, CANCEL_SUBMIT, AUDIT_KEY, UNAUDIT, BARITEMAP1);
            } else {
                //显示保存+提交+撤销提交，撤销提交不可用
                this.getView().setVisible(false, DELETE_KEY, AUDIT_KEY, UNAUDIT);
                this.getView().setVisible(true, KEY_SAVE, SUBMIT_KEY, CANCEL_SUBMIT);
                this.getView().setEnable(true, SUBMIT_KEY);
                this.getView().setEnable(false, CANCEL_SUBMIT);
            }
            return;
        }
        // 当前内嵌页面是否打开
        IFormView childView = getChildView();
        // With an embedded form open, its record's billstatus is reloaded by id. A form without a
        // primary key is a new record and gets only save and submit.
        if (Objects.nonNull(childView)) {
            // 查看（编辑）单据
            Object pkId = ((BillShowParameter) childView.getFormShowParameter()).getPkId();
            if (Objects.nonNull(pkId)) {
                //状态对象
                DynamicObject main = TaxPayerTypeUtil.getTaxMainInfoById((Long) pkId);
                this.setOperateVisable(main.getString("billstatus"), null);
            } else {
                //新增单据，显示保存+提交
                this.getView().setVisible(false, TBLNEW, DELETE_KEY, CANCEL_SUBMIT, AUDIT_KEY, UNAUDIT, BARITEMAP1, VIEWFLOWCHART);
                this.getView().setVisible(true, KEY_SAVE, SUBMIT_KEY);
                this.getView().setEnable(true, SUBMIT_KEY);
            }
        } else {
            //按第一条纳税信息的状态设置
            String billstatus = dynamicObjects[0].getString("billstatus");
            // Without an embedded form, the status of the first loaded record drives the toolbar.
            setOperateVisable(billstatus, null);
        }
    }


    /**
     * 超链事件,编号编辑
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Clicking the organisation number link opens this form in a new tab in edit mode for the
        // clicked record, passing listOrgId, pkid and listFlag. Closing that tab reloads the
        // current node here.
        if ("orgid_number".equals(hyperLinkClickEvent.getFieldName())) {
            // 获取点击对应的行的数据，展开编辑界面
            BillList list = (BillList) hyperLinkClickEvent.getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
            Long pkid = (Long) primaryKeyValue;
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(4);
            QFilter idFilter = new QFilter("id", "=", pkid);
            DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(MAIN_ENTITY, "id,orgid.id",
                    new QFilter[]{idFilter});
            //单据不存在时以主键作为组织id
            String orgId = ObjectUtils.isEmpty(taxMain) ? String.valueOf(pkid) : taxMain.getString("orgid.id");
            customParams.put("listOrgId", orgId);
            customParams.put("pkid", pkid);
            customParams.put("listFlag", true);
            param.setFormId("tctb_tax_info_home");
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //设置关闭回调，关闭后刷新当前节点
            CloseCallBack closeCallBack = new CloseCallBack(this, "tctb_tax_info_home");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    }

    /**
     * List mode is on only when the menuFlag custom parameter is the string true; absent or any
     * other value means edit mode.
     */
    private boolean getMenuFlag() {
        String menuFlag = (String) this.getView().getFormShowParameter().getCustomParam("menuFlag");
        if (TRUE.equals(menuFlag)) {
            return true;
        }
        return false;
    }

    /**
     * 选择tab的监听事件
     *
     * @param event 页签点击事件
     */
    @Override
    public void listboxClick(ListboxEvent event) {
        // 获取子页面页面id
        String pageid = this.getPageCache().get("pageid");
        if (pageid == null) {
            return;
        }
        // 获取子页面视图
        IFormView childView = getView().getView(pageid);
        if (null == childView) {
            return;
        }
        //判断组织是否更改过,修改则提示是否关闭并保存
        boolean change = confirmChange(childView);
        // confirmChange has already shown the save prompt, so the clicked tab id is parked in
        // new_itemid for confirmCallBack to open after the answer.
        String itemId = event.getItemId();
        if (change) {
            getPageCache().put("new_itemid", itemId);
            return;
        }
        changeListbox(itemId);
    }


    /**
     * 设置当前的选中的tab对应的文本框
     *
     * @param itemId 当前选中的主键
     */
    private void changeListbox(String itemId) {
        // The tab's record opens with no organisation id, so checkOpenTaxMain supplies it; the
        // form gets the close callback id.
        Listbox listbox = this.getControl(LISTBOXAP);
        listbox.activeItem(itemId);
        //刷新当前的selected的值
        openTaxMainBillForm(itemId, null, null, new CloseCallBack(this, "close"));
    }

    /**
     * 判断当前的组织是否被更改，如果被更改则弹出确认框提示是否保存
     * 当前更改的情况：
     * 1、子页面数据有修改
     * 2、子页面存在期间缓存
     * 3、当前组织处于新增状态
     *
     * @param childView 子页面
     * @return 是否已经更改
     */
    private boolean confirmChange(IFormView childView) {
        //判断组织是否更改过,修改则提示是否关闭并保存
        Boolean change = childView.getModel().getDataChanged();
        //当前已编辑的
        FormShowParameter formShowParameter = childView.getFormShowParameter();
        Object pkId = ((BillShowParameter) formShowParameter).getPkId();
        String periodCache = "";
        if (Objects.nonNull(pkId)) {
            periodCache = childView.getPageCache().get("zzs,period," + pkId);
        }
        String nodeId = this.getPageCache().get(CURRENT_ORG);
        String addNewFlag = this.getPageCache().get("addNew" + nodeId);
        // Unlike treeNodeClick, any dirty flag counts here, even without a change description, and
        // the new-record flag must equal TRUE exactly.
        if (!change && !StringUtils.isNotBlank(periodCache) && !Objects.equals(TRUE, addNewFlag)) {
            //没有变更，正常切换
            return false;
        } else {
            //编辑态，提示是否保存
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
            // The prompt always uses the close callback id, so its answer is handled by the close
            // branch of confirmCallBack whichever caller raised it.
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "TaxInfoHome_10", "taxc-tctb-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("保存退出", "TaxInfoHome_11", "taxc-tctb-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "TaxInfoHome_12", "taxc-tctb-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "TaxInfoHome_16", "taxc-tctb-formplugin", new Object[0]);
            getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            return true;
        }
    }


    /**
     * 选中指定的tab
     */
    private void selectFirstItem(String pkid) {
        // Triggers a click on the tab with the given id, then marks the same id active; a null id
        // is passed to both calls unchanged.
        Listbox listbox = this.getControl(LISTBOXAP);
        listbox.listboxClick(pkid);
        listbox.activeItem(pkid);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //监听勾选是否包含子节点属性 分别查找
        if (Objects.equals("containsub", e.getProperty().getName())) {
            // Toggling containsub reloads the focused node so getOrgFilter applies the new
            // include-children choice; without a focused node nothing happens.
            TreeView treeView = this.getControl("orgtree");
            if (Objects.isNull(treeView) || Objects.isNull(treeView.getTreeState().getFocusNode())) {
                return;
            }
            Object id = treeView.getTreeState().getFocusNode().get("id");
            String nodeId = null;
            if (Objects.nonNull(id)) {
                nodeId = (String) id;
            }
            // 按当前选中节点重新加载
            changeNode(nodeId);
        }
    }

    /**
     * Called through the list's set-filter hook. Outside overseas mode it adds the China
     * taxation-system restriction, and when a tree node has focus it adds that node's organisation
     * and permission filter.
     */
    public void setBillListFilter(SetFilterEvent setFilterEvent) {
        //非境外税制限制中国税制
        if (!SystemParamUtil.isOverseasTaxOrg(OrgUnitServiceHelper.getRootOrgId())) {
            setFilterEvent.getQFilters().add(new QFilter("taxationsys", "=", OrgConstant.TAX_CHINA));
        }
        if (getCurrentNodeId() != null) {
            setFilterEvent.getQFilters().add(getOrgFilter(getCurrentNodeId().toString()));
        }
    }

    /**
     * Rebuilds the list's client filter from the filter container's common and scheme filter
     * values and its fast filters, then redraws the list.
     */
    @Override
    public void click(SearchClickEvent searchClickEvent) {

        BillList list = this.getControl(BILLLISTAP);
        List<QFilter> qFiltersClient = new ArrayList<>();

        // 添加一个默认值,如果没有录入查询条件,不能触发查询事件
        QFilter defaultQFlter = new QFilter("1", "=", 1);
        qFiltersClient.add(defaultQFlter);

        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");

        if (customlist != null && customlist.size() > 0) {
            FilterParameter customFilterParameter =
                    searchClickEvent.getFilterModel().getCommonFilterParameter(customlist);
            List<QFilter> customQFilterList = customFilterParameter.getQFilters();
            qFiltersClient.addAll(customQFilterList);

        }

        if (schemelist != null && schemelist.size() > 0) {
            FilterParameter schemaFilterParameter = searchClickEvent.getFilterModel().getSchemeFilterParameter(schemelist);
            List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();
            qFiltersClient.addAll(schemaQFilterList);
        }

        // The client filter replaces the previous one on every search, while the fast filters go
        // into the separate query filter parameter.
        list.setClientQueryFilterParameter(new FilterParameter(qFiltersClient, null));

        list.setQueryFilterParameter(new FilterParameter(searchClickEvent.getFastQFilters(), null));

        this.getView().updateView("billlistap");
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        // Overseas root organisations drop the TAXORG_FILEDS fields from both the scheme and
        // common filter columns; otherwise the TAXORGENTRY_FILEDS fields are dropped.
        if (SystemParamUtil.isOverseasTaxOrg(OrgUnitServiceHelper.getRootOrgId())) {
            //境外税务组织移除TAXORG_FILEDS中的字段
            List<String> visibleList = Lists.newArrayList(TaxInfoConstant.TAXORG_FILEDS);
            filterContainerInitEvent.getSchemeFilterColumns()
                    .removeIf(column -> visibleList.contains(column.getFieldName()));
            filterContainerInitEvent.getCommonFilterColumns()
                    .removeIf(column -> visibleList.contains(column.getFieldName()));
        } else {
            //非境外税务组织移除TAXORGENTRY_FILEDS中的字段
            List<String> visibleList = Lists.newArrayList(TaxInfoConstant.TAXORGENTRY_FILEDS);
            filterContainerInitEvent.getSchemeFilterColumns()
                    .removeIf(column -> visibleList.contains(column.getFieldName()));
            filterContainerInitEvent.getCommonFilterColumns()
                    .removeIf(column -> visibleList.contains(column.getFieldName()));
        }
    }

    /**
     * Applies the same field split to the list columns, matched by list field key, so the filter
     * and the list columns offer the same fields.
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
        List<IListColumn> listColumns = beforeCreateListColumnsArgs.getListColumns();
        if (SystemParamUtil.isOverseasTaxOrg(OrgUnitServiceHelper.getRootOrgId())) {
            List<String> visibleList = Lists.newArrayList(TaxInfoConstant.TAXORG_FILEDS);
            listColumns.removeIf(column -> visibleList.contains(column.getListFieldKey()));
        } else {
            List<String> visibleList = Lists.newArrayList(TaxInfoConstant.TAXORGENTRY_FILEDS);
            listColumns.removeIf(column -> visibleList.contains(column.getListFieldKey()));
        }
        listColumns.size();
    }

    /**
     * 打开纳税信息单据表单
     * 先校验是否允许打开，不允许则恢复到之前的组织；允许则在内嵌面板中打开单据
     *
     * @param pkIdStr      基于选择界面注入的主键id
     * @param orgIdStr     基于选择界面选择的组织
     * @param customParams 基于其他场景、需要插入的参数
     */
    private boolean openTaxMainBillForm(String pkIdStr, String orgIdStr, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        // Empty strings become null ids, and a non-numeric id throws NumberFormatException.
        Long pkId = EmptyCheckUtils.isEmpty(pkIdStr) ? null : Long.parseLong(pkIdStr);
        Long orgId = EmptyCheckUtils.isEmpty(orgIdStr) ? null : Long.parseLong(orgIdStr);
        OpenTaxMainVo openTaxMainVo = TaxInfoHomeBusiness.checkOpenTaxMain(pkId, orgId);
        //树设置点击时，如果组织禁用或与其他组织互斥，需要提示不允许打开对应组织。
        orgIdStr = String.valueOf(openTaxMainVo.getOrgId());
        if (!openTaxMainVo.isOpen()) {
            changeOldView(orgIdStr, openTaxMainVo);
            return false;
        }
        // An allowed open may still carry a message: mutex messages show as errors, others as
        // tips.
        if (!EmptyCheckUtils.isEmpty(openTaxMainVo.getTipMessage())) {
            if ("mutex".equals(openTaxMainVo.getTipClassify())) {
                this.getView().showErrorNotification(openTaxMainVo.getTipMessage());
            } else {
                this.getView().showTipNotification(openTaxMainVo.getTipMessage());
            }
        }
        // 获取编辑页面实例
        BillShowParameter billShowParameter = new BillShowParameter();
        if (customParams != null) {
            billShowParameter.setCustomParams(customParams);
        }
        // The record id and view status come from checkOpenTaxMain rather than from the arguments,
        // so the record it resolved is the one that opens.
        billShowParameter.setPkId(openTaxMainVo.getPkId());
        billShowParameter.setBillTypeId(MAIN_ENTITY);
        billShowParameter.setFormId(MAIN_ENTITY);
        billShowParameter.setStatus(openTaxMainVo.getViewStatus());
        billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        billShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        if (closeCallBack != null) {
            billShowParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(billShowParameter);
        // The embedded page id is cached as pageid, which getChildView and every change check use
        // to find the form. NEW_ORG is cleared below because any pending switch has now completed.
        this.getPageCache().put("pageid", billShowParameter.getPageId());
        setVisableByOrgid(orgIdStr);
        // 将当前的组织主体id放入缓存
        getPageCache().put(CURRENT_ORG, orgIdStr);
        getPageCache().remove(NEW_ORG);
        return true;
    }

    /**
     * Returns the opener's view, or null when this page has no parent page id.
     */
    private IFormView getParentView() {
        IFormView parentView = null;
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        if (StringUtil.isNotBlank(parentPageId)) {
            parentView = this.getView().getView(parentPageId);
        }
        return parentView;
    }

    /**
     * Handles a refused open. With an organisation on screen, the message is shown and the tree
     * selection returns to that organisation, unless it was the refused one. On the first open,
     * with nothing on screen, the message goes to the parent page and this page closes.
     */
    private void changeOldView(String orgId, OpenTaxMainVo openTaxMainVo) {
        String current = this.getPageCache().get("CURRENT_ORG");
        String tipMessage = openTaxMainVo.getTipMessage();
        if (StringUtils.isNotBlank(current)) {
            String addNewFlag = this.getPageCache().get("addNew" + orgId);
            // A refusal in new-record mode, or a mutex refusal, removes the displayed
            // organisation's new-record flag and shows an error; other refusals show a tip.
            if (Objects.equals(true + "", addNewFlag) || "mutex".equals(openTaxMainVo.getTipClassify())) {
                //新增状态或互斥时清除新增标识并提示错误
                this.getPageCache().remove("addNew" + current);
                this.getView().showErrorNotification(tipMessage);
            } else {
                this.getView().showTipNotification(tipMessage);
            }
            if (current.equals(orgId)) {
                //如果两次点击的一样,什么都不要做,直接返回
                return;
            }
            // 恢复选中当前组织
            TreeView treeView = this.getControl(KEY_TREEVIEW);
            TreeUtils.checkNode(getPageCache(), treeView, current);
        } else {
            //首次打开失败，在父页面提示并关闭当前页面
            IFormView parentView = getParentView();
            if (parentView != null) {
                parentView.showErrorNotification(tipMessage);
                this.getView().sendFormAction(parentView);
                this.getView().close();
            }
        }
    }

    /**
     * Permissions are fetched once through PermissionUtils and cached as strings. The list's
     * toString form, for example [101, 102], parses back as a JSON array, and true or false as a
     * JSON boolean, so later calls rebuild a HasPermOrgResult without querying again.
     */
    private HasPermOrgResult getAllPermOrgs() {
        HasPermOrgResult hasPermOrgResult = null;
        IPageCache pageCache = this.getPageCache();
        if (pageCache != null && pageCache.get("hasPermOrgs") != null) {
            List<Long> hasPermOrgs = SerializationUtils.fromJsonStringToList(pageCache.get("hasPermOrgs"), Long.class);
            Boolean hasAllOrgPerm = SerializationUtils.fromJsonString(pageCache.get("hasAllOrgPerm"), boolean.class);
            hasPermOrgResult = new HasPermOrgResult() {
                @Override
                public boolean hasAllOrgPerm() {
                    return hasAllOrgPerm;
                }

                @Override
                public List<Long> getHasPermOrgs() {
                    return hasPermOrgs;
                }
            };
        } else {
            hasPermOrgResult = PermissionUtils.getAllPermOrgs("tctb", MAIN_ENTITY, "47150e89000000ac");
            if (pageCache != null) {
                // Both keys are written together, but only hasPermOrgs is checked on the cached
                // path, so hasAllOrgPerm must be stored alongside it.
                pageCache.put("hasAllOrgPerm", Objects.toString(hasPermOrgResult.hasAllOrgPerm()));
                pageCache.put("hasPermOrgs", Objects.toString(hasPermOrgResult.getHasPermOrgs()));
            }
        }
        return hasPermOrgResult;
    }

    /**
     * 查询过滤后，将过滤容器的查询参数绑定到列表中
     *
     * @param e 绑定查询事件
     */
    @Override
    public void afterBindData(AfterBindDataEvent e) {
        // After the filter container binds, its client query filter is copied onto the bill list
        // so the list queries with the container's current conditions.
        super.afterBindData(e);
        FilterContainer fc = (FilterContainer) e.getSource();
        BillList billlistap = this.getControl(BILLLISTAP);
        billlistap.setClientQueryFilterParameter(fc.getContext().getClientQueryFilterParameter());

    }
}
