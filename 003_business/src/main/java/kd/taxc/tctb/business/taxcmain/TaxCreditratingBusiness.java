/*
 * Compares incoming credit-rating rows against the credit-rating entries stored on each
 * organization's tax main under the China-mainland taxation system. Each row is one map holding an
 * org id, year, level, score and remark. Both public entry points load the tax mains for all
 * listed org ids in one call, key them by org id, and hand off to private overloads. cover runs
 * compare first and then acts on the result code compare wrote into each row: it updates or
 * appends entries and saves the changed tax mains in one batch. The input maps are filled in place
 * with result codes and messages, and the same list is returned.
 */
package kd.taxc.tctb.business.taxcmain;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.StringUtil;

public class TaxCreditratingBusiness {
    /**
     * 信用评级年份
     */
    private static final String KEY_YEAR = "year";
    /**
     * 信用级别
     */
    private static final String KEY_LEVEL = "creditlevel";
    /**
     * 评价分数
     */
    private static final String KEY_SCORE = "ratingscore";
    /**
     * 备注
     */
    private static final String KEY_REMARK = "remark";

    /**
     * 比对结果
     */
    private static final String KEY_COMPARERESULT = "compareresult";
    /**
     * 比对结果-异常码
     */
    private static final String KEY_COMPARERESULT_ERROCODE = "compareresult_errocode";

    /**
     * 比对结果描述
     */
    private static final String KEY_COMPAREMSG = "comparemsg";
    /**
     * 覆盖结果
     */
    private static final String KEY_COVERRESULT = "coverresult";
    /**
     * 覆盖结果描述
     */
    private static final String KEY_COVERMSG = "covermsg";

    /**
     * 信用评级差异比对
     * @param list 组织+信用评级信息；其中组织id为必传、年份必须预置年份、评价级别、评级分数必传，备注选填
     * @return 补充了比对结果的信息
     */
    public static List<Map<String, Object>> compare(List<Map<String,Object>> list){
        // Each row must hold "orgid" as a Long, since the cast throws ClassCastException for any
        // other type, such as an Integer.
        List<Long> orgIds = list.stream().map(item -> (Long) item.get("orgid")).collect(Collectors.toList());
        DynamicObject[] dyns = TaxcMainBusiness.loadTaxcMainByOrgIds(orgIds, TaxationsysMappingEnum.CHN.getId());
        // Collectors.toMap throws IllegalStateException if two loaded tax mains carry the same org
        // id. Orgs that have no tax main are simply missing from the map, and compare marks those
        // rows as errors one by one.
        Map<Long, DynamicObject> orgTaxmainDynMap = Arrays.stream(dyns).collect(Collectors.toMap(dyn -> dyn.getLong("taxorg.org.id"), dyn -> dyn));
        return compare(list,orgTaxmainDynMap);

    }

    /**
     * Gives each row exactly one outcome, in this order: no tax main gives erro with error code
     * 1001; an empty level or score gives erro with error code 2001; otherwise the first entry
     * whose year matches decides between nodiff and diff; with no matching entry the row gets
     * notexist. Example: a row with 2022/"A"/"95" against a stored entry 2022/"A"/"90" gives diff.
     * The remark is read but takes no part in the comparison.
     */
    private static List<Map<String, Object>> compare(List<Map<String, Object>> list, Map<Long, DynamicObject> orgTaxmainDynMap) {
        for (Map<String, Object> map : list) {
            // Absent keys fall back to defaults: org id 0, year 0, and empty strings for the text
            // fields. Year must be an Integer, and level and score must be Strings, or the casts
            // throw.
            Long orgId = (Long) map.getOrDefault("orgid",0L);
            int year =(Integer) map.getOrDefault("year",0);
            String level =(String) map.getOrDefault("creditlevel","");
            String score = (String) map.getOrDefault("ratingscore","");
            String remark = (String) map.getOrDefault("remark","");
            DynamicObject dyn = orgTaxmainDynMap.get(orgId);
            if(dyn == null){
                map.put(KEY_COMPARERESULT,CompareResult.ERRO.getCode());
                map.put(KEY_COMPARERESULT_ERROCODE,CompareResultErroCode.TAXMAIN_NOTEXIST.getCode());
                String info = String.format(ResManager.loadKDString("%s 无对应中国大陆税制纳税主体信息。","TaxCreditratingBusiness_0","taxc-tctb-business"),getOrgName(orgId));
                map.put(KEY_COMPAREMSG,info);
                continue;
            }
            // This check runs only after the tax main lookup, so a row with no tax main always
            // reports 1001, even when its level or score is also empty.
            if(StringUtil.isEmpty(level)|| StringUtil.isEmpty(score)){
                map.put(KEY_COMPARERESULT,CompareResult.ERRO.getCode());
                map.put(KEY_COMPARERESULT_ERROCODE,CompareResultErroCode.SOURCEDATA_ERRO.getCode());
                String info = String.format(ResManager.loadKDString("%s 信用级别或评价分数无数据，比对失败。","TaxCreditratingBusiness_8","taxc-tctb-business"),getOrgName(orgId));
                map.put(KEY_COMPAREMSG,info);
                continue;
            }
            DynamicObjectCollection creditDyns = dyn.getDynamicObjectCollection("taxcreditrating");
            boolean exist = false;
            // Because of the break below, only the first entry with the matching year is compared.
            // Later entries for the same year are ignored here.
            for (DynamicObject creditDyn : creditDyns) {
                int creditYear = getYear(creditDyn);
                String creditLevel = creditDyn.getString("creditlevel");
                String creditSocre = creditDyn.getString("ratingscore");
                String creditRemark = creditDyn.getString("remark");
                if(year != creditYear){
                    continue;
                }
                //比对级别和分数
                if(level.equals(creditLevel) && score.equals(creditSocre)){
                    map.put(KEY_COMPARERESULT,CompareResult.NODIFF.getCode());
                    map.put(KEY_COMPAREMSG,ResManager.loadKDString("无差异","TaxCreditratingBusiness_2","taxc-tctb-business"));
                }else{
                    map.put(KEY_COMPARERESULT,CompareResult.DIFF.getCode());
                    map.put(KEY_COMPAREMSG,ResManager.loadKDString("有差异","TaxCreditratingBusiness_1","taxc-tctb-business"));
                }
                exist = true;
                break;
            }
            // This branch also covers a tax main that has no credit-rating entries at all.
            if(!exist){
                map.put(KEY_COMPARERESULT,CompareResult.NOTEEXIST.getCode());
                map.put(KEY_COMPAREMSG,ResManager.loadKDString("无该年份记录","TaxCreditratingBusiness_3","taxc-tctb-business"));
            }
        }
        return list;
    }

    /**
     * 信用评级差异比对+覆盖
     * @param list 组织+信用评级信息
     * @return 补充了比对结果的信息
     */
    public static List<Map<String, Object>> cover(List<Map<String,Object>> list){
        List<Long> orgIds = list.stream().map(item -> (Long) item.get("orgid")).collect(Collectors.toList());
        DynamicObject[] dyns = TaxcMainBusiness.loadTaxcMainByOrgIds(orgIds, TaxationsysMappingEnum.CHN.getId());
        Map<Long, DynamicObject> orgTaxmainDynMap = Arrays.stream(dyns).collect(Collectors.toMap(dyn -> dyn.getLong("taxorg.org.id"), dyn -> dyn));
        return cover(list,orgTaxmainDynMap);
    }

    /**
     * The error branches of compare never change the tax main, so only diff and notexist rows
     * modify a tax main. Those changes are made in memory on the objects that were loaded once, so
     * several rows for the same org all edit the same object.
     */
    private static List<Map<String, Object>> cover(List<Map<String, Object>> list, Map<Long, DynamicObject> orgTaxmainDynMap) {
        List<Map<String, Object>> compareResult = compare(list, orgTaxmainDynMap);
        // Gathers every tax main changed by a diff or notexist row, so that a single save call
        // follows the loop.
        Set<DynamicObject> tobeSave = new HashSet<>(8);
        for (Map<String, Object> map : compareResult) {
            Long orgId = (Long) map.getOrDefault("orgid",0L);
            DynamicObject dyn = orgTaxmainDynMap.get(orgId);
            String compareRCode = (String) map.get(KEY_COMPARERESULT);
            CompareResult compareR = CompareResult.valueOfCode(compareRCode);
            // valueOfCode returns null for any code that is not in CompareResult.
            if(compareR == null){
                map.put(KEY_COVERRESULT,CoverResult.ERRO.getCode());
                map.put(KEY_COVERMSG,"compare result is null");
                continue;
            }
            switch (compareR){
                case NODIFF:
                    // 无差异-不需要覆盖
                    map.put(KEY_COVERRESULT,CoverResult.NONEED.getCode());
                    map.put(KEY_COVERMSG,ResManager.loadKDString("相同不需要覆盖","TaxCreditratingBusiness_6","taxc-tctb-business"));
                    break;
                // setUpdateInfo rewrites every entry with this year, while compare examined only
                // the first one.
                case DIFF: // 有差异-覆盖
                    setUpdateInfo(map,dyn);
                    tobeSave.add(dyn);
                    map.put(KEY_COVERRESULT,CoverResult.SUCCESS.getCode());
                    map.put(KEY_COVERMSG,ResManager.loadKDString("有差异覆盖成功","TaxCreditratingBusiness_5","taxc-tctb-business"));
                    break;
                case NOTEEXIST: // 无该年份记录-新增
                    setAddInfo(map,dyn);
                    tobeSave.add(dyn);
                    map.put(KEY_COVERRESULT,CoverResult.SUCCESS.getCode());
                    map.put(KEY_COVERMSG,ResManager.loadKDString("新增成功","TaxCreditratingBusiness_7","taxc-tctb-business"));
                    break;
                case ERRO: // 比对异常
                    map.put(KEY_COVERRESULT,CoverResult.ERRO.getCode());
                    // Copies the message compare wrote, so the cover message explains why the
                    // comparison failed.
                    map.put(KEY_COVERMSG,map.get("comparemsg"));
                    break;
            }
        }
        // The save call runs even when the set is empty. Rows are already marked success before it
        // runs, so if the save throws, the exception propagates and no list is returned.
        SaveServiceHelper.save(tobeSave.toArray(new DynamicObject[0]));
        return compareResult;
    }
    /**
     * Overwrites level, score and remark on every entry whose calendar year equals the row's year.
     * Remark defaults to "", so a row without a remark clears the stored one.
     */
    private static void setUpdateInfo(Map<String, Object> map, DynamicObject dyn){
        int year = (Integer) map.getOrDefault(KEY_YEAR, 0);
        String level = (String) map.getOrDefault(KEY_LEVEL, "");
        String score = (String) map.getOrDefault(KEY_SCORE, "");
        String remark = (String) map.getOrDefault(KEY_REMARK, "");
        DynamicObjectCollection creditDyns = dyn.getDynamicObjectCollection("taxcreditrating");
        for (DynamicObject creditDyn : creditDyns) {
            int creditYear = getYear(creditDyn);
            if(year == creditYear){
                creditDyn.set("creditlevel",level);
                creditDyn.set("ratingscore",score);
                creditDyn.set("remark",remark);
            }
        }
    }

    /**
     * Appends a new entry through addNew on the tax main's collection. The int year becomes the
     * string form of the number, for example "2023", and is parsed with the pattern "yyyy" to give
     * the stored date.
     */
    private static void setAddInfo(Map<String, Object> map, DynamicObject dyn) {
        int year = (Integer) map.getOrDefault(KEY_YEAR, 0);
        String level = (String) map.getOrDefault(KEY_LEVEL, "");
        String score = (String) map.getOrDefault(KEY_SCORE, "");
        String remark = (String) map.getOrDefault(KEY_REMARK, "");
        DynamicObjectCollection creditDyns = dyn.getDynamicObjectCollection("taxcreditrating");
        DynamicObject newCredit = creditDyns.addNew();
        newCredit.set("year",getDate(year));
        newCredit.set("creditlevel",level);
        newCredit.set("ratingscore",score);
        newCredit.set("remark",remark);
    }

    /**
     * Reads the entry's stored date and returns its calendar year in the JVM default time zone.
     * compare and setUpdateInfo both match rows on this value.
     */
    private static Integer getYear(DynamicObject creditDyn){
        Date dateY = creditDyn.getDate("year");
        Calendar c = Calendar.getInstance();
        c.setTime(dateY);
        return c.get(Calendar.YEAR);
    }

    private static Date getDate(int year){
        return DateUtils.stringToDate2(year+"","yyyy");
    }

    /**
     * Holds the codes written under compareresult. valueOfCode scans the values in declaration
     * order and returns null when no code matches.
     */
    enum CompareResult{
        ERRO("erro"),DIFF("diff"),NODIFF("nodiff"),NOTEEXIST("notexist");
        private String code;
        CompareResult(String code){
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static CompareResult valueOfCode(String code){
            Optional<CompareResult> op = Arrays.stream(values()).filter(item -> item.getCode().equals(code)).findFirst();
            return op.isPresent()?op.get():null;
        }
    }
    /**
     * Codes written under compareresult_errocode, telling apart a missing tax main from an empty
     * level or score. They are set only on erro rows.
     */
    enum CompareResultErroCode{
        TAXMAIN_NOTEXIST("1001"),SOURCEDATA_ERRO("2001");
        private String code;
        CompareResultErroCode(String code){
            this.code = code;
        }
        public String getCode() {
            return code;
        }
    }
    /**
     * 覆盖结果
     */
    enum CoverResult{
        ERRO("erro"),SUCCESS("success"),NONEED("noneed");
        private String code;
        CoverResult(String code){
            this.code = code;
        }
        public String getCode() {
            return code;
        }
    }


    /**
     * Queries bastax_taxorg with its id equal to the given org id and returns org.name. It returns
     * null when no record is found, and String.format then prints "null" in the message.
     */
    private static String getOrgName(Long orgId){
        QFilter filter = new QFilter("id", QCP.equals,orgId);
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org.name", new QFilter[]{filter});
        return dyn==null?null:dyn.getString("org.name");
    }
}
