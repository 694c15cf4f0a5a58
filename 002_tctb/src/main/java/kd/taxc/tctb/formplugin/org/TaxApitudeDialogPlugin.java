/*
 * Lets a user edit one qualification row of the parent form's "apitudeentryentity" entry. When
 * opened with a custom "index" parameter, the dialog copies that parent row into its own model and
 * writes the values back on confirm. Without "index" it returns a map of values that the parent
 * handles. Changing apitudetype or companytype clears dependent fields, switches panel visibility
 * by type code and fills profittype, and the companytype lookup is limited to children of the
 * parent number mapped from apitudetype. On OK, checkFields runs required-field, date and per-type
 * checks, then scans the other parent rows for overlapping periods and counts the rows marked
 * yxsy.
 */
package kd.taxc.tctb.formplugin.org;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.util.DateUtils;

/**
 * 资质信息弹窗<br>
 * 同一企业类型的有效期不可重叠；优先适用的优惠政策最多只能有1个，
 * 唯一例外是1条新片区政策与1条特殊含义的优惠政策类型同时优先适用。
 */
public class TaxApitudeDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * 资质类型对应的企业类型上级编码
     */
    private static final String SOFTWARE = "RJJCDLQY";
    private static final String SERVICE = "JSXJXFWQY";
    private static final String AREA = "SSYHQYLX";
    private static final String TEC = "GXJSQYLX";
    private static final String OTHER = "QTZZQYLX";
    /**
     * Key of the confirm button; click acts only on this key.
     */
    private static final String OK = "btnok";
    /**
     * Holds the certificate fields; setVisibleByCompanyType shows it only when apitudetype is "4".
     */
    private static final String CERTIFICATE_PANEL = "flexpanelap7";
    private static final String YXSY_PANEL = "flexpanelap6";
    /**
     * These are combined keys (parentnumber followed by number), compared with the key that
     * checkFields builds; only WEST_COMPANY_NUMBER gets its own yxsy bucket.
     */
    private static final String WEST_COMPANY_NUMBER = "SSYHQYLXFTA001";
    private static final String XINJIANG_COMPANY_NUMBER = "SSYHQYLXFTA002";
    private static final String ANIMATION_COMPANY_NUMBER = "QTZZQYLXETC001";
    /**
     * Maps apitudetype values "1" to "5" to the parentnumber used to filter the companytype
     * lookup; get returns null for any other value.
     */
    private static final Map<String, String> APITUDE2COMPANY_TYPE = new HashMap<String, String>() {{
        put("1", SOFTWARE);
        put("2", SERVICE);
        put("3", AREA);
        put("4", TEC);
        put("5", OTHER);
    }};
    //特殊含义的优惠政策类型
    private final static Set<String> SPECIAL_COMPANY_TYPE = new HashSet<String>() {{
        // Entries use the same combined parentnumber+number form as checkFields, and a yxsy row
        // whose key is listed here is counted in the special bucket.
        add("RJJCDLQY110");
        add("RJJCDLQY120");
        add("RJJCDLQY130");
        add("RJJCDLQY140");
        add("RJJCDLQY150");
        add("RJJCDLQY210");
        add("RJJCDLQY311");
        add("RJJCDLQY321");
        add("RJJCDLQY400");
        add("RJJCDLQY500");
        add("RJJCDLQY600");
        add("QTZZQYLXETC001");
        add("SSYHQYLXFTA002");
    }};

    @Override
    public void afterCreateNewData(EventObject e) {
        // "index" is the parent entry row being edited; null means the dialog is adding a new row.
        Integer index = (Integer) this.getView().getFormShowParameter().getCustomParam("index");

        if (index != null) {
            // Values come from the parent view's model, so the dialog must be opened from a form
            // that has this entry.
            IDataModel model = this.getView().getParentView().getModel();
            // Values are copied before visibility is set because setVisibleByCompanyType reads
            // apitudetype from this dialog's model.
            updateValues(model, index);
            // 分录中带的值如果不为空，要配置不同控件显示
            DynamicObject companytype = (DynamicObject)model.getValue("companytype", index);
            if(null != companytype) {
                setVisibleByCompanyType(companytype.getString("number"));
            }

        } else {
            // For a new row, the certificate panel, profit year, profittype and yxsy panel stay
            // hidden until a type is chosen.
            this.getView().setVisible(Boolean.FALSE, new String[]{CERTIFICATE_PANEL, "profitmyear", "profittype", YXSY_PANEL});
        }

    }

    /**
     * Copies one parent row into this model; setParentModelValues writes the same fields back in
     * the same way.
     */
    private void updateValues(IDataModel parentModel, Integer index) {
        this.getModel().setValue("apitudetype", parentModel.getValue("apitudetype", index));
        this.getModel().setValue("companytype", parentModel.getValue("companytype", index));
        this.getModel().setValue("apitudestartdate", parentModel.getValue("apitudestartdate", index));
        this.getModel().setValue("apitudeenddate", parentModel.getValue("apitudeenddate", index));
        // The parent keeps profitmyear as a year string, which is parsed with the pattern "yyyy"
        // into the dialog's date field; a blank value leaves the field unset.
        String profitmyear = (String) parentModel.getValue("profitmyear", index);
        if(StringUtils.isNotBlank(profitmyear)){
            this.getModel().setValue("profitmyear", DateUtils.stringToDate(profitmyear, "yyyy"));
        }
        this.getModel().setValue("yxsy", parentModel.getValue("yxsy",index));
        this.getModel().setValue("profittype", parentModel.getValue("profittype", index));
        this.getModel().setValue("issuedate", parentModel.getValue("issuedate", index));
        this.getModel().setValue("certificateno", parentModel.getValue("certificateno", index));
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{OK});
        // The plugin registers itself, so its own beforeF7Select runs whenever the companytype
        // lookup opens.
        BasedataEdit tablefield = this.getControl("companytype");
        tablefield.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the companytype lookup is filtered; other F7 fields open unchanged.
        if(evt.getProperty().getName().equals("companytype")) {
            // APITUDE2COMPANY_TYPE 选择对应 基础资料企业类型
            IDataModel model =this.getModel();
            String apitudeType = (String) model.getValue("apitudetype");
            // For example, apitudetype "4" maps to TEC, so the list shows only company types whose
            // parentnumber equals that code.
            String companyType = APITUDE2COMPANY_TYPE.get(apitudeType);
            QFilter filter = new QFilter("parentnumber", "=", companyType);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(filter);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (OK.equals(key)) {
            String apitudetype = (String) this.getModel().getValue("apitudetype");
            DynamicObject companyTypeDyo = (DynamicObject) this.getModel().getValue("companytype");
            // Validation stops at the first message and keeps the dialog open, so nothing reaches
            // the parent until every check passes.
            String error = checkFields(apitudetype, companyTypeDyo);
            if (null != error) {
                this.getView().showErrorNotification(error);
                return;
            }

            IDataModel parentModel = this.getView().getParentView().getModel();
            Integer index = (Integer) this.getView().getFormShowParameter().getCustomParam("index");
            // When editing, the dialog writes straight into the parent row; when adding, it hands
            // a map to the parent and lets the parent insert it.
            if (index != null) {
                setParentModelValues(parentModel, index);
                this.getView().close();
            } else {
                this.getView().returnDataToParent(getReturnData());
                this.getView().close();
            }
        }
    }

    /**
     * Uses the same keys as setParentModelValues and turns profitmyear back into a "yyyy" year
     * string to match how the parent stores it.
     */
    private Map<String, Object> getReturnData() {
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("apitudetype", this.getModel().getValue("apitudetype"));
        returnMap.put("companytype", this.getModel().getValue("companytype"));
        returnMap.put("apitudestartdate", this.getModel().getValue("apitudestartdate"));
        returnMap.put("apitudeenddate", this.getModel().getValue("apitudeenddate"));
        returnMap.put("yxsy", this.getModel().getValue("yxsy"));
        returnMap.put("profitmyear", DateUtils.format((Date) this.getModel().getValue("profitmyear"),"yyyy"));
        returnMap.put("profittype", this.getModel().getValue("profittype"));
        returnMap.put("issuedate", this.getModel().getValue("issuedate"));
        returnMap.put("certificateno", this.getModel().getValue("certificateno"));
        return returnMap;
    }

    /**
     * Writes to the row given by index, the same row updateValues read from.
     */
    private void setParentModelValues(IDataModel parentModel, Integer index) {
        parentModel.setValue("apitudetype", this.getModel().getValue("apitudetype"), index);
        parentModel.setValue("companytype", this.getModel().getValue("companytype"), index);
        parentModel.setValue("apitudestartdate", this.getModel().getValue("apitudestartdate"), index);
        parentModel.setValue("apitudeenddate", this.getModel().getValue("apitudeenddate"), index);
        parentModel.setValue("yxsy", this.getModel().getValue("yxsy"), index);
        parentModel.setValue("profitmyear", DateUtils.format((Date) this.getModel().getValue("profitmyear"),"yyyy"), index);
        parentModel.setValue("profittype", this.getModel().getValue("profittype"), index);

        parentModel.setValue("issuedate", this.getModel().getValue("issuedate"), index);
        parentModel.setValue("certificateno", this.getModel().getValue("certificateno"), index);
    }

    /**
     * 校验字段<br>
     * 根据apitudetype和companyType校验字段是否必录<br>
     * 根据主表和分录表进行数据内容校验<br>
     */
    private String checkFields(String apitudetype, DynamicObject companyTypeDyo) {
        if (apitudetype == null) {
            return ResManager.loadKDString("请选择资质类型", "TaxApitudeDialogPlugin_0",
                    "taxc-tctb-formplugin", new Object[0]);
        }
        if (companyTypeDyo == null) {
            return ResManager.loadKDString("请选择企业类型", "TaxApitudeDialogPlugin_1",
                    "taxc-tctb-formplugin", new Object[0]);
        }
        // A start date is required; the end date may stay empty, which leaves the qualification
        // open-ended.
        Date startDate = (Date) this.getModel().getValue("apitudestartdate");
        if (startDate == null) {
            return ResManager.loadKDString("请选择有效期起", "TaxApitudeDialogPlugin_2",
                    "taxc-tctb-formplugin", new Object[0]);
        }
        Date endDate = (Date) this.getModel().getValue("apitudeenddate");
        if (endDate != null && startDate != null && startDate.compareTo(endDate) > 0) {
            return ResManager.loadKDString("有效期起不能大于有效期止", "TaxApitudeDialogPlugin_3",
                    "taxc-tctb-formplugin", new Object[0]);
        }
        // With both dates set, a span that DateUtils.getDayDiff reports as fewer than 364 days is
        // rejected; 363 fails and 364 passes.
        if (endDate != null && DateUtils.getDayDiff(startDate, endDate) < 364) {
            return ResManager.loadKDString("资质有效期不得小于1年", "TaxApitudeDialogPlugin_4",
                    "taxc-tctb-formplugin", new Object[0]);
        }
        String companyType = companyTypeDyo.getString("parentnumber") + companyTypeDyo.getString("number");//例：RJJCDLQY110
        String error = null;
        // Type "1" checks the profit year and then falls through into the "3" branch, so it also
        // gets the company-type validity check below.
        switch (apitudetype) {
            case "1":
                error = checkProfitYear();
                if (null != error) {
                    return error;
                }
                // no break
            case "3":
                // SSYHQYLXFTA002 需填写开始计算优惠年度
                if(XINJIANG_COMPANY_NUMBER.equals(companyType)) {
                    // This is the same required check as type "1", run here only for the XINJIANG
                    // combined key.
                    error = checkProfitYear();
                    if (null != error) {
                        return error;
                    }
                }

                // validfrom and expired are the validity bounds stored on the selected company
                // type record.
                Date validfrom = companyTypeDyo.getDate("validfrom");
                Date expired = companyTypeDyo.getDate("expired");
                // 资质有效期须在企业类型的税收优惠有效期内
                //若"结束日期"为空，则条件应该为企业类型的有效期起在资格表里政策有效期起的后面或者相同
                if ((expired == null || endDate == null || !DateUtils.isEffectiveDate(startDate, endDate, validfrom, expired))
                        && (expired != null || startDate == null || !validfrom.before(startDate) && validfrom.getTime() != startDate.getTime())) {
                    // Reached when both halves hold. With an expiry set, the check passes only if
                    // an end date exists and DateUtils.isEffectiveDate accepts the range. With no
                    // expiry, it fails only when validfrom falls after the start date.
                    return ResManager.loadKDString("有效期起止时间不能超出税收优惠有效期", "TaxApitudeDialogPlugin_12",
                            "taxc-tctb-formplugin", new Object[0]);
                }
                break;
            // 高新技术企业
            case "4":
                // This branch re-reads companytype from the model and tests the type's own number,
                // not the combined key.
                DynamicObject company = (DynamicObject) this.getModel().getValue("companytype");
                boolean isShanghai = company != null && "HT002".equalsIgnoreCase(company.getString("number"));
                // 仅 HT002 需填写开始计算优惠年度
                if(isShanghai) {
                    error = checkProfitYear();
                    if (null != error) {
                        return error;
                    }
                }
                // 证书必填
                Object issueDate = this.getModel().getValue("issuedate");
                // Every type "4" choice needs both an issue date and a certificate number, whether
                // or not it is HT002.
                if (issueDate == null) {
                    return ResManager.loadKDString("请选择发证时间", "TaxApitudeDialogPlugin_5",
                            "taxc-tctb-formplugin", new Object[0]);
                }
                Object certificateNo = this.getModel().getValue("certificateno");
                if (certificateNo == null) {
                    return ResManager.loadKDString("请填写证书编号", "TaxApitudeDialogPlugin_6",
                            "taxc-tctb-formplugin", new Object[0]);
                }
                break;
            // 其他
            case "5":
                // The combined key is compared, so a bare "ETC001" number alone does not trigger
                // this check.
                if(ANIMATION_COMPANY_NUMBER.equals(companyType)) {//	QTZZQYLXETC001动漫企业
                    error = checkProfitYear();
                    if (null != error) {
                        return error;
                    }
                }
                break;
            // Other values, such as "2", skip the per-type checks but still go through the
            // parent-row checks below.
            default:
                break;
        }

        // 判断有效期冲突及享受优惠数量超过1
        IDataModel parentModel = this.getView().getParentView().getModel();
        // 父页面数据行数量
        int count = parentModel.getEntryRowCount("apitudeentryentity");
        // The index is used to skip the row being edited, so a row is not compared with its own
        // stored copy.
        Integer index = (Integer) this.getView().getFormShowParameter().getCustomParam("index");
        int pyxsyCount=0;//其他非特殊含义的优惠政策类型数量
        int specialPyxsyCount=0;//特殊含义的优惠政策类型数量
        int westPyxsyCount=0;//新片区政策类型数量

        // The dialog's own row is counted first; it joins the same buckets as the parent rows.
        if ((Boolean) this.getModel().getValue("yxsy")) {
            if(WEST_COMPANY_NUMBER.equals(companyType)){
                westPyxsyCount++;
            }else if(SPECIAL_COMPANY_TYPE.contains(companyType)){
                specialPyxsyCount++;
            }else{
                pyxsyCount++;
            }
        }
        // Parent rows without a companytype take part in neither the overlap check nor the yxsy
        // counts.
        for (int i = 0; i < count; i++) {
            // 排除自身, null != index表示编辑 null == index表示新增
            if (null == index || i != index) {
                if(null != parentModel.getValue("companytype", i)) {
                    String existcompanyType = ((DynamicObject) parentModel.getValue("companytype", i)).getString("number");
                    // The parentnumber of each parent row comes from a fresh load of
                    // tpo_tccit_bizdef_entry by this id, which means one query per row.
                    Long id = ((DynamicObject) parentModel.getValue("companytype", i)).getLong("id");
                    DynamicObject dyn = getDyn(id);
                    String existParentnumber = dyn.getString("parentnumber");
                    existcompanyType= existParentnumber + existcompanyType;// RJJCDLQY110
                    // The overlap check runs only between rows with the same combined key;
                    // different company types may share periods.
                    if (companyType.equals(existcompanyType)) {
                        Date exsitStart = (Date) parentModel.getValue("apitudestartdate", i);
                        Date exsitEnd = (Date) parentModel.getValue("apitudeenddate", i);

                        Date currentStart = (Date) this.getModel().getValue("apitudestartdate");
                        Date currentEnd = (Date) this.getModel().getValue("apitudeenddate");

                        // A false result from DateUtils.checkTimeRepeat is treated as a clash and
                        // rejected.
                        boolean checkTimeRepeat = DateUtils.checkTimeRepeat(exsitStart, exsitEnd, currentStart, currentEnd);
                        if (checkTimeRepeat == false) {
                            return ResManager.loadKDString("当前有效起止时间内已存在相同企业类型", "TaxApitudeDialogPlugin_7",
                                    "taxc-tctb-formplugin", new Object[0]);
                        }
                    }
                    // 统计分录中勾选优先适用的数量
                    if ((Boolean) parentModel.getValue("yxsy", i)) {
                        // Each flagged row goes into exactly one bucket: the WEST key, then the
                        // special set, then everything else.
                        if(WEST_COMPANY_NUMBER.equals(existcompanyType)){//新片区政策类型（SSYHQYLXFTA001）
                            westPyxsyCount++;
                        }else if(SPECIAL_COMPANY_TYPE.contains(existcompanyType)){
                            specialPyxsyCount++;
                        }else{
                            pyxsyCount++;
                        }
                    }
                }
            }
        }
        //1.同时存在两条及以上享受优惠是是其他非特殊含义的优惠
        //2.同时存在两条及以上享受优惠是是新片区政策
        //3.同时存在两条及以上享受优惠是是特殊含义的优惠
        //4.如果只存在1条是新片区政策，1条是特殊含义的优惠，0条是其他非特殊含义的优惠，是可以的；
        if(pyxsyCount+specialPyxsyCount+westPyxsyCount>1){
            // Counts (other, special, west) of (0,1,1) pass; (1,0,1), (0,2,0) and (0,0,2) fail;
            // any total of 0 or 1 passes.
            if(!(pyxsyCount==0&&specialPyxsyCount==1&&westPyxsyCount==1)) {
                return ResManager.loadKDString("存在其他相冲突的优先适用优惠政策", "TaxApitudeDialogPlugin_8",
                        "taxc-tctb-formplugin", new Object[0]);
            }
        }

        return null;
    }

    /**
     * This required check for profitmyear is shared by type "1", type "3" with the XINJIANG key,
     * type "4" with HT002, and type "5" with the animation key.
     */
    private String checkProfitYear() {
        Date profitmyear = (Date) this.getModel().getValue("profitmyear");
        if (profitmyear == null) {
            return ResManager.loadKDString("请选择“开始计算优惠年度”。", "TaxApitudeDialogPlugin_9",
                    "taxc-tctb-formplugin", new Object[0]);
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("apitudetype".equals(key) || "companytype".equals(key)) {
            // The company type is read before clearData runs, so the value passed to the next two
            // calls is the one held when the change fired.
            DynamicObject companyType = (DynamicObject) this.getModel().getValue("companytype");
            // 清除部分字段值
            clearData(key);
            // 根据资质类型和企业类型判断隐藏显示 享优政策查询字段
            setVisibleByCompanyType(null == companyType ? null : companyType.getString("number"));
            // 根据资质类型带出享受优惠政策
            fillProfitType((String) this.getModel().getValue("apitudetype"), companyType);
        }
    }

    /**
     * 根据企业类型带出享受优惠政策<br>
     * 高新技术企业：HT002 为两免三减半、资质期内减按15%税率，其他为资质期内减按15%税率<br>
     * 其他企业类型：取企业类型的描述<br>
     */
    private void fillProfitType(String apitudeType, DynamicObject companyType) {
        // Nothing is filled until both apitudetype and companytype are set.
        if (null == apitudeType || null == companyType) {
            return;
        }
        // For types under the TEC parent, the text is fixed by HT002 or not; every other type
        // copies its own "desc".
        if ("GXJSQYLX".equals(companyType.getString("parentnumber"))) {
            boolean isShanghai = "HT002".equalsIgnoreCase(companyType.getString("number"));
            if (!isShanghai) {
                // A non-HT002 type also clears profitmyear, because that field is hidden and not
                // required for it.
                this.getView().setVisible(Boolean.FALSE, new String[]{"profitmyear"});
                this.getModel().setValue("profitmyear", null);
                this.getModel().setValue("profittype",
                        ResManager.loadKDString("资质期内减按15%税率", "TaxApitudeDialogPlugin_10"
                            , "taxc-tctb-formplugin", new Object[0]));
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"profitmyear"});
                this.getModel().setValue("profittype",
                        ResManager.loadKDString("两免三减半、资质期内减按15%税率", "TaxApitudeDialogPlugin_11"
                                , "taxc-tctb-formplugin", new Object[0]));
            }
        } else {
            this.getModel().setValue("profittype", companyType.getString("desc"));
        }
    }

    /**
     * 清除部分字段值
     */
    private void clearData(String key) {
        // 资质类型变更清空企业类型
        if ("apitudetype".equals(key)) {
            // Only an apitudetype change clears companytype, because the lookup filter depends on
            // apitudetype.
            this.getModel().setValue("companytype", null);
        }
        // 证书编号
        this.getModel().setValue("issuedate", null);
        // Certificate, profit and yxsy values are cleared on either change, since what they mean
        // depends on the chosen type.
        this.getModel().setValue("certificateno", null);
        // 享优 字段
        this.getModel().setValue("profitmyear", null);
        this.getModel().setValue("profittype", null);
        // 优先适用
        this.getModel().setValue("yxsy", null);
    }

    /**
     * Receives the company type's own number, not the combined key; null means no company type is
     * selected.
     */
    private void setVisibleByCompanyType(String companytype) {
        String val = (String) this.getModel().getValue("apitudetype");
        // With no apitudetype, visibility is left as it is.
        if (null == val) {
            return;
        }
        switch (val) {
            // 显示开始计算优惠年度、享受优惠政策，不显示证书
            case "1":
                this.getView().setVisible(Boolean.TRUE, new String[]{"profitmyear", "profittype", YXSY_PANEL});
                this.getView().setVisible(Boolean.FALSE, new String[]{CERTIFICATE_PANEL});
                break;
            // 只显示享受优惠政策，不显示证书和开始计算优惠年度
            case "2":
                this.getView().setVisible(Boolean.TRUE, new String[]{"profittype", YXSY_PANEL});
                this.getView().setVisible(Boolean.FALSE, new String[]{CERTIFICATE_PANEL, "profitmyear"});
                break;
            // 企业类型为 SSYHQYLXFTA002/FTA002 时显示开始计算优惠年度
            case "3":
                // Either the combined constant or the bare number "FTA002" (any case) shows the
                // profit year, so both forms of caller input work.
                if (XINJIANG_COMPANY_NUMBER.equals(companytype) || "FTA002".equalsIgnoreCase(companytype)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{CERTIFICATE_PANEL});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"profitmyear", "profittype", YXSY_PANEL});
                } else {
                    // 其他企业类型：无需展示「开始计算优惠年度」字段，只显示享受优惠政策	证书编号无需展示
                    this.getView().setVisible(Boolean.FALSE, new String[]{CERTIFICATE_PANEL, "profitmyear"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"profittype", YXSY_PANEL});
                }
                break;
            // 高新技术企业	企业类型为 HT002 时显示开始计算优惠年度
            case "4":
                // Matching is case-insensitive; a null number counts as not HT002 and hides the
                // profit year.
                boolean isShanghai = "HT002".equalsIgnoreCase(companytype);
                if (!isShanghai) {
                    // 其他企业类型：无需展示开始计算优惠年度
                    this.getView().setVisible(Boolean.FALSE, new String[]{"profitmyear"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"profitmyear"});
                }
                // 都需展示证书和享受优惠
                this.getView().setVisible(Boolean.TRUE, new String[]{CERTIFICATE_PANEL, "profittype", YXSY_PANEL});
                break;
            // 其他	动漫企业显示开始计算优惠年度
            case "5":
                // As in type "3", both the combined animation key and the bare number are
                // accepted.
                if (ANIMATION_COMPANY_NUMBER.equals(companytype) || "ETC001".equals(companytype)) {
                    // 展示：企业类型 开始计算优惠年度 享受优惠政策
                    this.getView().setVisible(Boolean.FALSE, new String[]{CERTIFICATE_PANEL});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"profitmyear", "profittype", YXSY_PANEL});
                } else if ("ETC002".equals(companytype) || "ETC003".equals(companytype) || "ETC004".equals(companytype)
                        || "ETC009".equals(companytype)) {
                    // 展示：企业类型 享受优惠政策
                    this.getView().setVisible(Boolean.FALSE, new String[]{CERTIFICATE_PANEL, "profitmyear"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"profittype", YXSY_PANEL});
                } else if ("ETC005".equals(companytype) || "ETC006".equals(companytype) || "ETC007".equals(companytype)
                        || "ETC008".equals(companytype) || "ETC099".equals(companytype)) {
                    // 展示：企业类型、享受优惠政策
                    this.getView().setVisible(Boolean.FALSE, new String[]{CERTIFICATE_PANEL, "profitmyear", YXSY_PANEL});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"profittype"});
                } else {
                    // 展示：企业类型 享受优惠政策 开始计算优惠年度
                    this.getView().setVisible(Boolean.FALSE, new String[]{CERTIFICATE_PANEL, "profitmyear", YXSY_PANEL});
                    // Any other number, including null, shows the profit year but still hides the
                    // yxsy panel.
                    this.getView().setVisible(Boolean.TRUE,
                            new String[]{"profittype","profitmyear" });
                }
                break;
            // Unmapped apitudetype values leave visibility unchanged.
            default:
                break;
        }

    }

    // 根据id获取动态对象
    private DynamicObject getDyn(Long id) {
        // Loads only the parentnumber field of the record with this id; checkFields reads it
        // straight from the result.
        return BusinessDataServiceHelper.loadSingle("tpo_tccit_bizdef_entry", "parentnumber", new QFilter[]{new QFilter("id", "=", id)});
    }

}
