/*
 * Handles a queue message that names an organization and a set of tax-type verification record
 * ids. It loads those verification rows and compares each one with the organization's tax-type
 * card settings on the tctb_tax_main record, then saves a compare status and an update status on
 * every row. onMessage groups the rows by zsxm number, maps each number to a tax type, and calls
 * the matching compareDataFor* method through reflection. Those methods only change the rows in
 * memory; onMessage does the save and, for automatic runs, the convert call inside one
 * transaction. getTaxTypeCard, getTaxTypeEntity and getTaxLimit supply card rows, entry
 * collections and period codes to the compare methods.
 */
package kd.taxc.tctb.business.mq.consumer.taxinfo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.common.metadata.MetadataUtil;
import kd.taxc.common.json.JsonUtil;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.tctb.business.enums.szyh.CompareMethodEnums;
import kd.taxc.tctb.business.enums.szyh.FjsfPlaceMappingenum;
import kd.taxc.tctb.business.enums.szyh.VerificationTaxTypeEnums;

import org.apache.commons.lang3.StringUtils;

/**
 * The public compareDataFor* methods must keep the (List, DynamicObject, String) signature and
 * stay declared on this class, because onMessage looks them up by name with getDeclaredMethod; a
 * renamed or re-typed method ends in the catch block and the fail status.
 */
public class TaxtypeCardCompareConsumer implements MessageConsumer {
    public static final Log logger = LogFactory.getLog(TaxtypeCardCompareConsumer.class);
    /**
     * Both loaders first query this entity for just the id matching orgid, then reload the full
     * record by that id to read its entry collections.
     */
    private static final String TAX_MAIN ="tctb_tax_main";
    /**
     * Status values go in pairs: NODATA and SAME are written with WITHOUT, while DIFF and FAIL are
     * written with UNDO; COMPARESTATUS and UPDATESTATUS are the field names on the verification
     * row.
     */
    private static final String NODATA = "nodata";
    private static final String WITHOUT = "without";
    private static final String COMPARESTATUS ="comparestatus";
    private static final String UPDATESTATUS = "updatestatus";
    private static final String DIFF = "diff";
    private static final String UNDO = "undo";
    private static final String SAME = "same";
    private static final String FAIL = "fail";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        String data = (String)message;
        logger.info("TaxtypeCardCompareConsumer message:" + data);

        // The payload must be a JSON object; orgId is read as a String and pkIds as a list of ids.
        Map<String, Object> dataMap = JsonUtil.fromJson(data, Map.class);
        // A message missing orgId or pkIds is acked at the bottom without any work, so it is not
        // delivered again.
        if(dataMap.containsKey("orgId") && dataMap.containsKey("pkIds")){
            String orgId = (String) dataMap.get("orgId");
            // The card map is keyed by the card's taxtype string; null means the organization has
            // no tctb_tax_main record or no category entries.
            Map<String, List<DynamicObject>> taxTypeCard = getTaxTypeCard(Long.valueOf(orgId));
            List<Long> ids = (List) dataMap.get("pkIds");
            // Only rows whose id is in pkIds, with infotype "0", levytype "zxsb" and an expirydate
            // not yet passed, are loaded, so ids that fail these filters are silently skipped.
            DynamicObject[] verifyObjs = BusinessDataServiceHelper.load("tctb_taxtype_verify", MetadataUtil.getAllSubFieldString("tctb_taxtype_verify"),
                    new QFilter[]{new QFilter("id", "in",ids).and("infotype", "=", "0").and("levytype", "=", "zxsb")
                    .and("expirydate", ">=",new Date())});
            // The flag carries the outcome out of the try-with-resources block, so the FAIL status
            // can be saved after the rolled-back transaction has closed.
            boolean fail = false;
            // With no card data at all, every loaded row is marked nodata/without and saved
            // outside any transaction before the message is acked.
            if(taxTypeCard==null){
                logger.info(String.format("数据比对异常，未查询到税种卡片信息ID：%s", data));
                if(verifyObjs!=null && verifyObjs.length > 0){
                    Arrays.stream(verifyObjs).forEach(verifyObj->{verifyObj.set(COMPARESTATUS, NODATA);verifyObj.set(UPDATESTATUS,WITHOUT);});
                    SaveServiceHelper.save(verifyObjs);
                }
                acker.ack(messageId);
                return;

            }
            // TX.required() wraps the save and the convert call; markRollback in the catch undoes
            // both if either step throws.
            try(TXHandle handle= TX.required()){
                try{
                    if(verifyObjs!=null && verifyObjs.length > 0){
                        // Rows are grouped by the number of their zsxm reference, for example
                        // three rows with zsxm "006" and one with "019" give two groups, each
                        // handled by one lookup below.
                        Map<String, List<DynamicObject>> collect = Arrays.stream(verifyObjs).collect(Collectors.groupingBy(item -> item.getDynamicObject("zsxm").getString("number")));
                        for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
                            // VerificationTaxTypeEnums turns the zsxm number into the card's
                            // taxtype key; groups whose tax type has no card entry fall to the
                            // nodata branch.
                            if(taxTypeCard.containsKey(VerificationTaxTypeEnums.getTypeByNumber(entry.getKey()))){
                                // CompareMethodEnums supplies the method name for the tax type; a
                                // missing name or method throws here and is handled by the catch
                                // block.
                                Method method = this.getClass().getDeclaredMethod(CompareMethodEnums.getMethodNameByKey(VerificationTaxTypeEnums.getTypeByNumber(entry.getKey())), List.class,DynamicObject.class,String.class);
                                List<DynamicObject> cardes = taxTypeCard.get(VerificationTaxTypeEnums.getTypeByNumber(entry.getKey()));
                                // Only the first card row of that tax type is compared, even if
                                // the category entries hold several rows with the same taxtype.
                                method.invoke(this,entry.getValue(),cardes.get(0),orgId);
                            }else{
                                entry.getValue().forEach(verifyObj -> {
                                    verifyObj.set(COMPARESTATUS, NODATA);
                                    verifyObj.set(UPDATESTATUS, WITHOUT);
                                });
                            }
                        }
                    }
                    // The rows are saved before the convert call so that a failure in the convert
                    // service also rolls back these status writes.
                    SaveServiceHelper.save(verifyObjs);
                    // String.valueOf lets both a numeric 1 and the string "1" from the JSON
                    // payload switch on automatic conversion.
                    if(dataMap.containsKey("isAuto")&&StringUtils.equals("1",String.valueOf(dataMap.get("isAuto")))) {
                        // Only rows whose comparison ended in DIFF are sent for conversion; if
                        // there are none, the service is not called.
                        List<Long> convertIdS = Arrays.stream(verifyObjs).filter(verifyObj -> StringUtils.equals(DIFF, verifyObj.getString(COMPARESTATUS))).map(verifyObj -> verifyObj.getLong("id")).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(convertIdS)) {
                            // The id list is passed as a single JSON string argument to the tctb
                            // TaxtypeCardService convert operation.
                            DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService", "convert", new Object[]{SerializationUtils.toJsonString(convertIdS)});
                        }
                    }
                    acker.ack(messageId);
                }catch (Throwable throwable){
                    fail=true;
                    handle.markRollback();
                    logger.error("TaxtypeCardCompareConsumer execute error", throwable);
                    acker.discard(messageId);
                }
            }
            // This runs after the transaction handle is closed, so the FAIL/UNDO statuses are
            // saved outside the rolled-back transaction and stay in place.
            if(fail && verifyObjs!=null && verifyObjs.length > 0){
                Arrays.stream(verifyObjs).forEach(verifyObj->{verifyObj.set(COMPARESTATUS, FAIL);verifyObj.set(UPDATESTATUS,UNDO);});
                SaveServiceHelper.save(verifyObjs);
            }

        } else {
            acker.ack(messageId);
        }
    }
    /**
     * For this tax type only the card's enable flag matters: "0" marks every row diff/undo, and
     * any other value marks every row same/without.
     */
    public void compareDataForZzs(List<DynamicObject> data, DynamicObject card,String orgId){
        if("0".equals(card.getString("enable"))){
            for(DynamicObject obj : data){
                obj.set(COMPARESTATUS,DIFF);
                obj.set(UPDATESTATUS,UNDO);
            }
        }else{
            for(DynamicObject obj : data){
                obj.set(COMPARESTATUS,SAME);
                obj.set(UPDATESTATUS,WITHOUT);
            }
        }
    }
    /***
     * 税种呈报表企业所得税卡片征期比对
     * @param data
     * @param card
     */
    public void compareDataForQysds(List<DynamicObject> data, DynamicObject card,String orgId){
        if("0".equals(card.getString("enable"))){
            for(DynamicObject obj : data){
                obj.set(COMPARESTATUS,DIFF);
                obj.set(UPDATESTATUS,UNDO);
            }
        }else{
            // The card's deadline code is turned into the period string held on verification rows,
            // for example "ajsb" gives "season". An unknown code gives "", which matches only rows
            // whose taxlimit is also "".
            String taxlimit = getTaxLimit(card.getString("deadline"));
            for(DynamicObject obj : data){
                if(StringUtils.equals(taxlimit,obj.getString("taxlimit"))){
                    obj.set(COMPARESTATUS,SAME);
                    obj.set(UPDATESTATUS,WITHOUT);
                }else{
                    obj.set(COMPARESTATUS,DIFF);
                    obj.set(UPDATESTATUS,UNDO);
                }
            }
        }
    }
    /***
     * 比较附加税费卡片属性
     * @param data
     * @param card
     */
    public void compareDataForFjsf(List<DynamicObject> data, DynamicObject card,String orgId){
        if("0".equals(card.getString("enable"))){
            for(DynamicObject obj : data){
                obj.set(COMPARESTATUS,DIFF);
                obj.set(UPDATESTATUS,UNDO);
            }
        }else{
            for(DynamicObject obj : data){
                // Rows whose zsxm number is not "006", "019" or "020" fall through all branches
                // and keep whatever statuses they already had.
                String zsxm = obj.getDynamicObject("zsxm").getString("number");
                if("006".equals(obj.getDynamicObject("zsxm").getString("number"))){
                    // When cswhjssenable is "4" the row is diff regardless of place; otherwise the
                    // card's orgplace must equal the place FjsfPlaceMappingenum gives for the
                    // row's zspm number.
                    if("4".equals(card.getString("cswhjssenable"))){
                        obj.set(COMPARESTATUS,DIFF);
                        obj.set(UPDATESTATUS,UNDO);
                    }else {
                        String orgplace = card.getString("orgplace");
                        String zspm = obj.getDynamicObject("zspm").getString("number");
                        if (StringUtils.equals(orgplace, FjsfPlaceMappingenum.getOrgplaceByzspm(zspm))) {
                            obj.set(COMPARESTATUS, SAME);
                            obj.set(UPDATESTATUS, WITHOUT);
                        } else {
                            obj.set(COMPARESTATUS, DIFF);
                            obj.set(UPDATESTATUS, UNDO);
                        }
                    }
                }else if("019".equals(zsxm)){
                    // The same rule as above, with a card flag value that forces diff; for "019"
                    // the flag is jyffjenable and "5", and for "020" it is dfjyffjenable and "6".
                    // Any other flag value gives same.
                    if("5".equals(card.getString("jyffjenable"))){
                        obj.set(COMPARESTATUS,DIFF);
                        obj.set(UPDATESTATUS,UNDO);
                    }else{
                        obj.set(COMPARESTATUS,SAME);
                        obj.set(UPDATESTATUS,WITHOUT);
                    }
                }else if("020".equals(zsxm)){
                    if("6".equals(card.getString("dfjyffjenable"))){
                        obj.set(COMPARESTATUS,DIFF);
                        obj.set(UPDATESTATUS,UNDO);
                    }else{
                        obj.set(COMPARESTATUS,SAME);
                        obj.set(UPDATESTATUS,WITHOUT);
                    }
                }
            }
        }
    }
    /**
     * 印花税卡片属性比对
     * @param data
     * @param card
     * @param orgId
     */
    public void compareDataForYhs(List<DynamicObject> data, DynamicObject card,String orgId){
        if("0".equals(card.getString("enable"))){
            for(DynamicObject obj : data){
                obj.set(COMPARESTATUS,DIFF);
                obj.set(UPDATESTATUS,UNDO);
            }
        }else{
            //获取印花税中印花税分录
            DynamicObjectCollection yhsEntity = getTaxTypeEntity(Long.valueOf(orgId),"yhsentity");
            if (yhsEntity!= null && yhsEntity.size()>0){
                // Stamp-tax entries without a taxrate reference are left out; this map counts
                // entries per rate name, so duplicates can be detected.
                Map<String,List<DynamicObject>> yhsZspmCollect = yhsEntity.stream().filter(item->EmptyCheckUtils.isNotEmpty(item.getDynamicObject("taxrate")))
                        .collect(Collectors.groupingBy(item->item.getDynamicObject("taxrate").getString("name")));
                // Verification rows are grouped by zspm name, which is matched against the entry's
                // taxrate name.
                Map<String,List<DynamicObject>> sjZsmcollect = data.stream().collect(Collectors.groupingBy(item->item.getDynamicObject("zspm").getString("name")));
                // Composite key of rate name, period and the effective and expiry dates formatted
                // as yyyy-MM-dd, for example "A_month_<effective>_<expiry>".
                Map<String,List<DynamicObject>> yhsCollect = yhsEntity.stream().filter(item->EmptyCheckUtils.isNotEmpty(item.getDynamicObject("taxrate")))
                        .collect(Collectors.groupingBy(item->item.getDynamicObject("taxrate").getString("name")+"_"+
                                item.getString("period")+"_"+DateUtils.format(item.getDate("effectivedate"),"yyyy-MM-dd")+"_"+DateUtils.format(item.getDate("expirydate"),"yyyy-MM-dd")));
                for(Map.Entry<String,List<DynamicObject>> sjMap : sjZsmcollect.entrySet()){
                    String zspmKey = sjMap.getKey();
                    if(yhsZspmCollect.containsKey(zspmKey)){
                        //确保印花税分录属性中税费种只有一条同时，实际数据同一税费种只有一条
                        if(yhsZspmCollect.get(zspmKey).size() == 1 && sjMap.getValue().size() == 1) {
                            // The verification row's key uses its taxlimit in the slot where the
                            // entry key uses period, so the two must hold the same codes and the
                            // same dates to count as same.
                            Map<String, List<DynamicObject>> collect = sjMap.getValue().stream().collect(Collectors.groupingBy(item -> item.getDynamicObject("zspm").getString("name") + "_" +
                                    item.getString("taxlimit") + "_" + DateUtils.format(item.getDate("effectivedate"), "yyyy-MM-dd") + "_" + DateUtils.format(item.getDate("expirydate"), "yyyy-MM-dd")));
                            for(Map.Entry<String,List<DynamicObject>> sjTaxlimitMap : collect.entrySet()){
                                String key = sjTaxlimitMap.getKey();
                                if(yhsCollect.containsKey(key)){
                                    sjTaxlimitMap.getValue().stream().forEach(o->{o.set(COMPARESTATUS,SAME);o.set(UPDATESTATUS,WITHOUT);});
                                }else{
                                    sjTaxlimitMap.getValue().stream().forEach(o->{o.set(COMPARESTATUS,DIFF);o.set(UPDATESTATUS,UNDO);});
                                }
                            }
                        }else{
                            sjMap.getValue().stream().forEach(obj -> {obj.set(COMPARESTATUS, DIFF);obj.set(UPDATESTATUS, UNDO);});
                        }
                    }else {
                        sjMap.getValue().stream().forEach(obj->{obj.set(COMPARESTATUS, DIFF);obj.set(UPDATESTATUS, UNDO);});
                    }
                }


            }else{
                // A null or empty stamp-tax entry collection means nothing can match, so every row
                // is diff/undo.
                data.stream().forEach(obj->{obj.set(COMPARESTATUS, DIFF);obj.set(UPDATESTATUS, UNDO);});
            }
        }
    }


    /**
     * 其他税费的的卡片属性比对
     * @param data
     * @param card
     * @param orgId
     */
    public void compareDataForQtsf(List<DynamicObject> data, DynamicObject card,String orgId){
        if("0".equals(card.getString("enable"))){
            for(DynamicObject obj : data){
                obj.set(COMPARESTATUS,DIFF);
                obj.set(UPDATESTATUS,UNDO);
            }
        }else{
            // Unlike the stamp-tax comparison, matching here uses the id of the collectrate
            // reference against the row's zspm id, not names.
            DynamicObjectCollection qtsfEntity = getTaxTypeEntity(Long.valueOf(orgId),"qtsfentity");
            if (qtsfEntity!=null && qtsfEntity.size()>0){
                Map<String, List<DynamicObject>> qtsfZspmCollect = qtsfEntity.stream().filter(item->EmptyCheckUtils.isNotEmpty(item.getDynamicObject("collectrate")))
                        .collect(Collectors.groupingBy(item->item.getDynamicObject("collectrate").getString("id")));
                Map<String, List<DynamicObject>> sjZsxmcollect = data.stream().collect(Collectors.groupingBy(item->item.getDynamicObject("zspm").getString("id")));
                // Key of collectrate id, taxperiod, amountrate and the formatted effectivestart
                // and effectiveend dates; the row key below puts taxlimit and taxrate in the same
                // slots.
                Map<String, List<DynamicObject>> qtsfCollect = qtsfEntity.stream().filter(item->EmptyCheckUtils.isNotEmpty(item.getDynamicObject("collectrate")))
                        .collect(Collectors.groupingBy(item->item.getDynamicObject("collectrate").getString("id")+"_"+
                                        item.getString("taxperiod")+"_"+item.getString("amountrate")+"_"+DateUtils.format(item.getDate("effectivestart"),"yyyy-MM-dd")+"_"+
                                        DateUtils.format(item.getDate("effectiveend"),"yyyy-MM-dd")));
                for(Map.Entry<String,List<DynamicObject>> sjMap : sjZsxmcollect.entrySet()){
                    String zspmKey = sjMap.getKey();
                    if(qtsfZspmCollect.containsKey(zspmKey)){
                        // As with stamp tax, more than one entry or more than one row for the same
                        // zspm id makes the group diff without a field comparison.
                        if(qtsfZspmCollect.get(zspmKey).size() ==1 && sjMap.getValue().size()==1) {
                            Map<String, List<DynamicObject>> collect = sjMap.getValue().stream().collect(Collectors.groupingBy(item -> item.getDynamicObject("zspm").getString("id") + "_" +
                                    item.getString("taxlimit") + "_" + item.getString("taxrate") + "_" +
                                    DateUtils.format(item.getDate("effectivedate"), "yyyy-MM-dd") + "_" + DateUtils.format(item.getDate("expirydate"), "yyyy-MM-dd")));
                            for (Map.Entry<String, List<DynamicObject>> sjTaxMap : collect.entrySet()) {
                                String key = sjTaxMap.getKey();
                                if(qtsfCollect.containsKey(key)){
                                    sjTaxMap.getValue().stream().forEach(o->{o.set(COMPARESTATUS,SAME);o.set(UPDATESTATUS,WITHOUT);});
                                }else{
                                    sjTaxMap.getValue().stream().forEach(o->{o.set(COMPARESTATUS,DIFF);o.set(UPDATESTATUS,UNDO);});
                                }
                            }
                        }else{
                            sjMap.getValue().stream().forEach(obj -> {obj.set(COMPARESTATUS, DIFF);obj.set(UPDATESTATUS, UNDO);});
                        }
                    }else {
                        sjMap.getValue().stream().forEach(obj->{obj.set(COMPARESTATUS, DIFF);obj.set(UPDATESTATUS, UNDO);});
                    }
                }
            }else {
                data.stream().forEach(obj->{obj.set(COMPARESTATUS, DIFF);obj.set(UPDATESTATUS, UNDO);});
            }
        }
    }


    /**
     * Entries are grouped by taxtype so callers can look up all card rows of one tax type; an
     * empty category collection is reported as null, just like a missing record.
     */
    private static Map<String, List<DynamicObject>> getTaxTypeCard(Long orgid){
        QFilter orgFilter = new QFilter("orgid","=",orgid);
        DynamicObject taxOrgMain = BusinessDataServiceHelper.loadSingle(TAX_MAIN, "id", new QFilter[]{orgFilter});
        if(taxOrgMain!=null){
            // The first query loads only the id field, so the full record with its entry
            // collections is fetched by id here.
            DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(taxOrgMain.getLong("id"), TAX_MAIN);
            DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
            if(CollectionUtils.isNotEmpty(categoryentryentity)){
                Map<String, List<DynamicObject>> cardMap = categoryentryentity.stream().collect(Collectors.groupingBy(item -> item.getString("taxtype")));
                return cardMap;
            }
        }
        return null;
        }
    /***
     * 获取指定分录的情况
     * @param orgid
     * @return
     */
    private static DynamicObjectCollection getTaxTypeEntity(Long orgid,String entityName){
        QFilter orgFilter = new QFilter("orgid","=",orgid);
        DynamicObject taxOrgMain = BusinessDataServiceHelper.loadSingle(TAX_MAIN, "id", new QFilter[]{orgFilter});
        if(taxOrgMain!=null){
            DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(taxOrgMain.getLong("id"), TAX_MAIN);
            // The collection for entityName may be empty; callers check both null and size before
            // comparing.
            return taxMain.getDynamicObjectCollection(entityName);
        }
        return null;
    }
    /***
     * 获取企业所得税纳税期限
     * @param deadline
     * @return
     */
    public static String getTaxLimit(String deadline){
        if("aysb".equals(deadline)){
            return "month";
        }else if("ajsb".equals(deadline)){
            return "season";
        }else if("acsb".equals(deadline)){
            return "single";
        }
        return "";
    }

}
