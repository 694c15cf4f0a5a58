// Stand-in for the Kingdee Cosmic platform class kd.bos.mvc.base.BaseView (written from this project's calls).
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.form.control.Listbox;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MetadataFiles;
import kd.bos.stub.OperationHost;
import kd.bos.stub.data.Conv;

/**
 * The view of an open form, as a person sees and uses it.
 * <p>
 * Opening ({@link kd.bos.stub.FormHost#open}, or {@link #showForm} from another view): reads
 * {@code metadata/<formId>.json} ("entity", "formType", "plugins", "controls", "items", "operations"); custom
 * params pass through a fastjson round trip; the plug-ins are created in order and get preOpenForm (which may
 * refuse: see {@link #getOpenRefusal()}), initialize, registerListener, the filter containers' init, then
 * afterCreateNewData, or for a bill opened with a pk the record is loaded from the store; then beforeBindData,
 * afterBindData and the filter containers' afterBindData.
 * <p>
 * A person's actions:
 * <ul>
 * <li>{@link #click(String)}: clicks a button or any control (its click listeners get the event);</li>
 * <li>{@link #itemClick(String)} / {@link #itemClick(String, String)}: clicks a toolbar item (beforeItemClick, may
 * be cancelled; itemClick; then the item's operation, if it has one, through {@link #invokeOperation(String)});</li>
 * <li>{@code getModel().setValue(...)}: edits a field (propertyChanged fires);</li>
 * <li>{@link #f7Select(String, Object...)} / {@link #f7Select(String, int, Object...)}: picks base-data rows by id
 * in a field's F7 (beforeF7Select, only rows the F7 list shows can be picked, the value is set, afterF7Select);</li>
 * <li>{@link #selectTreeNode(String, String)} / {@link #checkTreeNode(String, String, boolean)}: tree clicks;</li>
 * <li>{@link #search(String, String)}: types text in a search box and presses enter;</li>
 * <li>{@link #clickListboxItem(String, String)}: clicks a tab of a list box;</li>
 * <li>{@link #selectEntryRow(String, int)}: selects an entry row (a card of a card entry fires selectRowsChange);</li>
 * <li>{@link #answerConfirm(MessageBoxResult)}: answers the latest confirm box (confirmCallBack fires);</li>
 * <li>{@link #invokeOperation(String)}: runs an operation of the form (beforeDoOperation, the operation through
 * the operation host for entity operations, afterDoOperation);</li>
 * <li>{@link #close()}: closes the form (beforeClosed may keep it open; the opener's closedCallBack gets the
 * returned data).</li>
 * </ul>
 * What a person sees: {@link #getMessages()} (kinds tip, error, success, message, operation), visible / enabled /
 * must-input states ({@link #isVisible(String)}, {@link #isEnabled(String)}, {@link #isMustInput(String)}: null
 * when never set), forms opened ({@link #getShownViews()}), confirm boxes ({@link #getConfirms()}), data returned
 * ({@link #getReturnData()}), closed state ({@link #isClosed()}).
 * <p>
 * Operation of a toolbar item: "items": {"itemKey": "opKey"} in the form's file (or ["opKey", "nextOpKey", ..]: each
 * following operation runs after the one before succeeded, e.g. ["save", "new"]; "new" on a bill starts a new record
 * on the same page, the page cache kept); else the item key itself when it
 * names an operation of the form (a standard bill operation on a bill: save, submit, unsubmit, audit, unaudit,
 * delete, enable, disable; or a key under "operations" in the form's or entity's file), or "bar_X" for such an X.
 * Entity operations of bills run through {@link OperationHost}; other operations (all operations of a plain form,
 * formType "form") are form operations with no effect of their own.
 */
public class BaseView implements IFormView {
    private static final Map<String, BaseView> PAGES = new ConcurrentHashMap<>();
    private static final AtomicLong PAGE_SEQ = new AtomicLong(1);
    protected static final java.util.Set<String> ENTITY_OPS = new java.util.HashSet<>(java.util.Arrays.asList(
            "save", "submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable"));

    protected FormShowParameter parameter;
    protected JSONObject meta;
    protected String formId;
    protected String entityId;
    protected String formType;
    protected BillModel model;
    protected BaseView parent;
    private final PageCache pageCache = new PageCache();
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    protected final Map<String, Control> controls = new LinkedHashMap<>();

    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final Map<String, Object> controlValues = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<BaseView> shownViews = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<Confirm> pendingConfirms = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private boolean opened;
    private String openRefusal;
    private ListShowParameter lastF7Parameter;
    private Object copyFromPk;

    /** One thing shown to the person: kind (tip, error, success, message, operation) and text. */
    public static class Message {
        private final String kind;
        private final String text;

        public Message(String kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        public String getKind() {
            return kind;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }

    /** A confirm box shown to the person. */
    public static class Confirm {
        private final String message;
        private final String detail;
        private final MessageBoxOptions options;
        private final ConfirmCallBackListener listener;
        private final Map<Integer, String> buttonNames;
        private final String customValue;

        Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
            this.message = message;
            this.detail = detail;
            this.options = options;
            this.listener = listener;
            this.buttonNames = buttonNames;
            this.customValue = customValue;
        }

        public String getMessage() {
            return message;
        }

        public String getDetail() {
            return detail;
        }

        public MessageBoxOptions getOptions() {
            return options;
        }

        public String getCallBackId() {
            return listener == null ? null : listener.getCallBackId();
        }

        public Map<Integer, String> getButtonNames() {
            return buttonNames;
        }

        public String getCustomValue() {
            return customValue;
        }

        @Override
        public String toString() {
            return getCallBackId() + ": " + message;
        }
    }

    /** The page cache: text values by key. */
    public static class PageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        public Map<String, String> getAll() {
            return values;
        }
    }

    // ================================================================== opening

    /** Opens a form as the platform does (see the class comment); parent is the opener or null. */
    public static BaseView open(FormShowParameter p, BaseView parent) {
        roundTripCustomParams(p);
        if (p.getPageId() == null) {
            p.setPageId(p.getFormId() + "-" + PAGE_SEQ.getAndIncrement());
        }
        if (parent != null) {
            if (p.getParentPageId() == null) {
                p.setParentPageId(parent.getPageId());
            }
            if (p.getParentFormId() == null) {
                p.setParentFormId(parent.formId);
            }
        }
        JSONObject meta = MetadataFiles.read(p.getFormId());
        BaseView view;
        if (p instanceof ListShowParameter) {
            view = new kd.bos.mvc.list.ListView();
        } else if (meta != null && "report".equals(meta.getString("formType"))) {
            view = new kd.bos.mvc.report.ReportView();
        } else {
            view = new BaseView();
        }
        view.init(p, meta, parent);
        view.openLifecycle();
        return view;
    }

    /** Opens a bill as a new record copied from the record of this pk (the copy operation): afterCopyData fires. */
    public static BaseView openCopy(FormShowParameter p, Object copyFromPk, BaseView parent) {
        roundTripCustomParams(p);
        if (p.getPageId() == null) {
            p.setPageId(p.getFormId() + "-" + PAGE_SEQ.getAndIncrement());
        }
        BaseView view = new BaseView();
        view.copyFromPk = copyFromPk;
        view.init(p, MetadataFiles.read(p.getFormId()), parent);
        view.openLifecycle();
        return view;
    }

    private static void roundTripCustomParams(FormShowParameter p) {
        String json = JSON.toJSONString(p.getCustomParams());
        JSONObject back = JSON.parseObject(json);
        Map<String, Object> m = new HashMap<>();
        if (back != null) {
            m.putAll(back);
        }
        p.setCustomParams(m);
    }

    protected void init(FormShowParameter p, JSONObject meta, BaseView parent) {
        this.parameter = p;
        this.meta = meta == null ? new JSONObject() : meta;
        this.formId = p.getFormId();
        this.parent = parent;
        this.formType = this.meta.getString("formType");
        if (formType == null) {
            formType = p instanceof BillShowParameter || this.meta.getJSONObject("fields") != null ? "bill" : "form";
            if (this.meta.getString("entity") != null && !formId.equals(this.meta.getString("entity"))
                    && !(p instanceof BillShowParameter)) {
                formType = "bill";
            }
        }
        this.entityId = this.meta.getString("entity") == null ? formId : this.meta.getString("entity");
        this.model = new BillModel(this, entityId);
    }

    protected List<String> pluginClassNames() {
        List<String> names = new ArrayList<>();
        JSONArray arr = meta.getJSONArray("plugins");
        if (arr != null) {
            for (Object o : arr) {
                names.add(String.valueOf(o));
            }
        }
        return names;
    }

    protected void createPlugins() {
        for (String name : pluginClassNames()) {
            try {
                Object o = Class.forName(name).getDeclaredConstructor().newInstance();
                if (o instanceof IFormPlugin) {
                    IFormPlugin plugin = (IFormPlugin) o;
                    plugin.setView(this);
                    pluginProxy.registerPlugIn(plugin);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("form " + formId + ": cannot create plug-in " + name, e);
            }
        }
    }

    protected void openLifecycle() {
        if (startPlugins() == null) {
            return;
        }
        initFilterContainers();
        if (!loadData()) {
            return;
        }
        bindData();
    }

    /**
     * Creates the plug-ins and fires preOpenForm, initialize and registerListener; returns the registerListener
     * event, or null when a plug-in refused the opening.
     */
    protected EventObject startPlugins() {
        createPlugins();
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, parameter);
        for (IFormPlugin plugin : getPlugIns()) {
            plugin.preOpenForm(pre);
            if (pre.isCancel()) {
                refuse(pre.getCancelMessage());
                return null;
            }
        }
        markOpened();
        for (IFormPlugin plugin : getPlugIns()) {
            plugin.initialize();
        }
        EventObject e = new EventObject(this);
        for (IFormPlugin plugin : getPlugIns()) {
            plugin.registerListener(e);
        }
        return e;
    }

    /** The form is open: its page is known by id and its opener lists it. */
    protected void markOpened() {
        PAGES.put(parameter.getPageId(), this);
        opened = true;
        if (parent != null) {
            parent.shownViews.add(this);
        }
    }

    protected void refuse(String message) {
        this.openRefusal = message == null ? "" : message;
        if (parent != null && message != null && !message.isEmpty()) {
            parent.record("tip", message);
        }
    }

    protected void initFilterContainers() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof FilterContainer) {
                ((FilterContainer) c).fireInit();
            }
        }
    }

    /** Creates the data (new, or loaded by the bill's pk); false when the record to open does not exist. */
    protected boolean loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && !"".equals(pk) && !"0".equals(String.valueOf(pk))) {
            if (!model.load(pk)) {
                PAGES.remove(parameter.getPageId());
                opened = false;
                if (parent != null) {
                    parent.shownViews.remove(this);
                }
                refuse("数据已不存在。");
                return false;
            }
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            EventObject e = new EventObject(model);
            for (IFormPlugin plugin : getPlugIns()) {
                plugin.afterLoadData(e);
            }
        } else if (copyFromPk != null) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(copyFromPk, entityId);
            if (source == null) {
                PAGES.remove(parameter.getPageId());
                opened = false;
                if (parent != null) {
                    parent.shownViews.remove(this);
                }
                refuse("数据已不存在。");
                return false;
            }
            model.copyFrom(source);
            parameter.setStatus(OperationStatus.ADDNEW);
            EventObject e = new EventObject(model);
            for (IFormPlugin plugin : getPlugIns()) {
                plugin.afterCopyData(e);
            }
        } else {
            model.createNewData();
            EventObject e = new EventObject(model);
            model.beginInit();
            try {
                for (IFormPlugin plugin : getPlugIns()) {
                    plugin.afterCreateNewData(e);
                }
            } finally {
                model.endInit();
            }
        }
        model.clearChanges();
        return true;
    }

    protected void bindData() {
        EventObject e = new EventObject(this);
        for (IFormPlugin plugin : getPlugIns()) {
            plugin.beforeBindData(e);
        }
        for (IFormPlugin plugin : getPlugIns()) {
            plugin.afterBindData(e);
        }
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof FilterContainer) {
                ((FilterContainer) c).fireAfterBindData();
            }
        }
    }

    /** The new operation of a bill: a new record on the same page (afterCreateNewData, then the binding events). */
    protected void newData() {
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(null);
        }
        parameter.setStatus(OperationStatus.ADDNEW);
        copyFromPk = null;
        loadData();
        bindData();
    }

    /** Re-reads the record from the store (after an operation) without firing events. */
    protected void reload(Object pk) {
        if (pk != null && model.load(pk)) {
            if (parameter instanceof BillShowParameter) {
                ((BillShowParameter) parameter).setPkId(pk);
            }
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
        }
    }

    // ================================================================== IFormView

    public List<IFormPlugin> getPlugIns() {
        return pluginProxy.getPlugIns();
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormType() {
        return formType;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public BillModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                register(key, c);
            }
        }
        return (T) c;
    }

    /** The control of a key, created as a plain control when the form declares none (used for click listeners). */
    public Control controlFor(String key) {
        Control c = getControl(key);
        if (c == null) {
            c = register(key, new Control());
        }
        return c;
    }

    /** The toolbar of a key, created when absent. */
    public Toolbar toolbarFor(String key) {
        Control c = getControl(key);
        if (c instanceof Toolbar) {
            return (Toolbar) c;
        }
        return (Toolbar) register(key, new Toolbar());
    }

    protected Control register(String key, Control c) {
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
        return c;
    }

    protected Control createControl(String key) {
        JSONObject declared = meta.getJSONObject("controls");
        String spec = declared == null ? null : declared.getString(key);
        if (spec != null) {
            String cls = spec;
            String arg = null;
            int colon = spec.indexOf(':');
            if (colon > 0) {
                cls = spec.substring(0, colon);
                arg = spec.substring(colon + 1);
            }
            Control c = newControl(cls);
            if (c instanceof BillList && arg != null) {
                ((BillList) c).setEntityId(arg);
            }
            return c;
        }
        IDataEntityProperty p = model.getProperty(key);
        if (p == null) {
            return null;
        }
        if (model.isEntry(key)) {
            return new EntryGrid();
        }
        if (p instanceof OrgProp) {
            return new OrgEdit();
        }
        if (p instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof ComboProp || p instanceof MulComboProp) {
            return new ComboEdit();
        }
        return new FieldEdit();
    }

    protected static Control newControl(String simpleName) {
        switch (simpleName) {
            case "TreeView":
                return new TreeView();
            case "EntryGrid":
                return new EntryGrid();
            case "TreeEntryGrid":
                return new TreeEntryGrid();
            case "CardEntry":
                return new CardEntry();
            case "FilterGrid":
                return new FilterGrid();
            case "Html":
                return new Html();
            case "Search":
                return new Search();
            case "Toolbar":
                return new Toolbar();
            case "Container":
                return new Container();
            case "FieldEdit":
                return new FieldEdit();
            case "BasedataEdit":
                return new BasedataEdit();
            case "MulBasedataEdit":
                return new MulBasedataEdit();
            case "OrgEdit":
                return new OrgEdit();
            case "ComboEdit":
                return new ComboEdit();
            case "Listbox":
                return new Listbox();
            case "BillList":
                return new BillList();
            case "FilterContainer":
                return new FilterContainer();
            default:
                return new Control();
        }
    }

    @Override
    public IFormView getParentView() {
        if (parent != null) {
            return parent;
        }
        String pid = parameter.getParentPageId();
        return pid == null ? null : PAGES.get(pid);
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            return (T) pluginProxy;
        }
        if (type == IClientViewProxy.class || type == ClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        return null;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            for (String k : split(key)) {
                visible.put(k, value);
            }
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            for (String k : split(key)) {
                enabled.put(k, value);
            }
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    private static List<String> split(String key) {
        List<String> l = new ArrayList<>();
        if (key == null) {
            return l;
        }
        for (String k : key.split(",")) {
            if (!k.trim().isEmpty()) {
                l.add(k.trim());
            }
        }
        return l;
    }

    public void setMustInput(String key, boolean value) {
        mustInput.put(key, value);
    }

    public void recordControlValue(String key, Object value) {
        controlValues.put(key, value);
    }

    protected void record(String kind, String text) {
        messages.add(new Message(kind, text));
    }

    @Override
    public void showTipNotification(String msg) {
        record("tip", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("error", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("success", msg);
    }

    @Override
    public void showMessage(String msg) {
        record("message", msg);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, null);
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        if (result == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (operateName != null) {
            sb.append(operateName).append(": ");
        }
        if (result.getMessage() != null) {
            sb.append(result.getMessage());
        }
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (infos != null) {
            for (IOperateInfo info : infos) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(info.getMessage());
            }
        }
        record("operation", sb.toString());
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(msg, detail, options, types, listener, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        Confirm c = new Confirm(msg, detail, options, listener, btnNameMaps, customValue);
        confirms.add(c);
        pendingConfirms.add(c);
    }

    @Override
    public void showForm(FormShowParameter p) {
        open(p, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : getPlugIns()) {
            plugin.beforeClosed(e);
            if (e.isCancel()) {
                return;
            }
        }
        closed = true;
        PAGES.remove(getPageId());
        BaseView opener = parent != null ? parent : (BaseView) getParentView();
        CloseCallBack cb = parameter.getCloseCallBack();
        if (opener != null && cb != null) {
            opener.deliverClosed(cb, returnData);
        }
    }

    void deliverClosed(CloseCallBack cb, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, cb.getActionId(), data);
        Object target = cb.getPlugin();
        if (target instanceof IFormPlugin) {
            ((IFormPlugin) target).closedCallBack(evt);
        } else if (target instanceof ICloseCallBack) {
            ((ICloseCallBack) target).closedCallBack(evt);
        } else {
            for (IFormPlugin plugin : getPlugIns()) {
                if (target == null || plugin.getClass().getName().equals(String.valueOf(target))) {
                    plugin.closedCallBack(evt);
                }
            }
        }
    }

    @Override
    public void updateView() {
        updatedKeys.add("");
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void sendFormAction(IFormView view) {
        updatedKeys.add("formAction:" + (view == null ? null : view.getPageId()));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(props);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        FormOperate operate = createOperate(operateKey);
        operate.setOperateKey(operateKey);
        operate.setOption(opt);
        operate.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRowsForOperation());
        for (IFormPlugin plugin : getPlugIns()) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                OperationResult r = new OperationResult();
                r.setSuccess(false);
                r.setMessage(before.getCancelMessage());
                if (before.getCancelMessage() != null && !before.getCancelMessage().isEmpty()) {
                    record("tip", before.getCancelMessage());
                }
                return r;
            }
        }
        OperationResult result = runOperation(operateKey, operate.getOption());
        if (!result.isSuccess()) {
            showOperationResult(result);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin plugin : getPlugIns()) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The rows an operation applies to (lists: the selected rows). */
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    protected FormOperate createOperate(String opKey) {
        if ("refresh".equals(opKey)) {
            return new Refresh();
        }
        if (!isEntityOperation(opKey)) {
            return new Donothing();
        }
        if ("save".equals(opKey)) {
            return new Save();
        }
        return new FormOperate();
    }

    /** True when the operation has an effect on the entity (runs through the operation host). */
    protected boolean isEntityOperation(String opKey) {
        if ("form".equals(formType) || opKey == null) {
            return false;
        }
        return ENTITY_OPS.contains(opKey) || declaresOperation(meta, opKey) || declaresOperation(MetadataFiles.read(entityId), opKey);
    }

    private static boolean declaresOperation(JSONObject m, String opKey) {
        return m != null && m.getJSONObject("operations") != null && m.getJSONObject("operations").containsKey(opKey);
    }

    protected OperationResult runOperation(String opKey, OperateOption option) {
        if ("new".equals(opKey) && "bill".equals(formType)) {
            newData();
            return success();
        }
        if (!isEntityOperation(opKey)) {
            return success();
        }
        DynamicObject data = model.getDataEntity(true);
        OperationResult r = OperationHost.execute(opKey, entityId, new DynamicObject[]{data}, option);
        if (r.isSuccess() && !"delete".equals(opKey)) {
            Object pk = r.getSuccessPkIds() != null && !r.getSuccessPkIds().isEmpty() ? r.getSuccessPkIds().get(0) : data.getPkValue();
            reload(pk);
        }
        return r;
    }

    protected static OperationResult success() {
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        return r;
    }

    // ================================================================== a person's actions

    /** Clicks a control: its click listeners get the event. */
    public void click(String key) {
        controlFor(key).click();
    }

    /** Clicks a toolbar item; the toolbar is the one whose item-click listeners are registered. */
    public void itemClick(String itemKey) {
        Toolbar tb = null;
        for (Control c : controls.values()) {
            if (c instanceof Toolbar && ((Toolbar) c).hasItemClickListeners()) {
                tb = (Toolbar) c;
                break;
            }
        }
        if (tb == null) {
            tb = toolbarFor("toolbarap");
        }
        itemClick(tb.getKey(), itemKey);
    }

    /** Clicks an item of a toolbar: beforeItemClick (may cancel), itemClick, then the item's operation. */
    public void itemClick(String toolbarKey, String itemKey) {
        Toolbar tb = toolbarFor(toolbarKey);
        String opKey = operationOfItem(itemKey);
        if (!tb.fireBeforeItemClick(itemKey, opKey)) {
            return;
        }
        tb.fireItemClick(itemKey, opKey);
        if (opKey != null && invokeOperation(opKey).isSuccess()) {
            JSONObject items = meta.getJSONObject("items");
            JSONArray next = items != null && items.get(itemKey) instanceof JSONArray ? items.getJSONArray(itemKey) : new JSONArray();
            for (int i = 1; i < next.size() && invokeOperation(next.getString(i)).isSuccess(); i++) {
                // the item's following operations, each after the one before succeeded
            }
        }
    }

    protected String operationOfItem(String itemKey) {
        JSONObject items = meta.getJSONObject("items");
        if (items != null && items.get(itemKey) instanceof JSONArray) {
            return items.getJSONArray(itemKey).getString(0);
        }
        if (items != null && items.containsKey(itemKey)) {
            return items.getString(itemKey);
        }
        if (isEntityOperation(itemKey) || declaresOperation(meta, itemKey)) {
            return itemKey;
        }
        if (itemKey.startsWith("bar_")) {
            String k = itemKey.substring(4);
            if (isEntityOperation(k) || declaresOperation(meta, k)) {
                return k;
            }
        }
        return null;
    }

    /** Clicks a tree node: it becomes focused and the tree's node-click listeners get the event. */
    public void selectTreeNode(String treeKey, String nodeId) {
        TreeView tv = getControl(treeKey);
        kd.bos.entity.tree.TreeNode n = tv.findNode(nodeId);
        tv.treeNodeClick(n == null ? null : n.getParentid(), nodeId);
    }

    /** Checks or unchecks a tree node. */
    public void checkTreeNode(String treeKey, String nodeId, boolean checked) {
        TreeView tv = getControl(treeKey);
        tv.treeNodeCheck(nodeId, checked);
    }

    /** Types text into a search box and presses enter. */
    public void search(String searchKey, String text) {
        Search s = getControl(searchKey);
        s.search(text);
    }

    /** Clicks a tab of a list box. */
    public void clickListboxItem(String listboxKey, String itemId) {
        Listbox box = getControl(listboxKey);
        box.activeItem(itemId);
        box.listboxClick(itemId);
    }

    /** Selects a row of an entry; a card of a card entry fires selectRowsChange. */
    public void selectEntryRow(String entryKey, int row) {
        Control c = getControl(entryKey);
        if (c instanceof CardEntry) {
            ((CardEntry) c).clickCard(row);
        } else if (c instanceof EntryGrid) {
            ((EntryGrid) c).selectRows(row);
        } else {
            model.setEntryCurrentRowIndex(entryKey, row);
        }
    }

    /** Picks base-data rows by id in the F7 of a header field (or of the current entry row). */
    public boolean f7Select(String fieldKey, Object... ids) {
        String entry = model.entryOf(fieldKey);
        return f7Select(fieldKey, entry == null ? -1 : model.getEntryCurrentRowIndex(entry), ids);
    }

    /**
     * Picks base-data rows by id in the F7 of a field: beforeF7Select goes to the field's listeners (they may filter
     * the list or cancel); only ids the F7 list shows (its list filters and custom filters) can be picked, else an
     * error is shown and nothing is set; the value is set (propertyChanged) and afterF7Select fires.
     */
    public boolean f7Select(String fieldKey, int row, Object... ids) {
        IDataEntityProperty p = model.getProperty(fieldKey);
        String base = p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
                : p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
        boolean multi = p instanceof MulBasedataProp;
        Control c = getControl(fieldKey);
        BasedataEdit edit = c instanceof BasedataEdit ? (BasedataEdit) c : (BasedataEdit) register(fieldKey, multi ? new MulBasedataEdit() : new BasedataEdit());
        String entry = model.entryOf(fieldKey);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        ListShowParameter lp = ShowFormHelper.createShowListForm(base, multi);
        lastF7Parameter = lp;
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, p, row, lp,
                entry == null ? model.getValue(fieldKey) : model.getValue(fieldKey, row));
        edit.fireBeforeF7Select(before);
        if (before.isCancel()) {
            return false;
        }
        List<Object> wanted = new ArrayList<>();
        for (Object id : ids) {
            wanted.add(Conv.idValue(id));
        }
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
        filters.addAll(before.getCustomQFilters());
        filters.add(new QFilter("id", "in", wanted));
        DynamicObject[] shown = BusinessDataServiceHelper.load(base, "id,number,name", filters.toArray(new QFilter[0]));
        Map<String, DynamicObject> byId = new HashMap<>();
        for (DynamicObject d : shown) {
            byId.put(String.valueOf(d.getPkValue()), d);
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : wanted) {
            DynamicObject d = byId.get(String.valueOf(id));
            if (d == null) {
                record("error", "所选数据不在可选范围内：" + id);
                return false;
            }
            ListSelectedRow r = new ListSelectedRow(d.getPkValue());
            r.setNumber(d.getString("number"));
            r.setName(d.getString("name"));
            rows.add(r);
        }
        Object value = multi ? wanted.toArray() : (wanted.isEmpty() ? null : wanted.get(0));
        if (entry == null) {
            model.setValue(fieldKey, value);
        } else {
            model.setValue(fieldKey, value, row);
        }
        edit.fireAfterF7Select(new AfterF7SelectEvent(edit, rows));
        return true;
    }

    /** Answers the latest confirm box still open: its listener's plug-in (else every plug-in) gets confirmCallBack. */
    public boolean answerConfirm(MessageBoxResult result) {
        if (pendingConfirms.isEmpty()) {
            return false;
        }
        Confirm c = pendingConfirms.remove(pendingConfirms.size() - 1);
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, c.getCallBackId(), result, c.getCustomValue());
        Object target = c.listener == null ? null : c.listener.getPlugin();
        if (target instanceof IFormPlugin) {
            ((IFormPlugin) target).confirmCallBack(evt);
        } else {
            for (IFormPlugin plugin : getPlugIns()) {
                plugin.confirmCallBack(evt);
            }
        }
        return true;
    }

    // ================================================================== what a person sees

    public List<Message> getMessages() {
        return messages;
    }

    /** Texts of the messages of one kind (tip, error, success, message, operation). */
    public List<String> getMessages(String kind) {
        List<String> l = new ArrayList<>();
        for (Message m : messages) {
            if (m.getKind().equals(kind)) {
                l.add(m.getText());
            }
        }
        return l;
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public Boolean isMustInput(String key) {
        return mustInput.get(key);
    }

    public Object getControlValue(String key) {
        return controlValues.get(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    /** Forms this view opened (and that did open), in order. */
    public List<BaseView> getShownViews() {
        return shownViews;
    }

    /** The last form this view opened, or null. */
    public BaseView getLastShownView() {
        return shownViews.isEmpty() ? null : shownViews.get(shownViews.size() - 1);
    }

    /** All confirm boxes shown, in order. */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** The confirm boxes not answered yet. */
    public List<Confirm> getPendingConfirms() {
        return pendingConfirms;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** True when the form opened (was not refused). */
    public boolean isOpened() {
        return opened;
    }

    /** The message with which the form refused to open (preOpenForm cancelled, record missing), or null. */
    public String getOpenRefusal() {
        return openRefusal;
    }

    public ListShowParameter getLastF7Parameter() {
        return lastF7Parameter;
    }

    public ClientViewProxy getClientViewProxy() {
        return clientViewProxy;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    /** Forgets every open page (host use between runs). */
    public static void closeAllPages() {
        PAGES.clear();
    }

    public static Set<String> openPageIds() {
        return PAGES.keySet();
    }
}
