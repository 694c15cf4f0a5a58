/*
 * Backs a dialog for editing the stamp-duty tax items of one row of a parent form. The dialog
 * copies the parent row's `yhsentity` lines into its own `entryentity` grid, tags each line with a
 * fresh `tempid`, and stores the original lines in the page cache under that id. `propertyChanged`
 * records which fields of each tagged line the user touched. Before submit, `beforeDoOperation`
 * compares those fields with the cached originals and asks for confirmation, and deleting tagged
 * lines also asks first. After a successful submit, `closeWindowValidate` checks every line,
 * rewrites the parent row and its entries, and closes the dialog.
 */
package kd.taxc.tctb.formplugin.org;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.common.util.DBUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.formplugin.util.TaxCategoryCommonUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Registered as its own F7 listener on the `taxrate` field, so the item picker is filtered by
 * `beforeF7Select` below.
 */
public class TaxCategoryYhsDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private final static String SEASON = "season";

    private final static String HALFYEAR = "halfyear";

    private final static String YEAR = "year";

    /**
     * Fields that `validateIsShowConfirm` compares by plain string value; any other edited field
     * it treats as a date bound of the validity range.
     */
    private static final String[] NOT_TIME_FIELDS = {"taxrate", "declaretype", "period", "isverify", "hdrate"};
    /**
     * Callback ids for the two confirmation boxes; `showConfirmTips` and `confirmCallBack` branch
     * on them.
     */
    private static final String SHOWCONFIRM_EDIT = "showConfirm_edit";
    private static final String SHOWCONFIRM_DEL = "showConfirm_del";
    /**
     * Page-cache flags set after the user confirms; while present they let the next delete or
     * submit pass without asking again.
     */
    private static final String DEL_YES = "yesDel";
    private static final String EDIT_YES = "yesEdit";

    @Override
    public void registerListener(EventObject e) {
        // The "tipclose" click handled in `click` hides the `tipflex` panel.
        BasedataEdit taxrate = this.getControl("taxrate");
        taxrate.addBeforeF7SelectListener(this);
        this.addClickListeners("tipclose");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        if ("tipclose".equalsIgnoreCase(key)) {
            this.getView().setVisible(false, "tipflex");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The picker is opened as a list, so its parameter can carry both tree and list filters.
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject originalValue = (DynamicObject) evt.getOriginalValue();
        // Preselects the item already in the cell so the picker opens on it.
        if (originalValue != null) {
            formShowParameter.setSelectedRow(originalValue.get("id"));
        }
        formShowParameter.setCaption(ResManager.loadKDString("应税品目", "TaxCategoryYhsDialogPlugin_0", "taxc-tctb-formplugin", new Object[0]));
        Date now = new Date();
        Date date = DateUtils.stringToDate("2022-08-01");
        // Only from a fixed cutoff date on does the picker limit items to the tax item table whose
        // start date has passed and whose end date is empty or not yet reached.
        if (now.compareTo(date) >= 0) {
            QFilter q1 = new QFilter("startdate", "<=", now);
            QFilter q2 = new QFilter("enddate", "is null", (Object) null).or(new QFilter("enddate", ">=", now));
            // `queryOne` returns a single matching table; if none matches, no range filter is
            // added and only the leaf filter below applies.
            DynamicObject object = QueryServiceHelper.queryOne("tpo_tcsd_taxrate", "id", new QFilter[]{q1, q2});
            if (object != null) {
                List<QFilter> treeFilters = new ArrayList<>(Collections.singletonList(new QFilter("taxrange", "=", object.get("id"))));

                TreeFilterParameter treeFilterParameter = formShowParameter.getTreeFilterParameter();
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();

                // Both panes share one filter list, so the leaf filter added below is appended to
                // that same list.
                listFilterParameter.setQFilters(treeFilters);
                treeFilterParameter.setQFilters(treeFilters);
            }
        }
        // Restricts the picker to leaf items in every case, so group nodes cannot be chosen.
        formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
        formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
    }

    /**
     * create new data , set header`s value
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller can pass `isForbidden` to hide the four advanced toolbar items, leaving the
        // grid without its row actions.
        String isForbidden = (String) this.getView().getFormShowParameter().getCustomParam("isForbidden");
        if ("true".equals(isForbidden)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconbaritemap2", "advconbaritemap3", "advconbaritemap", "advconbaritemap1"});
        }
        // Hides the tip panel once the current time reaches a fixed cutoff date.
        Date now = new Date();
        Date date = DateUtils.stringToDate("2022-12-31");
        if (now.compareTo(date) >= 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tipflex"});
        }
        // `index` is the parent row being edited; without it the dialog starts empty and nothing
        // is copied back on close.
        Integer index = (Integer) this.getView().getFormShowParameter().getCustomParam("index");
        if (index != null) {
            IDataModel parentModel = this.getView().getParentView().getModel();
            this.getModel().setValue("taxtype", parentModel.getValue("taxtype", index.intValue()));
            this.getModel().setValue("enablegroup", parentModel.getValue("enable", index.intValue()));
            DynamicObjectCollection entryEntity = parentModel.getEntryEntity("yhsentity");
            if (entryEntity.size() > 0) {
                // 缓存旧值，用于校验是否修改
                Map<String, Object> dataCache = new HashMap<>(16);
                // 缓存旧税目名称，用于修改提示
                Map<String, String> dataCacheName = new HashMap<>(16);
                // `batchCreateNewEntryRow` on the empty grid returns indexes starting at 0, so
                // each `row` also indexes the parent's `yhsentity` collection.
                int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", entryEntity.size());
                for (int row : rows) {
                    // Each copied line gets a new unique `tempid`; it keys the old-value and
                    // old-name caches and the edit cache, while lines added later in the dialog
                    // have no `tempid`.
                    String tempId = String.valueOf(DBUtils.getLongId(null));
                    this.getModel().setValue("tempid", tempId, row);
                    this.getModel().setValue("taxrate", entryEntity.get(row).get("taxrate"), row);
                    this.getModel().setValue("declaretype", entryEntity.get(row).get("declaretype"), row);
                    this.getModel().setValue("period", entryEntity.get(row).get("period"), row);
                    this.getModel().setValue("effectivedate", entryEntity.get(row).get("effectivedate"), row);
                    this.getModel().setValue("expirydate", entryEntity.get(row).get("expirydate"), row);
                    this.getModel().setValue("isverify", entryEntity.get(row).get("isverify"), row);
                    this.getModel().setValue("hdrate", entryEntity.get(row).get("hdrate"), row);
                    // Stores the whole parent line as the original, so later comparisons and the
                    // cancel path can read old values by `tempid`.
                    dataCache.put(tempId, entryEntity.get(row));
                    dataCacheName.put(tempId, entryEntity.get(row).getString("taxrate.name"));
                }
                // 存入旧值
                this.getView().getPageCache().put(this.getView().getPageId() + "old", SerializationUtils.toJsonString(dataCache));
                // 存入旧名称
                this.getView().getPageCache().put(this.getView().getPageId() + "oldTaxrate", SerializationUtils.toJsonString(dataCacheName));
            }
            // The organization id is kept in the page cache as a string; nothing in this class
            // reads it back.
            Object obj = parentModel.getValue("orgid");
            if (obj != null) {
                Long orgId = ((DynamicObject) obj).getLong("id");
                this.getView().getPageCache().put("orgid", String.valueOf(orgId));
            }
        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

        // Indexes of the rows the grid is about to delete.
        int[] selectRowIndexs = e.getRowIndexs();
        // After the user confirms a deletion, `confirmCallBack` sets `DEL_YES` and deletes again;
        // this early return lets that second delete go through.
        if (!StringUtil.isBlank(getPageCache().get(DEL_YES))) {
            return;
        }
        List<String> prepareRows = new ArrayList<>();
        for (int selectRowIndex : selectRowIndexs) {
            // Reads one row by asking for the range from `selectRowIndex` up to the next index.
            DynamicObject[] selectRow = getModel().getEntryEntity("entryentity", selectRowIndex, selectRowIndex + 1);
            String tempId = selectRow[0].getString("tempid");
            if (!StringUtils.isBlank(tempId)) {
                prepareRows.add(String.valueOf(selectRowIndex));
            }
        }
        // Only rows copied from the parent, those with a `tempid`, need confirmation; if all
        // selected rows are new, they are deleted at once.
        if (!prepareRows.isEmpty()) {
            this.showConfirmTips(SHOWCONFIRM_DEL, String.join(",", prepareRows), "");
            // Cancels this delete; the rows are removed later in `confirmCallBack` if the user
            // answers Yes.
            e.setCancel(true);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Clears the flag so the next delete asks again.
        this.getPageCache().put(DEL_YES, null);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Checks only the "submit" operation, and only until the user has confirmed edits once,
        // because `EDIT_YES` then stays in the cache.
        if (args.getSource() instanceof Donothing
                && StringUtil.equalsIgnoreCase(((Donothing) args.getSource()).getOperateKey(), "submit")
                && StringUtil.isBlank(getPageCache().get(EDIT_YES))) {

            Integer index = (Integer) this.getView().getFormShowParameter().getCustomParam("index");
            if (index != null) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                if (entryEntity.size() > 0) {
                    // The edit cache maps each `tempid` to the names of the fields changed on that
                    // line; it is absent until the first field change.
                    String editCache = this.getPageCache().get(this.getView().getPageId() + "edit");
                    Map editDataCache = null;
                    if (StringUtils.isNotBlank(editCache)) {
                        editDataCache = SerializationUtils.fromJsonString(editCache, Map.class);
                    }
                    Set<String> rowInfo = new HashSet<>(16);
                    Set<String> reductionRow = new HashSet<>(16);
                    for (int row = 0; row < entryEntity.size(); row++) {
                        DynamicObject dynamicObject = entryEntity.get(row);
                        String tempId = dynamicObject.getString("tempid");
                        // Skips lines added in the dialog, and lines that were never edited, since
                        // there is no original to compare with.
                        if (tempId == null || editDataCache == null || !editDataCache.containsKey(tempId)) {
                            continue;
                        }
                        // Fills `rowInfo` with one message per changed line and `reductionRow`
                        // with the row indexes that a Cancel answer would restore.
                        validateIsShowConfirm(tempId, rowInfo, dynamicObject, row, editDataCache, reductionRow);
                    }
                    // Any change to a copied line blocks the submit and shows all messages; a Yes
                    // answer resumes through `confirmCallBack`, which calls `closeWindowValidate`
                    // itself.
                    if (!rowInfo.isEmpty()) {
                        showConfirmTips("showConfirm_edit", String.join(",", reductionRow), String.join("\n", rowInfo));
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs the full check-and-close only when the submit operation itself succeeded.
        if (args.getOperateKey().equals("submit") && args.getOperationResult().isSuccess()) {
            // 校验是否关闭
            closeWindowValidate();
        }
    }

    /**
     * 关闭窗口的校验
     */
    private void closeWindowValidate() {
        IDataModel parentModel = this.getView().getParentView().getModel();
        Integer index = (Integer) this.getView().getFormShowParameter().getCustomParam("index");
        // With no `index` all checks and the parent update are skipped, and only the change flag
        // and close below run.
        if (index != null) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // An empty grid skips validation, so the parent row's entries are simply cleared
            // below.
            if (entryEntity.size() > 0) {
                StringBuilder errorMessage = new StringBuilder();
                String editCache = this.getPageCache().get(this.getView().getPageId() + "edit");
                Map editDataCache = null;
                if (StringUtils.isNotBlank(editCache)) {
                    editDataCache = SerializationUtils.fromJsonString(this.getPageCache().get(this.getView().getPageId() + "edit"), Map.class);
                }
                StringBuilder errors = new StringBuilder();
                for (int row = 0; row < entryEntity.size(); row++) {
                    DynamicObject dynamicObject = entryEntity.get(row);
                    // 校验必填字段是否为空,收集错误信息上报
                    validateEntryData(dynamicObject, row, errors);
                    if (StringUtil.isNotBlank(errors.toString())) {
                        getView().showErrorNotification(errors.toString());
                        return;
                    }
                    Date effectiveDate = dynamicObject.getDate("effectivedate");
                    Date expiryDate = dynamicObject.getDate("expirydate");
                    // 有效期起的时间不能大于有效期止的时间
                    if (effectiveDate.compareTo(expiryDate) > 0) {
                        // With start and end both set, a start later than the end is rejected and
                        // the row number is shown 1-based.
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行有效期起的时间不能大于有效期止的时间", "TaxCategoryYhsDialogPlugin_1", "taxc-tctb-formplugin", new Object[0]), row + 1));
                        return;
                    }
                    // 有效期需与缴纳期限匹配
                    if (!TaxCategoryCommonUtil.checkIsDataRangeMatchPeriod(this.getView(), effectiveDate, expiryDate, dynamicObject.getString("period"), row + 1)) {
                        // The shared utility checks that the range fits the `period` value; when
                        // it returns false, this method stops without closing.
                        return;
                    }
                    // Widens the range to whole months before the later checks, e.g. a start on
                    // the 17th becomes the 1st of that month and an end on the 3rd becomes the
                    // month's last day.
                    dynamicObject.set("effectivedate", DateUtils.getFirstDateOfMonth(effectiveDate));
                    dynamicObject.set("expirydate", DateUtils.getLastDateOfMonth(expiryDate));
                    //是否核定征收
                    Boolean isVerify = dynamicObject.getBoolean("isverify");
                    // For lines with verified collection, a `hdrate` of exactly zero is rejected;
                    // no other value of `hdrate` is checked here.
                    if (isVerify) {
                        //核定比例
                        BigDecimal hdrate = dynamicObject.getBigDecimal("hdrate");
                        if (BigDecimal.ZERO.compareTo(hdrate) == 0) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%1$s行核定比例必须大于0小于或等于2，请重新录入", "TaxCategoryYhsDialogPlugin_2", "taxc-tctb-formplugin", new Object[0]), row + 1, dynamicObject.getDynamicObject("taxrate").getString("name")));
                            return;
                        }
                    }
                    // 最新税目表下按期申报的缴纳期限须为季或年
                    String tempId = dynamicObject.getString("tempid");
                    // `isLatestYhs` finds which tax item table the item belongs to; lines on the
                    // newest table face an extra rule.
                    boolean latestYhs = isLatestYhs(dynamicObject.getDynamicObject("taxrate").getLong("id"));
                    if (latestYhs) {
                        String declaretype = dynamicObject.getString("declaretype");
                        String period = dynamicObject.getString("period");
                        // On the newest table, a `declaretype` of "aqsb" accepts only `SEASON` or
                        // `YEAR`, compared case-insensitively, as the period.
                        if ("aqsb".equals(declaretype) && !SEASON.equalsIgnoreCase(period) && !YEAR.equalsIgnoreCase(period)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%1$s行税收品目%2$s的缴纳期限应为季或为年。", "TaxCategoryYhsDialogPlugin_3", "taxc-tctb-formplugin", new Object[0]), row + 1, dynamicObject.getDynamicObject("taxrate").getString("name")));
                            return;
                        }

                    }
                    // Only the end of the item's table is checked: if the table has no end date,
                    // any expiry passes.
                    ImmutablePair<Date, Date> datePeriod = getDatePeriod(dynamicObject.getDynamicObject("taxrate").getLong("id"));
                    Date enddate = datePeriod.right == null ? null : DateUtils.getDayFirst(datePeriod.right);
                    // Compares whole days. If the table ends on day 15 of a month, an expiry set
                    // to the last day of that same month fails, while one in an earlier month
                    // passes.
                    boolean betweenOfTime = enddate == null || enddate.compareTo(DateUtils.getDayFirst(expiryDate)) >= 0;
                    // 有效期范围必须在税目表生效范围内
                    if (!betweenOfTime) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%1$s行税收品目%2$s有效期范围不在税目表生效范围内，请重新选择或修改有效起止时间。", "TaxCategoryYhsDialogPlugin_4", "taxc-tctb-formplugin", new Object[0]), row + 1, dynamicObject.getDynamicObject("taxrate").getString("name")));
                        return;
                    }
                }
                // `errorMessage` is still empty at this point; only `validateIsConflict` below
                // appends to it.
                if (StringUtils.isNotBlank(errorMessage.toString())) {
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage(errorMessage.toString());
                    this.getView().showOperationResult(operationResult);
                    return;
                }
                // Runs only after every row passed the per-row checks, so each row here has
                // non-null dates and a `taxrate`.
                validateIsConflict(entryEntity, errorMessage);
                if (StringUtils.isNotBlank(errorMessage.toString())) {
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage(errorMessage.toString());
                    this.getView().showOperationResult(operationResult);
                    return;
                }

            }

            // Writes the group fields back to the chosen parent row, then replaces that row's
            // entries with this grid's lines in grid order.
            parentModel.setValue("taxtype", this.getModel().getValue("taxtype"), index.intValue());
            parentModel.setValue("enable", this.getModel().getValue("enablegroup"), index.intValue());
            // Parent entries are deleted and recreated, not merged, so parent lines removed in the
            // dialog disappear and the `tempid` values are not carried over.
            parentModel.deleteEntryData("yhsentity");
            if (entryEntity.size() > 0) {
                int[] rows = parentModel.batchCreateNewEntryRow("yhsentity", entryEntity.size());
                for (int row : rows) {
                    parentModel.setValue("taxrate", entryEntity.get(row).get("taxrate"), row);
                    parentModel.setValue("declaretype", entryEntity.get(row).get("declaretype"), row);
                    parentModel.setValue("period", entryEntity.get(row).get("period"), row);
                    parentModel.setValue("effectivedate", entryEntity.get(row).get("effectivedate"), row);
                    parentModel.setValue("expirydate", entryEntity.get(row).get("expirydate"), row);
                    parentModel.setValue("isverify", entryEntity.get(row).get("isverify"), row);
                    parentModel.setValue("hdrate", entryEntity.get(row).get("hdrate"), row);
                }
            }
        }

        // When anything in the dialog changed, "yhs" is added to the parent's comma-separated
        // `taxtypechange` list once: an empty list becomes "yhs", and "a" becomes "a,yhs".
        if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get("taxtypechange"))) {
            IPageCache parentPageCahce = this.getView().getParentView().getPageCache();
            String taxtypechange = parentPageCahce.get("taxtypechange");
            if (EmptyCheckUtils.isEmpty(taxtypechange)) {
                taxtypechange = "yhs";
            } else if (taxtypechange.indexOf("yhs") < 0) {
                taxtypechange = taxtypechange + ',' + "yhs";
            }
            parentPageCahce.put("taxtypechange", taxtypechange);
        }

        // Runs on every path that reaches here, including when no `index` was given.
        this.getView().close();
    }

    /**
     * Appends one message per missing required field of the row and does not stop at the first;
     * the caller shows them all.
     */
    private StringBuilder validateEntryData(DynamicObject dynamicObject, int row, StringBuilder errors) {
        if (Objects.isNull(dynamicObject.get("taxrate"))) {
            errors.append(String.format(ResManager.loadKDString("第%s行税收品目不能为空。", "TaxCategoryYhsDialogPlugin_5", "taxc-tctb-formplugin", new Object[0]), row + 1));
        }
        if (Objects.isNull(dynamicObject.get("declaretype"))) {
            errors.append(String.format(ResManager.loadKDString("第%s行申报期限类型不能为空。", "TaxCategoryYhsDialogPlugin_6", "taxc-tctb-formplugin", new Object[0]), row + 1));
        }
        if (Objects.isNull(dynamicObject.get("period"))) {
            errors.append(String.format(ResManager.loadKDString("第%s行缴纳期限不能为空。", "TaxCategoryYhsDialogPlugin_7", "taxc-tctb-formplugin", new Object[0]), row + 1));
        }
        if (Objects.isNull(dynamicObject.get("isverify"))) {
            errors.append(String.format(ResManager.loadKDString("第%s行“是否核定征收”不能为空。", "TaxCategoryYhsDialogPlugin_8", "taxc-tctb-formplugin", new Object[0]), row + 1));
        }
        if (Objects.isNull(dynamicObject.get("effectivedate"))) {
            errors.append(String.format(ResManager.loadKDString("第%s行有效期起不能为空。", "TaxCategoryYhsDialogPlugin_9", "taxc-tctb-formplugin", new Object[0]), row + 1));
        }
        if (Objects.isNull(dynamicObject.get("expirydate"))) {
            errors.append(String.format(ResManager.loadKDString("第%s行有效期止不能为空。", "TaxCategoryYhsDialogPlugin_10", "taxc-tctb-formplugin", new Object[0]), row + 1));
        }
        return errors;
    }

    /**
     * Scans every tax item table and returns the start and end of the first one whose entries
     * contain the given item id. If no table contains it, both values are null, which later
     * callers treat as no end limit.
     */
    private ImmutablePair<Date, Date> getDatePeriod(Long id) {
        DynamicObject[] tcsdTaxrates = BusinessDataServiceHelper.load("tpo_tcsd_taxrate", "id,entryentity,startdate,enddate", new QFilter[0]);
        for (DynamicObject tcsdTaxrate : tcsdTaxrates) {
            DynamicObjectCollection entryentity = tcsdTaxrate.getDynamicObjectCollection("entryentity");
            List<Long> ids = entryentity.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
            if (ids.contains(id)) {
                Date startdate = tcsdTaxrate.getDate("startdate");
                Date enddate = tcsdTaxrate.getDate("enddate");
                return ImmutablePair.of(startdate, enddate);
            }
        }
        return ImmutablePair.of(null, null);
    }


    /**
     * Returns true when the item's table is the newest. That holds when the table has no end date
     * or its item is in no table, and otherwise only if its end date equals the latest end date
     * among all tables.
     */
    private Boolean isLatestYhs(Long id) {
        Date left = getDatePeriod(id).right;
        // The item's table has no end date, so it counts as the newest.
        if (left == null) {
            return true; // 所属税目表无截止日期，视为最新
        }
        DynamicObject[] taxRates = BusinessDataServiceHelper.load("tpo_tcsd_taxrate", "id,number,name,startdate,enddate", new QFilter[0]);
        Date latestEndDate = null;
        for (DynamicObject taxRate : taxRates) {
            // Any table without an end date counts as newer than every dated table, so the loop
            // stops and the result is false for a dated owner.
            if (taxRate.getDate("enddate") == null) {
                latestEndDate = null;
                break;
            } else {
                if (null == latestEndDate || taxRate.getDate("enddate").compareTo(latestEndDate) > 0) {
                    latestEndDate = taxRate.getDate("enddate");
                }
            }
        }
        // Example: tables end in years 1 and 2 and the item's table ends in year 2, so the result
        // is true; an item on the year-1 table gets false.
        return latestEndDate != null && left.compareTo(latestEndDate) == 0;
    }

    /**
     * Compares each pair of rows once (j > i) and reports lines with the same `taxrate` id whose
     * date ranges overlap. Every message is appended to `errorMessage`, one per line.
     */
    private void validateIsConflict(DynamicObjectCollection entryEntity, StringBuilder errorMessage) {
        for (int row = 0; row < entryEntity.size(); row++) {
            DynamicObject dynamicObject = entryEntity.get(row);
            Date effectiveDate = dynamicObject.getDate("effectivedate");
            Date expiryDate = dynamicObject.getDate("expirydate");
            for (int i = row + 1; i < entryEntity.size(); i++) {
                DynamicObject targetObject = entryEntity.get(i);
                Date targetEffectiveDate = targetObject.getDate("effectivedate");
                Date targetExpiryDate = targetObject.getDate("expirydate");
                // Inclusive overlap test: the ranges touch unless one ends before the other
                // starts. Row A from month 1 to month 3 and row B from month 3 to month 5 overlap
                // in month 3.
                if (!effectiveDate.after(targetExpiryDate) && !expiryDate.before(targetEffectiveDate)) {
                    // 判断同一个税目的有效期范围是否有重叠
                    if (dynamicObject.getDynamicObject("taxrate").getLong("id") == targetObject.getDynamicObject("taxrate").getLong("id")) {
                        // The message names the later row of the pair, 1-based, with the earlier
                        // row's item name and range.
                        errorMessage.append(String.format(ResManager.loadKDString("第%1$s行%2$s在%3$s至%4$s内同时存在，请修改", "TaxCategoryYhsDialogPlugin_11", "taxc-tctb-formplugin", new Object[0]), i + 1, dynamicObject.getDynamicObject("taxrate").getString("name"), DateUtils.format(effectiveDate, "yyyy-MM-dd"), DateUtils.format(expiryDate, "yyyy-MM-dd"))).append(System.getProperty("line.separator"));
                    }
                }
            }
        }
    }

    /**
     * 数据变化事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Changing the group enable flag only marks the dialog as changed; such changes are not
        // tracked per line.
        if ("enablegroup".equals(e.getProperty().getName())) {
            this.getPageCache().put("taxtypechange", "yhs");
            return;
        }
        // Dates the user enters are moved to month boundaries at once: starts to the first day and
        // ends to the last day of their month.
        if ("effectivedate".equals(e.getProperty().getName())) {
            if (this.getModel().getValue(e.getProperty().getName()) != null) {
                Date effectiveDate = (Date) this.getModel().getValue(e.getProperty().getName());
                this.getModel().setValue(e.getProperty().getName(), DateUtils.getFirstDateOfMonth(effectiveDate));
            }
        }
        if ("expirydate".equals(e.getProperty().getName())) {
            if (this.getModel().getValue(e.getProperty().getName()) != null) {
                Date expiryDate = (Date) this.getModel().getValue(e.getProperty().getName());
                this.getModel().setValue(e.getProperty().getName(), DateUtils.getLastDateOfMonth(expiryDate));
            }

        }
        // Choosing an item sets the line's expiry to the last day of the month in which its tax
        // item table ends, when that table has an end date.
        if ("taxrate".equals(e.getProperty().getName())) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                ImmutablePair<Date, Date> datePeriod = getDatePeriod(newValue.getLong("id"));
                if (datePeriod.right != null) {
                    this.getModel().setValue("expirydate", DateUtils.getLastDateOfMonth(datePeriod.right));
                }
            }
        }
        // Only the first change in the set is tracked, and its line's `tempid` decides whether
        // tracking applies.
        ChangeData[] changeDatas = e.getChangeSet();
        ChangeData changeData = changeDatas[0];
        String tempId = changeData.getDataEntity().getString("tempid");
        // Creates an empty edit map the first time any field changes, so the read below always
        // finds JSON.
        if (this.getPageCache().get(this.getView().getPageId() + "edit") == null) {
            this.getPageCache().put(this.getView().getPageId() + "edit", SerializationUtils.toJsonString(new HashMap<>()));
        }
        Map editDataMap = SerializationUtils.fromJsonString(this.getPageCache().get(this.getView().getPageId() + "edit"), Map.class);
        // Lines added in the dialog have no `tempid` and are not tracked.
        if (StringUtils.isNotBlank(tempId)) {
            // Each copied line gets a list of its edited field names, created on its first change.
            if (!editDataMap.containsKey(tempId)) {
                editDataMap.put(tempId, new ArrayList<String>());
            }
            List<String> editProperties = (List<String>) editDataMap.get(tempId);
            // The first change to a field only records it; later changes compare the new value
            // with the cached original.
            if (!editProperties.contains(e.getProperty().getName())) {
                editProperties.add(e.getProperty().getName());
            } else {
                // Each field is turned into a comparable string: `taxrate` by id, both dates as
                // "yyyy-MM-dd", and any other field by `String.valueOf`.
                Map<String, Object> dataCache = JSONObject.parseObject(this.getPageCache().get(this.getView().getPageId() + "old"), Map.class);
                JSONObject dynamicObject = (JSONObject) dataCache.get(tempId);
                String oldValue;
                String newValue;
                if ("taxrate".equals(e.getProperty().getName())) {
                    oldValue = String.valueOf(dynamicObject.getJSONObject(e.getProperty().getName()).get("id"));
                    newValue = changeData.getNewValue() != null ? String.valueOf(((DynamicObject) changeData.getNewValue()).getString("id")) : null;
                } else if ("effectivedate".equals(e.getProperty().getName())) {
                    oldValue = DateUtils.format(dynamicObject.getDate(e.getProperty().getName()), "yyyy-MM-dd");
                    newValue = DateUtils.format((Date) changeData.getNewValue(), "yyyy-MM-dd");
                } else if ("expirydate".equals(e.getProperty().getName())) {
                    oldValue = DateUtils.format(dynamicObject.getDate(e.getProperty().getName()), "yyyy-MM-dd");
                    newValue = DateUtils.format((Date) changeData.getNewValue(), "yyyy-MM-dd");
                } else {
                    oldValue = String.valueOf(dynamicObject.get(e.getProperty().getName()));
                    newValue = String.valueOf(changeData.getNewValue());
                }
                // A field set back to its original value is dropped from the edit list, so
                // `beforeDoOperation` no longer looks at it.
                if (StringUtils.equals(oldValue, newValue)) {
                    Iterator<String> iterator = editProperties.iterator();
                    while (iterator.hasNext()) {
                        String fieldName = iterator.next();
                        if (fieldName.equals(e.getProperty().getName())) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
            // The edit map is written back after every tracked change, so it is always current
            // when submit runs.
            this.getPageCache().put(this.getView().getPageId() + "edit", SerializationUtils.toJsonString(editDataMap));
        }

        // Any change to a grid line marks the dialog as changed for `closeWindowValidate`.
        String name = e.getChangeSet()[0].getDataEntity().getDataEntityType().getName();
        if ("entryentity".equalsIgnoreCase(name)) {
            this.getPageCache().put("taxtypechange", "yhs");
        }
    }

    /**
     * 校验分录行相对旧值是否存在修改，存在则收集提示信息和需还原的行
     *
     * @param tempId        分录行临时标识
     * @param rowMessage    提示信息
     * @param dynamicObject 当前分录行
     * @param row           分录行号
     * @param editDataCache 各行已修改字段缓存
     * @param reductionRow  需还原的行
     */
    private void validateIsShowConfirm(String tempId, Set<String> rowMessage, DynamicObject dynamicObject, int row, Map<String, List<String>> editDataCache,Set<String> reductionRow) {
        // For date fields, `statDate` and `endDate` hold the range as edited. They stay null
        // unless a date field is in the edit list, which turns off the range check at the end.
        Date statDate = null;
        Date endDate = null;
        // 旧数据有效期起
        Date oldStartDate = null;
        // 旧数据有效期止
        Date oldEndDate = null;
        // Reloads the original lines and item names from the page cache for each call; both were
        // written in `afterCreateNewData`.
        List<String> fields = Arrays.asList(NOT_TIME_FIELDS);
        Map<String, Object> dataCache = JSONObject.parseObject(this.getPageCache().get(this.getView().getPageId() + "old"), Map.class);
        Map<String, String> dataCacheName = JSONObject.parseObject(this.getPageCache().get(this.getView().getPageId() + "oldTaxrate"), Map.class);
        String taxrateName = dataCacheName.get(tempId);
        // Goes through every field recorded as edited for this line, in the order they were first
        // changed.
        for (String editField : editDataCache.get(tempId)) {
            JSONObject jsonObject = (JSONObject) dataCache.get(tempId);
            // 判断有效期范围外字段
            if (!fields.contains(editField)) {
                oldStartDate = jsonObject.getDate("effectivedate");
                oldEndDate = jsonObject.getDate("expirydate");
                // 判断当前修改字段
                statDate = jsonObject.getDate("effectivedate");
                endDate = jsonObject.getDate("expirydate");
                Date editDate = dynamicObject.getDate(editField);
                if (editDate != null) {
                    // 按月控制修改时间跨度
                    if ("effectivedate".equals(editField)) {
                        statDate = DateUtils.getFirstDateOfMonth(editDate);
                        endDate = dynamicObject.getDate("expirydate") == null || endDate.compareTo(dynamicObject.getDate("expirydate")) == 0 ? endDate : dynamicObject.getDate("expirydate");
                    } else if ("expirydate".equals(editField)) {
                        // The same logic with roles swapped: the edited end goes to its month's
                        // last day and the start comes from the grid when it differs from the
                        // original.
                        statDate = dynamicObject.getDate("effectivedate") == null || statDate.compareTo(dynamicObject.getDate("effectivedate")) == 0 ? statDate : dynamicObject.getDate("effectivedate");
                        endDate = DateUtils.getLastDateOfMonth(editDate);
                    }
                }
            } else {
                // 判断字段修改
                String oldValue = jsonObject.getString(editField);
                String newValue = dynamicObject.getString(editField);
                // 非时间字段是否修改
                if (!StringUtil.equalsIgnoreCase(oldValue, newValue)) {
                    rowMessage.add(String.format(ResManager.loadKDString("第%1$s行%2$s存在修改", "TaxCategoryYhsDialogPlugin_12", "taxc-tctb-formplugin", new Object[0]), (row + 1) + "", taxrateName));
                    reductionRow.add(String.valueOf(row));
                }
            }
        }
        // Flags the row only when the edited range is narrower than the original. With an original
        // range from month 3 to month 6, a start moved to month 4 is flagged, while a start moved
        // to month 2 is not.
        if (statDate != null && null != oldStartDate && null != oldEndDate && (statDate.compareTo(oldStartDate) > 0 || oldEndDate.compareTo(endDate) > 0)) {
            rowMessage.add(String.format(ResManager.loadKDString("第%1$s行%2$s存在修改", "TaxCategoryYhsDialogPlugin_12", "taxc-tctb-formplugin", new Object[0]), (row + 1) + "", taxrateName));
            reductionRow.add(String.valueOf(row));
        }
    }

    /**
     * 显示确认提示框
     *
     * @param callBackId   提示框的标识
     * @param customValue  提示对象的自定义值
     * @param message2     提示框的详细信息
     */
    private void showConfirmTips(String callBackId, String customValue, String message2) {
        // The listener routes the user's answer to `confirmCallBack` with the same callback id.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, (AbstractFormPlugin) this);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TaxCategoryYhsDialogPlugin_13", "taxc-tctb-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TaxCategoryYhsDialogPlugin_14", "taxc-tctb-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = "";
        // The main message depends on the callback id; `message2` carries the per-row details for
        // edits and is empty for deletes.
        if (StringUtils.equalsIgnoreCase(callBackId, SHOWCONFIRM_DEL)) {
            msg = ResManager.loadKDString("按期申报的印花税会根据税种卡片中生效的税目数据进行税源采集，删除选中的税目后无法恢复，可能会影响税源采集，确认要删除该税目吗？", "TaxCategoryYhsDialogPlugin_15", "taxc-tctb-formplugin", new Object[0]);
        } else if (StringUtils.equalsIgnoreCase(callBackId, SHOWCONFIRM_EDIT)) {
            msg = ResManager.loadKDString("系统检测到下列数据存在修改，修改后可能导致无法再根据原税目数据进行税源采集，确认要修改吗？", "TaxCategoryYhsDialogPlugin_16", "taxc-tctb-formplugin", new Object[0]);
        }
        // `customValue` travels with the box and comes back as `getCustomVaule`, holding
        // comma-separated row indexes.
        this.getView().showConfirm(msg, message2, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, customValue);
    }

    /**
     * 回调
     *
     * @param messageBoxClosedEvent callBackEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id tells whether this answer belongs to a delete or an edit confirmation.
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        // On Yes, sets `DEL_YES` so `beforeDeleteRow` lets the repeated delete through, then
        // deletes the rows currently selected in the grid.
        if (StringUtils.equalsIgnoreCase(fieldKey, SHOWCONFIRM_DEL) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            getPageCache().put(DEL_YES, DEL_YES);
            EntryGrid entryGrid = this.getControl("entryentity");
            this.getModel().deleteEntryRows("entryentity", entryGrid.getSelectRows());
            this.getPageCache().put("taxtypechange", "yhs");
        } else if (StringUtils.equalsIgnoreCase(fieldKey, SHOWCONFIRM_EDIT)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // `EDIT_YES` stays set, so later submits from this page skip the edit comparison
                // in `beforeDoOperation`.
                getPageCache().put(EDIT_YES, EDIT_YES);
                closeWindowValidate();
            } else {
                // Cancel path: each row index listed in the custom value is reset from the cached
                // original line with the same `tempid`.
                Map<String, Object> dataCache = JSONObject.parseObject(this.getPageCache().get(this.getView().getPageId() + "old"), Map.class);
                String reductionRow = messageBoxClosedEvent.getCustomVaule();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                if (entryEntity.size() > 0) {
                    if (StringUtil.isNotBlank(reductionRow)) {
                        // Row indexes were taken at submit time; they still match because no rows
                        // can be added or removed while the box is open.
                        String[] rows = reductionRow.split(",");
                        Arrays.stream(rows).forEach(o -> {
                                    int row = Integer.parseInt(o);
                                    DynamicObject dynamicObject = entryEntity.get(row);
                                    String tempId = dynamicObject.getString("tempid");
                                    JSONObject jsonObject = (JSONObject) dataCache.get(tempId);
                                    // `taxrate` is restored by its id, while the other fields get
                                    // the cached values as stored; setting them fires
                                    // `propertyChanged`, which removes the fields from the edit
                                    // list once they match the originals.
                                    this.getModel().setValue("taxrate", jsonObject.getJSONObject("taxrate").getString("id"), row);
                                    this.getModel().setValue("declaretype", jsonObject.get("declaretype"), row);
                                    this.getModel().setValue("period", jsonObject.get("period"), row);
                                    this.getModel().setValue("effectivedate", jsonObject.get("effectivedate"), row);
                                    this.getModel().setValue("expirydate", jsonObject.get("expirydate"), row);
                                    this.getModel().setValue("isverify", jsonObject.get("isverify"), row);
                                    this.getModel().setValue("hdrate", jsonObject.get("hdrate"), row);
                                }
                        );
                    }


                }
            }
        }
    }
}
