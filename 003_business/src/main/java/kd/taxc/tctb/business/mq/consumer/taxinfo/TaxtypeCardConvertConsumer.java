/*
 * Applies tax-registration verification rows, received as a queue message, onto an organisation's
 * tax main record and its tax type cards. The message carries an orgId and pkIds; the consumer
 * loads the tax main and the matching verification rows that are still in force. It groups the
 * rows by their zsxm number and, for each group whose mapped tax type has a card, calls a
 * convertDataFor* method looked up by reflection. Those methods change the tax main entries and
 * the rows' updatestatus and comparestatus in memory. All saves run in one transaction, and a
 * failure rolls them back and then marks the rows fail outside it.
 */
package kd.taxc.tctb.business.mq.consumer.taxinfo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.common.metadata.MetadataUtil;
import kd.taxc.common.json.JsonUtil;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.tctb.business.enums.szyh.CovertMethodEnums;
import kd.taxc.tctb.business.enums.szyh.FjsfPlaceMappingenum;
import kd.taxc.tctb.business.enums.szyh.VerificationTaxTypeEnums;
import kd.taxc.tctb.business.taxmain.util.TaxVersionUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class TaxtypeCardConvertConsumer implements MessageConsumer {
    public static final Log logger = LogFactory.getLog(TaxtypeCardConvertConsumer.class);

    /**
     * Entity name of the tax main record, used both for the lookup by orgid and for the full load
     * by primary key.
     */
    private static final String TAX_MAIN = "tctb_tax_main";

    /**
     * Field on each verification row that records the result of conversion: fail, updated or
     * without.
     */
    private static final String UPDATESTATUS = "updatestatus";

    private static final String FAIL = "fail"; // 失败

    private static final String DIFF = "diff"; // 不一致

    private static final String UPDATED = "updated"; // 已更新

    private static final String NODATA = "nodata"; // 无数据

    /**
     * Written to updatestatus when no card entries exist or no rate record matches a row; NODATA
     * is written to comparestatus in the same cases.
     */
    private static final String WITHOUT = "without"; // 无数据

    /**
     * Field set by an earlier comparison; the VAT, income tax and surcharge converters mark a row
     * updated only when this holds diff.
     */
    private static final String COMPARESTATUS = "comparestatus";


    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // The payload must be a JSON string holding orgId as a string and pkIds as a list of
        // verification row ids.
        String data = (String) message;
        logger.info("TaxtypeCardConvertConsumer message:" + data);
        Map<String, Object> dataMap = JsonUtil.fromJson(data, Map.class);
        // A message without orgId is acked and dropped with no processing.
        if (dataMap.containsKey("orgId")) {
            String orgId = (String) dataMap.get("orgId");
            // orgId is parsed with Long.valueOf, so a non-numeric value throws before any ack.
            QFilter orgFilter = new QFilter("orgid", "=", Long.valueOf(orgId));
            // This first load fetches only the id to test that a tax main exists; the full record
            // with its entry collections is loaded next by primary key.
            DynamicObject taxOrgMain = BusinessDataServiceHelper.loadSingle(TAX_MAIN, "id", new QFilter[]{orgFilter});
            if (taxOrgMain != null) {
                DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(Long.valueOf(taxOrgMain.getLong("id")), TAX_MAIN);
                Map<String, List<DynamicObject>> taxTypeCardMap = getTaxTypeCard(taxMain);
                List<Long> ids = (List<Long>) dataMap.get("pkIds");
                // Beyond the ids in the message, only rows with infotype 0, levytype zxsb and an
                // expirydate not yet past are loaded, so expired rows in the message stay
                // untouched.
                DynamicObject[] verifyObjs = BusinessDataServiceHelper.load("tctb_taxtype_verify",
                        MetadataUtil.getAllSubFieldString("tctb_taxtype_verify"), new QFilter[]{new QFilter("id", "in", ids).and("infotype", "=", "0")
                                .and("levytype", "=", "zxsb").and("expirydate", ">=", new Date())});
                // getTaxTypeCard returns null when the tax main has no category entries; every
                // loaded row is then flagged without, saved, and the message acked.
                if (taxTypeCardMap == null) {
                    logger.info(String.format("数据比对异常，未查询到税种卡片信息ID：%s", data));
                    if (verifyObjs != null && verifyObjs.length > 0) {
                        Arrays.stream(verifyObjs).forEach(o -> o.set(UPDATESTATUS, WITHOUT));
                    }
                    SaveServiceHelper.save(verifyObjs);
                    acker.ack(messageId);
                    return;
                }
                // Carries the error out of the transaction block so the fail status can be saved
                // after the rollback, where it is not undone.
                boolean fail = false;
                try (TXHandle handle = TX.required()) {
                    try {
                        // Collects the distinct tax type codes touched, comma-separated; two zsxm
                        // numbers that map to one type add it only once.
                        StringBuilder taxtypeChange = new StringBuilder();
                        if (verifyObjs != null && verifyObjs.length > 0) {
                            // Groups rows by zsxm number, so each converter receives only the rows
                            // of one tax item.
                            Map<String, List<DynamicObject>> collect = Arrays.stream(verifyObjs).collect(Collectors.groupingBy(a -> a.getDynamicObject("zsxm").getString("number")));
                            for (Map.Entry<String, List<DynamicObject>> map : collect.entrySet()) {
                                // Groups whose mapped tax type has no card are skipped, and their
                                // rows are saved with their status unchanged.
                                if (taxTypeCardMap.containsKey(VerificationTaxTypeEnums.getTypeByNumber(map.getKey()))) {
                                    if (EmptyCheckUtils.isEmpty(taxtypeChange))
                                        taxtypeChange.append(VerificationTaxTypeEnums.getTypeByNumber(map.getKey()));
                                    else if (taxtypeChange.toString().indexOf(VerificationTaxTypeEnums.getTypeByNumber(map.getKey())) < 0)
                                        taxtypeChange.append(',').append(VerificationTaxTypeEnums.getTypeByNumber(map.getKey()));

                                    // The method name comes from CovertMethodEnums for the tax
                                    // type, and the method must be declared in this class with the
                                    // exact (List, DynamicObject, String, String) signature;
                                    // otherwise NoSuchMethodException is thrown and the whole
                                    // message is rolled back.
                                    Method method = this.getClass().getDeclaredMethod(CovertMethodEnums.getMethodNameByKey(VerificationTaxTypeEnums.getTypeByNumber(map.getKey())), List.class, DynamicObject.class, String.class, String.class);
                                    // All converters work on the one shared taxMain instance, so
                                    // changes from several groups build up before the single save
                                    // below.
                                    method.invoke(this, map.getValue(), taxMain, orgId, map.getKey());
                                }
                            }
                        }
                        // Rows are saved before the tax main, and both saves sit in the same
                        // transaction.
                        SaveServiceHelper.save(verifyObjs);
                        SaveServiceHelper.save(new DynamicObject[]{taxMain});

                        //记录有变化的税种
                        TaxVersionUtil.saveTsateTaxLastVersion(taxtypeChange.toString(), taxMain.getLong("id"));
                        // The message is acked only after both saves and the version record have
                        // completed.
                        acker.ack(messageId);
                    } catch (Throwable throwable) {
                        // Throwable also covers reflection errors such as
                        // InvocationTargetException wrapping a converter exception; markRollback
                        // undoes both saves.
                        handle.markRollback();
                        fail = true;
                        logger.error("TaxtypeCardCompareConsumer execute error", throwable);
                        acker.discard(messageId);
                    }
                }
                // Any statuses the converters set in memory are overwritten with fail before this
                // save.
                if (fail && verifyObjs != null && verifyObjs.length > 0) {
                    Arrays.stream(verifyObjs).forEach(o -> o.set(UPDATESTATUS, FAIL));
                    SaveServiceHelper.save(verifyObjs);
                }
            } else {
                // No tax main exists for the organisation, so the message is acked and dropped.
                acker.ack(messageId);
            }
        } else {
            acker.ack(messageId);
        }
    }


    /**
     * For the VAT group it takes the first card whose taxtype matches, switches enable from 0 to
     * 1, and marks only rows whose comparestatus is diff as updated.
     */
    public void convertDataForZzs(List<DynamicObject> data, DynamicObject taxMain, String orgId, String key) {
        DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
        if (CollectionUtils.isNotEmpty(categoryentryentity)) {
            Map<String, List<DynamicObject>> cardMap = categoryentryentity.stream().collect(Collectors.groupingBy(a -> a.getString("taxtype")));
            // key is the zsxm number, mapped back to the tax type code to pick the card, as the
            // dispatcher did.
            List<DynamicObject> cards = cardMap.get(VerificationTaxTypeEnums.getTypeByNumber(key));
            if (CollectionUtils.isNotEmpty(cards)) {
                DynamicObject card = cards.get(0);
                if ("0".equals(card.getString("enable"))) {
                    card.set("enable", "1");
                }
                for (DynamicObject obj : data) {
                    if (DIFF.equals(obj.getString(COMPARESTATUS))) {
                        obj.set(UPDATESTATUS, UPDATED);
                    }
                }

            }
        }
    }

    /**
     * Like the VAT converter, but also brings the card's deadline into line with the taxlimit of
     * the group's first row.
     */
    public void convertDataForQysds(List<DynamicObject> data, DynamicObject taxMain, String orgId, String key) {
        DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
        if (CollectionUtils.isNotEmpty(categoryentryentity)) {
            Map<String, List<DynamicObject>> cardMap = categoryentryentity.stream().collect(Collectors.groupingBy(a -> a.getString("taxtype")));
            List<DynamicObject> cards = cardMap.get(VerificationTaxTypeEnums.getTypeByNumber(key));
            if (CollectionUtils.isNotEmpty(cards)) {
                DynamicObject card = cards.get(0);
                if ("0".equals(card.getString("enable"))) {
                    card.set("enable", "1");
                }
                String deadline = card.getString("deadline");
                // The group always holds at least one row, since it comes from groupingBy, so
                // get(0) cannot fail here.
                DynamicObject obj = data.get(0);
                // Example: taxlimit season maps to ajsb; a card holding aysb is then set to ajsb.
                // An unknown taxlimit maps to an empty string and overwrites any non-empty
                // deadline.
                if (!StringUtils.equals(deadline, getDeadline(obj.getString("taxlimit")))) {
                    card.set("deadline", getDeadline(obj.getString("taxlimit")));
                }
                for (DynamicObject o : data) {
                    if (DIFF.equals(o.getString(COMPARESTATUS))) {
                        o.set(UPDATESTATUS, UPDATED);
                    }
                }

            }
        }
    }

    /**
     * For surcharge rows it enables the card and adjusts one flag per zsxm number 006, 019 or 020;
     * rows with any other number change nothing.
     */
    public void convertDataForFjsf(List<DynamicObject> data, DynamicObject taxMain, String orgId, String key) {
        DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
        if (CollectionUtils.isNotEmpty(categoryentryentity)) {
            Map<String, List<DynamicObject>> cardMap = categoryentryentity.stream().collect(Collectors.groupingBy(a -> a.getString("taxtype")));
            List<DynamicObject> cards = cardMap.get(VerificationTaxTypeEnums.getTypeByNumber(key));
            if (CollectionUtils.isNotEmpty(cards)) {
                DynamicObject card = cards.get(0);
                if ("0".equals(card.getString("enable"))) {
                    card.set("enable", "1");
                }

                for (DynamicObject obj : data) {
                    String zsxm = obj.getDynamicObject("zsxm").getString("number");
                    if ("006".equals(obj.getDynamicObject("zsxm").getString("number"))) {
                        // The flag is reset only from 4 to 1; any other value is left as it is.
                        if ("4".equals(card.getString("cswhjssenable"))) {
                            card.set("cswhjssenable", "1");
                        }
                        String zspm = obj.getDynamicObject("zspm").getString("number");
                        String orgplace = card.getString("orgplace");
                        // orgplace is taken from the zspm mapping and is written only when it
                        // differs from the card's current value.
                        if (!StringUtils.equals(orgplace, FjsfPlaceMappingenum.getOrgplaceByzspm(zspm))) {
                            card.set("orgplace", FjsfPlaceMappingenum.getOrgplaceByzspm(zspm));
                        }

                        if (DIFF.equals(obj.getString(COMPARESTATUS))) {
                            obj.set(UPDATESTATUS, UPDATED);
                        }
                        // continue keeps a 006 row from reaching the 019 and 020 checks below.
                        continue;
                    }
                    if ("019".equals(zsxm)) {
                        // The flag is reset only from 5 to 2; any other value is left as it is.
                        if ("5".equals(card.getString("jyffjenable"))) {
                            card.set("jyffjenable", "2");
                        }
                        if (DIFF.equals(obj.getString(COMPARESTATUS))) {
                            obj.set(UPDATESTATUS, UPDATED);
                        }
                        continue;
                    }
                    if ("020".equals(zsxm)) {
                        // The flag is reset only from 6 to 3; any other value is left as it is.
                        if ("6".equals(card.getString("dfjyffjenable"))) {
                            card.set("dfjyffjenable", "3");
                        }
                        if (DIFF.equals(obj.getString(COMPARESTATUS))) {
                            obj.set(UPDATESTATUS, UPDATED);
                        }
                    }
                }

            }
        }
    }


    /**
     * For stamp duty rows it looks up today's valid rate entries by subname, merges rows that
     * share an item name, then updates matching yhsentity rows or appends new ones. At the end it
     * copies the merged rows' statuses back onto the rows they replaced.
     */
    public void convertDataForYhs(List<DynamicObject> data, DynamicObject taxMain, String orgId, String key) {
        DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
        if (CollectionUtils.isNotEmpty(categoryentryentity)) {
            Map<String, List<DynamicObject>> cardMap = categoryentryentity.stream().collect(Collectors.groupingBy(a -> a.getString("taxtype")));
            List<DynamicObject> cards = cardMap.get(VerificationTaxTypeEnums.getTypeByNumber(key));
            if (CollectionUtils.isNotEmpty(cards)) {
                DynamicObject card = cards.get(0);
                if ("0".equals(card.getString("enable"))) {
                    card.set("enable", "1");
                }
                DynamicObjectCollection yhsEntity = getTaxTypeEntity(taxMain, "yhsentity");
                // Loads every rate record in force today: startdate on or before now, and enddate
                // on or after now or empty.
                DynamicObject[] tcsdTaxrates = BusinessDataServiceHelper.load("tpo_tcsd_taxrate", "id,entryentity,entryentity.subname,startdate,enddate",
                        new QFilter[]{new QFilter("startdate", "<=", new Date()).and(new QFilter("enddate", ">=", new Date()).or(QFilter.isNull("enddate")))});

                Map<String, DynamicObject> map = new HashMap<>();
                for (DynamicObject tcsdTaxrate : tcsdTaxrates) {
                    DynamicObjectCollection entryentity = tcsdTaxrate.getDynamicObjectCollection("entryentity");
                    if (CollectionUtils.isNotEmpty(entryentity)) {
                        for (DynamicObject obj : entryentity) {
                            // Entries are keyed by subname text, so a later entry with the same
                            // subname replaces an earlier one and matching against items is by
                            // name.
                            map.put(obj.getString("subname"), obj);
                        }
                    }
                }
                // 同一品目名称的多条数据合并为一条数据处理
                Map<String, List<DynamicObject>> sjZsmcollect = data.stream().collect(Collectors.groupingBy(a -> a.getDynamicObject("zspm").getString("name")));
                // Receives the original row lists for names that had more than one row, so their
                // statuses can be restored after the merged copy is processed.
                Map<String, List<DynamicObject>> oldDataMap = new HashMap<>();
                // After this call every group in sjZsmcollect holds exactly one row, so the input
                // side of the one-to-one test below is always true.
                dealYhsMerageData(sjZsmcollect, oldDataMap);


                if (CollectionUtils.isNotEmpty(yhsEntity)) {
                    // Existing entries without a taxrate are left out of matching; the others are
                    // grouped by taxrate name.
                    Map<String, List<DynamicObject>> yhsZspmCollect = yhsEntity.stream().filter(o -> EmptyCheckUtils.isNotEmpty(o.getDynamicObject("taxrate")))
                            .collect(Collectors.groupingBy(a -> a.getDynamicObject("taxrate").getString("name")));

                    for (Map.Entry<String, List<DynamicObject>> sjMap : sjZsmcollect.entrySet()) {
                        String zspmKey = sjMap.getKey();
                        if (yhsZspmCollect.containsKey(zspmKey)) {
                            // 数据一对一转换
                            if (yhsZspmCollect.get(zspmKey).size() == 1 && sjMap.getValue().size() == 1) {
                                // A name known on the tax main but missing from today's rate
                                // records still marks the row without and nodata and leaves the
                                // entry alone.
                                DynamicObject sjObj = sjMap.getValue().get(0);
                                if (!map.containsKey(zspmKey)) {
                                    sjObj.set(UPDATESTATUS, WITHOUT);
                                    sjObj.set(COMPARESTATUS, NODATA);
                                    continue;
                                }
                                DynamicObject yhsObj = yhsZspmCollect.get(zspmKey).get(0);
                                // The existing entry takes the row's period and dates, and its
                                // taxrate is replaced with today's rate entry for that name.
                                yhsObj.set("period", sjObj.getString("taxlimit"));
                                yhsObj.set("taxrate", map.get(zspmKey));
                                yhsObj.set("effectivedate", sjObj.getDate("effectivedate"));
                                yhsObj.set("expirydate", sjObj.getDate("expirydate"));
                                sjObj.set(UPDATESTATUS, UPDATED);
                            }
                            // 数据转换异常
                            else {
                                // Reached when two or more existing entries share the name; every
                                // row in the group is then marked fail.
                                for (DynamicObject obj : sjMap.getValue()) {
                                    obj.set(UPDATESTATUS, FAIL);
                                }
                            }
                        } else {
                            List<DynamicObject> sjObjs = sjMap.getValue();
                            for (DynamicObject sjObj : sjObjs) {
                                if (!map.containsKey(zspmKey)) {
                                    sjObj.set(UPDATESTATUS, WITHOUT);
                                    sjObj.set(COMPARESTATUS, NODATA);
                                    continue;
                                }
                                // A name not yet on the tax main gets a new entry built from the
                                // row, with isverify set to false.
                                DynamicObject entryObject = yhsEntity.addNew();
                                entryObject.set("taxrate", map.get(zspmKey));
                                entryObject.set("period", sjObj.get("taxlimit"));
                                entryObject.set("effectivedate", sjObj.getDate("effectivedate"));
                                entryObject.set("expirydate", sjObj.getDate("expirydate"));
                                entryObject.set("isverify", Boolean.FALSE);
                                sjObj.set(UPDATESTATUS, UPDATED);
                            }
                        }

                    }
                }
                // 当印花税为空时往印花税里面写数据
                else {
                    // With no stamp duty entries yet, it walks the original rows rather than the
                    // merged groups, so rows that share a name each add their own entry.
                    for (DynamicObject sjObj : data) {
                        String zspmKey = sjObj.getDynamicObject("zspm").getString("name");
                        if (!map.containsKey(zspmKey)) {
                            sjObj.set(UPDATESTATUS, WITHOUT);
                            sjObj.set(COMPARESTATUS, NODATA);
                            continue;
                        }
                        DynamicObject entryObject = yhsEntity.addNew();
                        entryObject.set("taxrate", map.get(zspmKey));
                        entryObject.set("period", sjObj.get("taxlimit"));
                        entryObject.set("effectivedate", sjObj.getDate("effectivedate"));
                        entryObject.set("expirydate", sjObj.getDate("expirydate"));
                        entryObject.set("isverify", Boolean.FALSE);
                        sjObj.set(UPDATESTATUS, UPDATED);
                    }
                }
                // 还原数据状态
                for (Map.Entry<String, List<DynamicObject>> entry : sjZsmcollect.entrySet()) {
                    // Only merged names appear in oldDataMap; each original row takes the
                    // updatestatus and comparestatus of the merged clone, since only the clone was
                    // handled above.
                    if (oldDataMap.containsKey(entry.getKey())) {
                        List<DynamicObject> oldData = oldDataMap.get(entry.getKey());
                        DynamicObject mergeData = entry.getValue().get(0);
                        for (DynamicObject oldDatum : oldData) {
                            oldDatum.set(UPDATESTATUS, mergeData.get(UPDATESTATUS));
                            oldDatum.set(COMPARESTATUS, mergeData.get(COMPARESTATUS));
                        }
                    }
                }
            }
        }
    }


    /**
     * For each name with two or more rows, stores the original list in oldDataMap and puts in its
     * place a single clone of the first row. The clone spans the earliest effectivedate and the
     * latest expirydate of the group. Example: rows running from day 10 to day 40 and from day 5
     * to day 30 merge into one row running from day 5 to day 40.
     */
    private void dealYhsMerageData(Map<String, List<DynamicObject>> sjZsmcollect, Map<String, List<DynamicObject>> oldDataMap) {
        for (Map.Entry<String, List<DynamicObject>> entry : sjZsmcollect.entrySet()) {
            List<DynamicObject> objects = entry.getValue();
            if (CollectionUtils.isEmpty(objects) || objects.size() == 1) {
                continue;
            }
            oldDataMap.put(entry.getKey(), entry.getValue());
            Date mergeEffectiveDate = null;
            Date mergeExpiryDate = null;
            // This new object is always replaced by the clone of the first row, because a group
            // reaching this point has at least two rows.
            DynamicObject mergeObject = BusinessDataServiceHelper.
                    newDynamicObject("tsate_taxtype_verify");

            boolean notCopy = true;
            for (DynamicObject object : objects) {
                Date effectiveDate = object.getDate("effectivedate");
                Date expiryDate = object.getDate("expirydate");
                if (mergeEffectiveDate == null || effectiveDate.before(mergeEffectiveDate)) {
                    mergeEffectiveDate = effectiveDate;
                }
                // Using not-before means an equal expirydate still replaces the value, which
                // leaves the result unchanged.
                if (mergeExpiryDate == null || !expiryDate.before(mergeExpiryDate)) {
                    mergeExpiryDate = expiryDate;
                }
                if (notCopy) {
                    mergeObject = copyData(object);
                    notCopy = false;
                }

            }

            mergeObject.set("effectivedate", mergeEffectiveDate);
            mergeObject.set("expirydate", mergeExpiryDate);
            // A singletonList cannot be changed, so later code only reads the group or sets fields
            // on the clone.
            sjZsmcollect.put(entry.getKey(), Collections.singletonList(mergeObject));
        }
    }


    /**
     * For other tax rows it matches them by zspm id against qtsfentity rows by collectrate id. It
     * updates a single match in place, appends a new entry when the zspm exists in the catalogue,
     * and unlike stamp duty merges nothing.
     */
    public void convertDataForQtsf(List<DynamicObject> data, DynamicObject taxMain, String orgId, String key) {
        DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
        if (CollectionUtils.isNotEmpty(categoryentryentity)) {
            Map<String, List<DynamicObject>> cardMap = categoryentryentity.stream().collect(Collectors.groupingBy(a -> a.getString("taxtype")));
            List<DynamicObject> cards = cardMap.get(VerificationTaxTypeEnums.getTypeByNumber(key));
            if (CollectionUtils.isNotEmpty(cards)) {
                DynamicObject card = cards.get(0);
                if ("0".equals(card.getString("enable"))) {
                    card.set("enable", "1");
                }
                DynamicObjectCollection qtsfEntity = getTaxTypeEntity(taxMain, "qtsfentity");
                // Loads the whole tpo_zspm catalogue from cache without a filter; it is then keyed
                // again by id string so it matches the grouping key below.
                Map<Object, DynamicObject> zspmMap = BusinessDataServiceHelper.loadFromCache("tpo_zspm",
                        "id,name,number", null);
                Map<String, DynamicObject> map = new HashMap<>();
                if (ObjectUtils.isNotEmpty(zspmMap)) {
                    for (Map.Entry<Object, DynamicObject> entry : zspmMap.entrySet()) {
                        map.put(entry.getValue().getString("id"), entry.getValue());
                    }
                }
                // Rows are not merged here, so two rows with the same zspm id that match an
                // existing entry fall into the fail branch.
                Map<String, List<DynamicObject>> sjZsxmcollect = data.stream().collect(Collectors.groupingBy(a -> a.getDynamicObject("zspm").getString("id")));

                if (CollectionUtils.isNotEmpty(qtsfEntity)) {
                    Map<String, List<DynamicObject>> qtsfZspmCollect = qtsfEntity.stream().filter(o -> EmptyCheckUtils.isNotEmpty(o.getDynamicObject("collectrate")))
                            .collect(Collectors.groupingBy(a -> a.getDynamicObject("collectrate").getString("id")));

                    for (Map.Entry<String, List<DynamicObject>> sjMap : sjZsxmcollect.entrySet()) {
                        String zspmKey = sjMap.getKey();
                        if (qtsfZspmCollect.containsKey(zspmKey)) {
                            // 数据一对一转换
                            if (qtsfZspmCollect.get(zspmKey).size() == 1 && sjMap.getValue().size() == 1) {
                                DynamicObject sjObj = sjMap.getValue().get(0);
                                DynamicObject qtsfObj = qtsfZspmCollect.get(zspmKey).get(0);
                                qtsfObj.set("taxperiod", sjObj.getString("taxlimit"));
                                qtsfObj.set("amountrate", sjObj.getString("taxrate"));
                                qtsfObj.set("effectivestart", sjObj.getDate("effectivedate"));
                                qtsfObj.set("effectiveend", sjObj.getDate("expirydate"));
                                sjObj.set(UPDATESTATUS, UPDATED);
                            }
                            // 数据转换异常
                            else {
                                for (DynamicObject obj : sjMap.getValue()) {
                                    obj.set(UPDATESTATUS, FAIL);
                                }
                            }
                        } else {
                            List<DynamicObject> sjObjs = sjMap.getValue();
                            for (DynamicObject sjObj : sjObjs) {
                                // The only condition for adding an entry is that the zspm exists
                                // in the catalogue; no date validity is checked, unlike the stamp
                                // duty rate lookup.
                                if (!map.containsKey(sjObj.getDynamicObject("zspm").getString("id"))) {
                                    sjObj.set(UPDATESTATUS, WITHOUT);
                                    sjObj.set(COMPARESTATUS, NODATA);
                                    continue;
                                }
                                DynamicObject entryObject = qtsfEntity.addNew();
                                entryObject.set("collectrate", map.get(sjObj.getDynamicObject("zspm").getString("id")));
                                entryObject.set("taxperiod", sjObj.getString("taxlimit"));
                                entryObject.set("amountrate", sjObj.getString("taxrate"));
                                entryObject.set("effectivestart", sjObj.getDate("effectivedate"));
                                entryObject.set("effectiveend", sjObj.getDate("expirydate"));
                                sjObj.set(UPDATESTATUS, UPDATED);
                            }
                        }
                    }
                }
                // 当其他税费为空时往其他税费里面写数据
                else {
                    // With no other tax entries yet, each row adds its own entry when its zspm
                    // exists in the catalogue.
                    for (DynamicObject sjObj : data) {
                        String zspmKey = sjObj.getDynamicObject("zspm").getString("id");
                        if (!map.containsKey(zspmKey)) {
                            sjObj.set(UPDATESTATUS, WITHOUT);
                            sjObj.set(COMPARESTATUS, NODATA);
                            continue;
                        }
                        DynamicObject entryObject = qtsfEntity.addNew();
                        entryObject.set("collectrate", map.get(zspmKey));
                        entryObject.set("taxperiod", sjObj.getString("taxlimit"));
                        entryObject.set("amountrate", sjObj.getString("taxrate"));
                        entryObject.set("effectivestart", sjObj.getDate("effectivedate"));
                        entryObject.set("effectiveend", sjObj.getDate("expirydate"));
                        sjObj.set(UPDATESTATUS, UPDATED);
                    }
                }
            }
        }
    }


    /**
     * Groups the category entries by taxtype; it returns null when taxMain is null or has no
     * entries, and the caller takes that null as the cue to mark all rows without.
     */
    private static Map<String, List<DynamicObject>> getTaxTypeCard(DynamicObject taxMain) {
        if (taxMain != null) {
            DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
            if (CollectionUtils.isNotEmpty(categoryentryentity)) {
                Map<String, List<DynamicObject>> cardMap = categoryentryentity.stream().collect(Collectors.groupingBy(a -> a.getString("taxtype")));
                return cardMap;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the named entry collection of the tax main, or null when taxMain is null.
     */
    private static DynamicObjectCollection getTaxTypeEntity(DynamicObject taxMain, String entityName) {
        if (taxMain != null) {
            return taxMain.getDynamicObjectCollection(entityName);
        }
        return null;
    }

    /**
     * Maps the row's taxlimit to the card's deadline code; any other value, including null, gives
     * an empty string.
     */
    private static String getDeadline(String taxlimit) {
        if ("month".equals(taxlimit)) {
            return "aysb";
        } else if ("season".equals(taxlimit)) {
            return "ajsb";
        } else if ("single".equals(taxlimit)) {
            return "acsb";
        } else {
            return "";
        }
    }


    /**
     * Builds the merged stamp duty row as a clone, so the original rows are not changed by the
     * merged dates; null input returns null.
     */
    public static DynamicObject copyData(DynamicObject declare) {
        if (declare == null) {
            return null;
        }
        CloneUtils cloneUtils = new CloneUtils(false, false);
        return (DynamicObject) cloneUtils.clone(declare);
    }
}
