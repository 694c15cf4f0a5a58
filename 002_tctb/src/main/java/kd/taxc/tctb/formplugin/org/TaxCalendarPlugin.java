/*
 * Renders a monthly tax calendar form: a 6-by-7 grid of HTML cells, each showing a day number,
 * highlights and the tax filing deadlines that fall on that day, plus a panel of text labels
 * describing those deadlines. When the form is created, or when the org or date field changes,
 * setCalendar asks getTaxInfos for a map from a taxtype-method key to a deadline date. getTaxInfos
 * loads the org's tax main record and resolves its registered address to a province and city. For
 * each enabled tax category it then queries the deadline through getInfoFromCalendar. The keys of
 * labels added to the detail panel are kept in the page cache so the next render can delete them
 * first, and the org picker is narrowed to the orgs the user may access.
 */
package kd.taxc.tctb.formplugin.org;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Html;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.common.address.AddressUtils;
import kd.taxc.common.org.BaseDataUtil;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.PermissionUtils;
import kd.taxc.common.util.RegisterAddressUtil;
import kd.taxc.tctb.business.taxcmain.TaxcMainBusiness;

public class TaxCalendarPlugin extends AbstractFormPlugin {
    /**
     * The grid loops run from 1 to ROW-1 and from 1 to COL-1, so these give 6 week rows of 7 days,
     * 42 cells in all.
     */
    private static final int ROW = 7;
    private static final int COL = 8;
    /**
     * TIME_KEY and KEY_METHOD name the same date field; it both triggers a redraw and supplies the
     * year and month for the deadline queries.
     */
    private static final String TIME_KEY = "datefield";
    private static final String entity = "tctb_tax_main";
    private static final String REGISTER_ADDR = "registeraddress";
    private static final String ENTITY_CATEGORY = "categoryentryentity";
    private static final String ENABLE_FIELD = "enable";
    private static final String ENTITY_CALENDAR = "tpo_tax_calendar";
    private static final String KEY_ORG = "org";
    private static final String KEY_METHOD = "datefield";
    private static final String TAX_TYPE = "taxtype";
    private static final String PAYMENT_PERIOD = "deadline";
    private static final String COLLECT_PERIOD = "levytype";
    /**
     * Maps a category row's tax type value to the taxtype code used in the calendar query filter;
     * for example qysds gives 2.
     */
    private static Map<String,String> CATEGORY_MAP=new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put("zzs","1");
            put("qysds","2");
            put("yhs","3");
            put("fjsf","5");
        }
    };
    /**
     * Display names keyed as tax type, then '-', then method code, the same form as the keys built
     * in getTaxInfos; both fjsf keys share one resource string.
     */
    private static Map<String,String> CATEGORY_NAME_MAP=new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put("zzs-2",ResManager.loadKDString("增值税月报","TaxCalendarPlugin_0","taxc-tctb-formplugin",new Object[0]));
            put("fjsf-2",ResManager.loadKDString("附加税费","TaxCalendarPlugin_1","taxc-tctb-formplugin",new Object[0]));
            put("qysds-2",ResManager.loadKDString("企业所得税月报","TaxCalendarPlugin_2","taxc-tctb-formplugin",new Object[0]));
            put("zzs-1",ResManager.loadKDString("增值税季报","TaxCalendarPlugin_3","taxc-tctb-formplugin",new Object[0]));
            put("fjsf-1",ResManager.loadKDString("附加税费","TaxCalendarPlugin_1","taxc-tctb-formplugin",new Object[0]));
            put("qysds-1",ResManager.loadKDString("企业所得税季报","TaxCalendarPlugin_4","taxc-tctb-formplugin",new Object[0]));
            put("qysds-3",ResManager.loadKDString("企业所得税年报","TaxCalendarPlugin_5","taxc-tctb-formplugin",new Object[0]));
            put("yhs-4",ResManager.loadKDString("印花税核定申报","TaxCalendarPlugin_6","taxc-tctb-formplugin",new Object[0]));
            put("yhs-5",ResManager.loadKDString("印花税汇总申报","TaxCalendarPlugin_7","taxc-tctb-formplugin",new Object[0]));

        }
    };
    /**
     * Maps a payment-period or levy-type value from a category row to the methods code stored in
     * calendar entries; for example aysb gives 2, so an enabled zzs row with that period produces
     * the key zzs-2.
     */
    private static Map<String,String> METHOD_MAP = new HashMap<String, String>(){
        private static final long serialVersionUID = 1L;
        {
            put("ajsb","1");
            put("aysb","2");
            put("ansb","3");
            put("hdzs","4");
            put("aqhz","5");
        }
    };
    /**
     * Shown when no tax main record is found for the selected org.
     */
    private static String getMsgConfigInfo() {
        return ResManager.loadKDString(
                "当前组织没有配置相关信息，请前往“基础设置>税务组织管理>纳税主体信息”中配置相关信息。", "TaxCalendarPlugin_8", "taxc-tctb-formplugin", new Object[0]);
    }
    /**
     * Shown both when the full tax main record cannot be loaded and when the registered address
     * has no administrative division.
     */
    private static String getMsgConfigAddr() {
        return ResManager.loadKDString(
                "当前组织没有配置地址信息，请前往“基础设置>税务组织管理>纳税主体信息”中检查配置信息。", "TaxCalendarPlugin_9", "taxc-tctb-formplugin", new Object[0]);
    }

    /**
     * Shown when the registered address's country is not the localized name of China.
     */
    private static String getMsgConfigNoChina() {

        return ResManager.loadKDString("暂不支持查询海外组织的税务日历，请重新选择。", "TaxCalendarPlugin_10", "taxc-tctb-formplugin", new Object[0]);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new form starts on the default org and on today's month.
        init();
    }

    @Override
    public void registerListener(EventObject e) {
        // Hooks the org picker so its list can be narrowed before it opens.
        OrgEdit org = this.getView().getControl(KEY_ORG);
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
    }

    // 按税务组织权限过滤可选组织
    public void orgAddBeforeF7SelectListener(BeforeF7SelectEvent event) {
        // Adds an id-in filter for the permitted orgs; when getDefaultOrgIds returns null (all-org
        // permission) or an empty list, the list is left unfiltered.
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        List<Long> orgIds = getDefaultOrgIds();
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        QFilter orgIdsFilter = new QFilter("id", "in", orgIds);
        formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
    }

    public List<Long> getDefaultOrgIds() {
        // Returns the permitted org ids only when the user lacks all-org permission; a null result
        // means every org is allowed.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            return hasPermOrgResult.getHasPermOrgs();
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Redraws on a change to either the date or the org, but only once a date is set; the grid
        // is built from that date's month.
        if ((TIME_KEY.equals(e.getProperty().getName())) || KEY_ORG.equals(e.getProperty().getName())) {
            Date datefield = (Date) this.getModel().getValue(TIME_KEY);
            if (datefield != null) {
                setCalendar(datefield);
            }
        }
    }

    public void init() {
        // The org must be in the model before drawing, because getTaxInfos reads it from the model
        // rather than from a parameter.
        this.getModel().setValue(KEY_ORG, BaseDataUtil.getDefaultOrg(getView())); //拿到默认税务组织
        setCalendar(new Date());
    }

    private void setCalendar(Date date) {
        // current holds now and is only used to find today's cell; calendar walks through the 42
        // cells.
        Calendar current = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 从本月1号回退到日历首格的前一天
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        int maxday = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Steps back weekday days; each cell first adds one day, so the first cell is day 1 minus
        // weekday plus 1. Example: the 1st is a Wednesday, weekday 4, so the first cell is the
        // Sunday three days earlier; when the 1st is a Sunday, weekday 1, the first cell is the
        // 1st itself.
        calendar.add(Calendar.DAY_OF_MONTH, 0 - weekday);
        SimpleDateFormat dfdd = new SimpleDateFormat("dd");
        SimpleDateFormat dfnyr = new SimpleDateFormat("yyyy-MM-dd");
        // A null result, for any configuration problem already shown as a tip, is drawn as a
        // calendar with no deadlines.
        Map<String, String> infoMap = getTaxInfos(); //已启用税种的申报截止日期
        if (infoMap == null){
            infoMap = new HashMap<>();
        }
        List<String> detailList = new  ArrayList<String>();
        int index = 0;
        for (int i = 1; i < ROW; i++) {
            for (int j = 1; j < COL; j++) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                // Cell controls are addressed by row and column, so the form must define
                // htmlap_1_1 through htmlap_6_7.
                Html html = this.getControl("htmlap_" + i + "_" + j);
                StringBuilder sBuilders = new StringBuilder();
                //构建每一天的tip弹窗显示
                if (infoMap.size() != 0){
                    Iterator<Map.Entry<String, String>> itm = infoMap.entrySet().iterator();

                    while (itm.hasNext()) {
                        Map.Entry<String, String> entry = itm.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (value.equals(dfnyr.format(calendar.getTime()))){
                            sBuilders.append(CATEGORY_NAME_MAP.get(key));
                            sBuilders.append("&#10;");
                        }
                    }
                }
                String infoMapString = sBuilders.toString();
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("<div title=\"").append(infoMapString).append("\">").append("<div style=\"text-align:right;\">").append("<span ")
                        .append("style=\"width:28px;").append("font-size:16px;").append("height:28px;")
                        .append("color:#333333;").append("border-radius:50%;").append("display:inline-block;")
                        .append("line-height:28px;").append("text-align:center;");
                // Grey text marks cells outside the month. Day 1 sits at index weekday-1 and the
                // last day at weekday+maxday-2. Example: weekday 4 and maxday 30 put day 1 at
                // index 3 and day 30 at index 32, so indices 0 to 2 and 33 to 41 are grey.
                if (index < weekday - 1 || (index - weekday - maxday + 2 > 0)) {
                    sBuilder.append("color:#999999;");
                }

                //当前时间背景蓝色
                if (dfnyr.format(current.getTime()).equals(dfnyr.format(calendar.getTime()))) {
                    sBuilder.append("background:rgba(95,137,243,1);");
                    sBuilder.append("color:#ffffff;");
                }else {
                    //构建每一天的税务信息的背景
                    if (infoMap.size() != 0){
                        Iterator<Map.Entry<String, String>> its = infoMap.entrySet().iterator();

                        // Each matching deadline appends the same declarations again, so several
                        // deadlines on one day render the same as one.
                        while (its.hasNext()) {
                            Map.Entry<String, String> entry = its.next();
                            String value = entry.getValue();
                            if (value.equals(dfnyr.format(calendar.getTime()))){
                                sBuilder.append("background:rgba(252,133,85,1);");
                                sBuilder.append("color:#ffffff;");
                            }
                        }
                    }
                }
                // Today's cell shows the localized today label instead of its two-digit day
                // number.
                sBuilder.append("\">").append(dfnyr.format(current.getTime()).equals(dfnyr.format(calendar.getTime())) ?
                        ResManager.loadKDString("今", "TaxCalendarPlugin_11", "taxc-tctb-formplugin", new Object[0]) :
                        dfdd.format(calendar.getTime())).append("</span>").append("</div>");

//                构建每一天的税务信息
                int k = 0;
                List<String> strList = new  ArrayList<String>();
                StringBuilder firstStr = new StringBuilder();
                // Lists every deadline on this day below the number, with ids item_row_col_k,
                // where k counts the deadlines within the cell. zzs and fjsf names are also joined
                // with an enumeration comma into one detail sentence, while every other tax gets a
                // sentence of its own.
                if (infoMap.size() != 0){
                    Iterator<Map.Entry<String, String>> it = infoMap.entrySet().iterator();

                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (value.equals(dfnyr.format(calendar.getTime()))){
                            sBuilder.append("<div style=\"text-align:left\" id=\"item_").append(i).append('_').append(j).append('_').append(k).append("\">");
                            sBuilder.append("<span style=\"background:#FC8555;width:4px;height:4px;display:inline-block\"></span>");
                            sBuilder.append("<span style=\"color:rgba(51,51,51,1);margin-left:4px;\">").append(CATEGORY_NAME_MAP.get(key)).append("</span>");
                            sBuilder.append("</div>");
                            k++;
                            if (key.contains("zzs") || key.contains("fjsf")){
                                firstStr.append(CATEGORY_NAME_MAP.get(key));
                                firstStr.append('、');
                            }else{
                                strList.add(CATEGORY_NAME_MAP.get(key));
                            }
                        }
                    }
                }

                //加税务时间描述
                String start = DateUtils.getFirstDateOfMonthStr(calendar.getTime(),DateUtils.MMDD_CHINESE);
                // The detail sentence spans from the first of the cell's month to the cell's day;
                // for grey cells that is the neighbouring month.
                String end = DateUtils.format(calendar.getTime(),DateUtils.DD_CHINESE);
                if(firstStr!=null && firstStr.length()!=0){
                    // Drops the trailing separator added after the last joined name.
                    firstStr.replace(firstStr.length()-1, firstStr.length(), "");
                    detailList.add(getCalendarDetail(firstStr.toString(),start,end));
                }
                if(!strList.isEmpty()){
                    for (String str:strList) {
                        detailList.add(getCalendarDetail(str,start,end));
                    }
                }
                sBuilder.append("</div></div>");

                html.setConent(sBuilder.toString());

                // index counts the cells from 0 to 41 across the rows and drives the grey test
                // above.
                index++;
            }
        }

        ArrayList listitem = new ArrayList();
        Container flexpanelap = this.getView().getControl("detailflex");//清空panel，重新加入控件

        /*清除前端的控件*/
        String items = this.getPageCache().get("items");
        // Labels from the previous draw are removed by the keys saved under items in the page
        // cache; without this, each redraw would stack the new labels under the old ones.
        if(items!=null && !items.isEmpty()){
            String[] arr=items.split(",");
            for(int i=0;i<arr.length;i++){
                flexpanelap.deleteControls(new String[]{arr[i]});
            }
        }

        // Builds one centred label per detail sentence, in grid order, with keys title0, title1
        // and so on, and saves those keys comma-joined for the next draw; when there are no
        // sentences the cache is left as it was.
        if(!detailList.isEmpty()){
            int titleIndex = 0;
            List<String> listId = new ArrayList<>(detailList.size());
            for(String s:detailList){
                LabelAp title =  new LabelAp();
                listId.add("title" + titleIndex);
                title.setKey("title"+titleIndex);
                title.setId("title" +titleIndex);
                title.setName(new LocaleString(s));
                title.setTextAlign("center");
                title.setFontSize(12);
                title.setForeColor("#333333");
                Style style = new Style();
                Margin margin = new Margin();
                margin.setBottom("20px");
                style.setMargin(margin);
                title.setStyle(style);
                listitem.add(title.createControl());

                titleIndex++;
            }
            this.getPageCache().put("items",String.join(",",listId));

        }
        // Adds all new labels in one call; with an empty list the panel stays empty.
        flexpanelap.addControls(listitem);

    }

    /*税务日历的描述信息*/
    private String getCalendarDetail(String taxDetail,String start,String end){
        // Fills the localized sentence template with start, end and the tax name, in that argument
        // order.
        StringBuilder detailStr = new StringBuilder();
        detailStr.append(String.format(ResManager.loadKDString("%1$s-%2$s申报%3$s。", "TaxCalendarPlugin_12", "taxc-tctb-formplugin", new Object[0]),start,end,taxDetail));
        return detailStr.toString();
    }


    /**
     * Builds the deadline map for the selected org. It returns null after showing a tip when the
     * org, its tax main record, its address or its country do not qualify, or when fjsf has no zzs
     * row to take a period from.
     */
    private Map<String,String> getTaxInfos() {
        IFormView view = this.getView();
        Object orgid = this.getModel().getValue(KEY_ORG);
        if (orgid == null) {
            return null;
        }
        Long org = ((DynamicObject) orgid).getLong("id");
        // Deadlines are looked up for the year and month of the form's date field, not for the
        // date given to setCalendar.
        Date taxmethod = (Date) this.getModel().getValue(KEY_METHOD) ; //模型的方法日期

       QFilter orgidFilter = new QFilter("orgid", "=", org);
        DynamicObject dynamic = null;
        try {
            // A KDBizException from the lookup is shown as a tip and ends the method instead of
            // propagating.
            dynamic = TaxcMainBusiness.loadTaxcMainByOrgId(org, TaxationsysMappingEnum.CHN.getId());
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return null;
        }
        if (dynamic == null) {
            this.getView().showTipNotification(getMsgConfigInfo());
            return null;
        }

// 通过主表的id加载纳税主体信息
        DynamicObject dobj = BusinessDataServiceHelper.loadSingle(dynamic.getLong("id"), entity);
        if (dobj == null) {
            view.showTipNotification(getMsgConfigAddr());
            return null;
        }

        //注册地址对应的行政区划
        DynamicObject datedobj = AddressUtils.getAdmindivision(dynamic.getLong("registeraddress"));
        if (datedobj == null) {
            view.showTipNotification(getMsgConfigAddr());
            return null;
        }
        //判定是否为中国
        if (!StringUtils.equalsIgnoreCase(datedobj.getString("country.name"),
                ResManager.loadKDString("中国", "TaxCalendarPlugin_13", "taxc-tctb-formplugin", new Object[0]))) {
            view.showTipNotification(getMsgConfigNoChina());
            return null;
        }

        // Resolves the province and city ids by climbing parents according to the division level.
        // Level 1 is the province, with city -1. Level 2 is the city, whose parent is the
        // province. Level 3 climbs one step to the city and one more to the province. Above 3 it
        // climbs exactly three steps. Any other level leaves province 0 and city -1.
        long level = datedobj.getLong("basedatafield.level");///看注册地址的等级是哪一级

        long provinceid = 0;
        long cityid = -1;
        if (level == 1) {
            provinceid = datedobj.getLong("id");
        } else if (level == 2) {
            cityid = datedobj.getLong("id");
            provinceid = datedobj.getLong("parent");
        } else if (level == 3) {
            cityid = datedobj.getLong("parent");
            DynamicObject city = AddressUtils.getAdmindivision(cityid);
            provinceid = city.getLong("parent");
        } else if (level > 3) {
            long streetid = 0;
            streetid = datedobj.getLong("parent");
            DynamicObject area = AddressUtils.getAdmindivision(streetid);
            cityid = area.getLong("parent");
            DynamicObject city = AddressUtils.getAdmindivision(cityid);
            provinceid = city.getLong("parent");
        }

        QFilter provinceFilter = new QFilter("entryentity.provinces", "=", provinceid);//省份
        QFilter cityFilter = new QFilter("entryentity.city", "=", cityid);//城市
        // The comparator returns -1 only when the new key contains zzs and the existing one
        // contains fjsf, and 1 otherwise, never 0. New keys therefore go after existing ones,
        // keeping insertion order, except that a zzs key goes ahead of an fjsf key it is compared
        // with.
        Map<String, String> targetMap = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1.contains("zzs") && o2.contains("fjsf")) {
                    return -1;
                } else if (o1.contains("zzs") && o2.contains("fjsf")) {
                    return 0;
                }
                return 1;
            }
        });
        DynamicObjectCollection cateColl = dobj.getDynamicObjectCollection(ENTITY_CATEGORY);
        //   获取当前主体信息已启用支持的税种信息
        if (cateColl != null && !cateColl.isEmpty()) {
            for (DynamicObject d : cateColl) {
                // Only rows whose enable value is 1 are queried; the others add nothing.
                if ("1".equals(d.getString(ENABLE_FIELD))) {//判断是否stop，如果是停用状态，则不需要过滤筛选
                    QFilter taxtypeFilter = new QFilter("entryentity.taxtype", "=", CATEGORY_MAP.get(d.getString(TAX_TYPE)));
                    QFilter methodsFilter = null;
                    if("zzs".equals(d.getString(TAX_TYPE)) || "qysds".equals(d.getString(TAX_TYPE))||"fjsf".equals(d.getString(TAX_TYPE))) { //增值税+企业所得税+附加税费

                        // fjsf takes the payment period of the first zzs row found, whether or not
                        // that row is enabled, and abandons the whole map with a tip when no zzs
                        // row exists.
                        if("fjsf".equals(d.getString(TAX_TYPE))){
                            boolean flag = false;
                            for (DynamicObject dd : cateColl) {//取到增值税的缴纳期限
                                if("zzs".equals(dd.getString(TAX_TYPE))){
                                    methodsFilter= new QFilter("entryentity.methods", "=", METHOD_MAP.get(dd.getString(PAYMENT_PERIOD)));
                                    flag =true;
                                    break;
                                }
                            }
                            if(!flag){
                                this.getView().showTipNotification(ResManager.loadKDString("在附加税费处于开启的状态下,请保持增值税也处于开启状态","TaxCalendarPlugin_14","taxc-tctb-formplugin",new Object[0]));
                                return null;
                            }
                        }else{
                            methodsFilter = new QFilter("entryentity.methods", "=", METHOD_MAP.get(d.getString(PAYMENT_PERIOD)));
                        }
                        // A qysds row whose method code is not 3 also gets the method-3 deadline
                        // under the fixed key qysds-3. Example: period ajsb gives code 1, so both
                        // qysds-1 and qysds-3 may be filled.
                        if("qysds".equals(d.getString(TAX_TYPE)) && !"3".equals(METHOD_MAP.get(d.getString(PAYMENT_PERIOD)))){
                            QFilter qq = new QFilter("entryentity.methods", "=", "3");
                            Date methodDates = getInfoFromCalendar(provinceFilter, cityFilter, taxtypeFilter, qq, taxmethod);
                            if(methodDates!=null) {
                                targetMap.put("qysds-3", DateUtils.format(methodDates));
                            }
                        }
                    } else if("yhs".equals(d.getString(TAX_TYPE))){
                        // yhs takes its method from the levy-type field instead of the payment
                        // period.
                        methodsFilter = new QFilter("entryentity.methods", "=", METHOD_MAP.get(d.getString(COLLECT_PERIOD)));
                    } else if("fcscztdsys".equals(d.getString(TAX_TYPE)) || "xfs".equals(d.getString(TAX_TYPE))){

                    } else if("hjbhs".equals(d.getString(TAX_TYPE))){

                    }
                    // For the remaining tax types methodsFilter stays null; the query still runs,
                    // but its result is dropped by the null check below.
                    Date methodDate = getInfoFromCalendar(provinceFilter, cityFilter, taxtypeFilter, methodsFilter, taxmethod);
                        //查询
                    if(methodDate!=null && methodsFilter!=null) {
                        // The key is the tax type plus the filter's method code; for example, zzs
                        // with period ajsb gives zzs-1, which matches a CATEGORY_NAME_MAP key.
                        targetMap.put(d.getString(TAX_TYPE)+"-"+methodsFilter.getValue(), DateUtils.format(methodDate));
                    }
                }
            }
        }
        return targetMap;
    }

    /**
     * 查询税务日历中的申报截止日期
     */
    private Date getInfoFromCalendar(QFilter provinceFilter, QFilter cityFilter,
                                     QFilter taxtypeFilter,
                                     QFilter methodsFilter,
                                     Date taxmethod) {
        // The query covers the year and month of taxmethod; the month is passed to the query
        // helper separately from the year filter.
        int year = DateUtils.getYearOfDate(taxmethod);
        int month = DateUtils.getMonthOfDate(taxmethod);

        QFilter yearFilter = new QFilter("year", "=", String.valueOf(year));
        // Falls back in three steps: province and city, then province alone, then a by-name query
        // that uses the raw province and city ids taken back out of the filters.
        DynamicObjectCollection dynamicObjects = RegisterAddressUtil.queryCalender(provinceFilter, cityFilter, taxtypeFilter, methodsFilter, yearFilter, month);
        //如果城市信息为空则按照省查询
        if(EmptyCheckUtils.isEmpty(dynamicObjects)) {
            dynamicObjects = RegisterAddressUtil.queryCalender(provinceFilter, null, taxtypeFilter, methodsFilter, yearFilter, month);
        }
        //仍未查到则按名称查询
        if(EmptyCheckUtils.isEmpty(dynamicObjects)) {
            dynamicObjects = RegisterAddressUtil.queryCalendarByName((Long)provinceFilter.getValue(), (Long)cityFilter.getValue(), taxtypeFilter, methodsFilter, yearFilter, month);
        }
        // Hands the matched rows, which may be empty, to the helper together with the year; the
        // callers drop a null date.
        return RegisterAddressUtil.getCalendarDate(year,dynamicObjects);
    }

}
