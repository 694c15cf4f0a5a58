/*
 * Validates and saves batch-imported tax-subject rows, each keyed by organization and taxation
 * system. beforeSave calls queryGather once to bulk-query organizations, tax organizations,
 * taxation systems, tax categories, suppliers and customers, and to fill shared lists and maps
 * passed through a cache map. It then walks the rows, logging a failure and removing each row that
 * breaks a rule, and runs the surviving rows through checkFieldsBeforeSave and checkFields, which
 * gather required-field and reference errors into one message. save marks every row as initial,
 * delegates to the base save, and for saved records of taxation system "001" runs sync, versioning
 * and taxpayer-type updates.
 */
package kd.taxc.tctb.formplugin.org.ver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.taxmain.util.TaxVersionUtil;
import kd.taxc.tctb.business.util.UpgradeUtil;
import kd.taxc.tctb.formplugin.util.TaxPayerTypeUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Overrides beforeSave and save of the batch import base class; the static maps below supply the
 * field keys and localized labels that the required-field checks iterate over.
 */
public class OrgTaxVerImportPlugin extends BatchImportPlugin {
    /**
     * Main-information field keys mapped to their labels; checkFields requires all of them for
     * taxation system "001", and for other systems exempts most of them depending on
     * registerplace.
     */
    private static final Map<String, String> isEntityRelateFields = new HashMap<>();
    /**
     * Bank entry field keys and labels; every one is required on an entry, except tripleaggrement,
     * which is required only when that entry's taxacct flag is true.
     */
    private static final Map<String, String> bankInfoFields = new HashMap<>();
    /**
     * Shareholder field keys and labels, all required on every row of entryentity1.
     */
    private static final Map<String, String> shareHolderFields = new HashMap<>();
    /**
     * Fields each hwsentryentity row must carry; because hwstaxtype is among them, beforeSave can
     * read its number right after this check without its own null test.
     */
    public static final Map<String, String> hwsEntityFields = new HashMap<>();

    //税务组织查询字段
    private static final String BASTAX_TAXORG_FIELD =
            "id,org,taxpayer,istaxpayer,unifiedsocialcode,cmborgtype,status,isvirtual,"
                    + "taxpayerdetail,licensestatus,org_id,cmborgtype_id,entryentity,entryentity.entry_taxpayerdetail,"
                    + "entryentity.entry_taxationsys,entryentity.entry_unifiedsocialcode,"
                    + "entryentity.entry_status,entryentity.entry_istaxpayer,entryentity.entry_taxpayer";

    static {
        // Fills the label maps once at class load; each value is the text placed in a "please
        // fill" error when the matching key is missing.
        isEntityRelateFields.put("taxationsys", ResManager.loadKDString("税收制度", "OrgTaxVerImportPlugin_0", "taxc-tctb-formplugin", new Object[0]));
        isEntityRelateFields.put("accountingstandards", ResManager.loadKDString("适用会计准则或会计制度", "OrgTaxVerImportPlugin_1", "taxc-tctb-formplugin", new Object[0]));
        isEntityRelateFields.put("registertype", ResManager.loadKDString("登记注册类型", "OrgTaxVerImportPlugin_2", "taxc-tctb-formplugin", new Object[0]));
        isEntityRelateFields.put("registertime", ResManager.loadKDString("企业登记时间", "OrgTaxVerImportPlugin_3", "taxc-tctb-formplugin", new Object[0]));
        isEntityRelateFields.put("codeandname", ResManager.loadKDString("所属行业代码及名称", "OrgTaxVerImportPlugin_4", "taxc-tctb-formplugin", new Object[0]));
        isEntityRelateFields.put("registeraddress", ResManager.loadKDString("注册登记区域", "OrgTaxVerImportPlugin_5", "taxc-tctb-formplugin", new Object[0]));
        isEntityRelateFields.put("actualaddress", ResManager.loadKDString("企业实际经营区域", "OrgTaxVerImportPlugin_6", "taxc-tctb-formplugin", new Object[0]));
        isEntityRelateFields.put("taxoffice", ResManager.loadKDString("主管税务机关", "OrgTaxVerImportPlugin_7", "taxc-tctb-formplugin", new Object[0]));
        bankInfoFields.put("bankacct", ResManager.loadKDString("银行账号", "OrgTaxVerImportPlugin_8", "taxc-tctb-formplugin", new Object[0]));
        bankInfoFields.put("acctname", ResManager.loadKDString("账号名称", "OrgTaxVerImportPlugin_9", "taxc-tctb-formplugin", new Object[0]));
        bankInfoFields.put("bankname", ResManager.loadKDString("开户银行", "OrgTaxVerImportPlugin_10", "taxc-tctb-formplugin", new Object[0]));
        bankInfoFields.put("opendate", ResManager.loadKDString("开户时间", "OrgTaxVerImportPlugin_11", "taxc-tctb-formplugin", new Object[0]));
        bankInfoFields.put("taxacct", ResManager.loadKDString("缴税账户", "OrgTaxVerImportPlugin_12", "taxc-tctb-formplugin", new Object[0]));
        bankInfoFields.put("tripleaggrement", ResManager.loadKDString("三方协议号", "OrgTaxVerImportPlugin_13", "taxc-tctb-formplugin", new Object[0]));
        hwsEntityFields.put("hwstaxtype", ResManager.loadKDString("税种", "OrgTaxVerImportPlugin_14", "taxc-tctb-formplugin", new Object[0]));
        hwsEntityFields.put("hwsdeadline", ResManager.loadKDString("缴纳期限", "OrgTaxVerImportPlugin_15", "taxc-tctb-formplugin", new Object[0]));
        hwsEntityFields.put("hwsenable", ResManager.loadKDString("使用状态", "OrgTaxVerImportPlugin_16", "taxc-tctb-formplugin", new Object[0]));
        shareHolderFields.put("name", ResManager.loadKDString("股东名称", "OrgTaxVerImportPlugin_17", "taxc-tctb-formplugin", new Object[0]));
        shareHolderFields.put("fidtype", ResManager.loadKDString("证件类型", "OrgTaxVerImportPlugin_18", "taxc-tctb-formplugin", new Object[0]));
        shareHolderFields.put("idnumber", ResManager.loadKDString("证件号码", "OrgTaxVerImportPlugin_19", "taxc-tctb-formplugin", new Object[0]));
        shareHolderFields.put("investrate", ResManager.loadKDString("投资比例(%)", "OrgTaxVerImportPlugin_20", "taxc-tctb-formplugin", new Object[0]));
        shareHolderFields.put("nationality", ResManager.loadKDString("国籍", "OrgTaxVerImportPlugin_21", "taxc-tctb-formplugin", new Object[0]));
    }

    /**
     * Names the organization and taxation system as the default key fields of this import.
     */
    public String getDefaultKeyFields() {
        return "orgid,taxationsys";
    }

    @Override
    public String getBillFormId() {
        return super.getBillFormId();
    }

    @Override
    public String getDefaultImportType() {
        return super.getDefaultImportType();
    }

    /**
     * Returns true unconditionally, so batch mode is forced for this import.
     */
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * True only when the context options hold importtype equal to "new"; a missing or empty option
     * map, or a blank value, yields false. queryGather uses it to decide whether already stored
     * tax-subject records count toward the one-subject-per-taxation-system limit.
     */
    private boolean isNewType() {
        Map<String, Object> option = ctx.getOption();
        if (MapUtils.isEmpty(option)) {
            return false;
        }
        Object importtype = option.get("importtype");
        return StringUtils.isNotBlank(importtype) && StringUtils.equals("new", importtype.toString());
    }

    /**
     * Removes the row the iterator last returned, skipping the call when data is empty. Inside
     * beforeSave's loop the list still holds the current row, so the removal always happens there.
     * Removing through the iterator keeps the loop valid, and the removed rows are no longer in
     * the list passed to the base beforeSave.
     */
    private void remove(List<ImportBillData> data, Iterator<ImportBillData> partList) {
        if (ObjectUtils.isNotEmpty(data)) {
            partList.remove();
        }
    }

    /**
     * Bulk-loads every lookup beforeSave checks against, so each kind of reference is queried once
     * per batch rather than once per row. It reads the lists and maps from cacheMap by key and
     * fills them in place, so the caller sees the results through its own references; the keys
     * here must match those beforeSave stores.
     */
    private void queryGather(List<ImportBillData> billdatas, Map<String, Object> cacheMap) {
        List<String> taxationSysExpdateList = (List) cacheMap.get("taxationSysExpdateList");
        List<String> taxationSysNoExistList = (List) cacheMap.get("taxationSysNoExistList");
        List<String> taxationSysDisableList = (List) cacheMap.get("taxationSysDisableList");
        List<String> taxTypeExpdateList = (List) cacheMap.get("taxTypeExpdateList");
        List<String> taxTypeDisableList = (List) cacheMap.get("taxTypeDisableList");
        List<String> taxTypeNoExistList = (List) cacheMap.get("taxTypeNoExistList");
        List<String> orgNumberNoExistList = (List) cacheMap.get("orgNumberNoExistList");
        Map<String, String> taxTypeTaxationmap = (Map) cacheMap.get("taxTypeTaxationmap");
        Map<String, List<String>> orgTaxationMap = (Map) cacheMap.get("orgTaxationMap");
        Map<String, Map<String, Integer>> orgMainExistTaxationMap = (Map) cacheMap.get("orgMainExistTaxationMap");
        List<String> supplierDisableList = (List) cacheMap.get("supplierDisableList");
        List<String> supplierNoExistList = (List) cacheMap.get("supplierNoExistList");
        List<String> customerDisableList = (List) cacheMap.get("customerDisableList");
        List<String> customerNoExistList = (List) cacheMap.get("customerNoExistList");
        // Distinct reference numbers gathered across all rows; a row lacking a reference adds an
        // empty string, which the not-found filters below skip as blank.
        Set<String> orgNumberSet = new HashSet<>();
        Set<String> taxationsysNumerSet = new HashSet<>();
        Set<String> taxcategoriesNumberSet = new HashSet<>();
        Set<String> supplierNumberSet = new HashSet<>();
        Set<String> customerNumberSet = new HashSet<>();

        // One pass over the rows collects every reference number and counts each organization and
        // taxation-system pair.
        for (ImportBillData importBillData : billdatas) {
            JSONObject data = importBillData.getData();
            orgNumberSet.add(ObjectUtils.isNotEmpty(data.getJSONObject("orgid")) ? data.getJSONObject("orgid").getString("number") : "");
            taxationsysNumerSet.add(ObjectUtils.isNotEmpty(data.getJSONObject("taxationsys")) ? data.getJSONObject("taxationsys").getString("number") : "");
            supplierNumberSet.add(ObjectUtils.isNotEmpty(data.getJSONObject("acctsupplier")) ? data.getJSONObject("acctsupplier").getString("number") : "");
            customerNumberSet.add(ObjectUtils.isNotEmpty(data.getJSONObject("acctcustomer")) ? data.getJSONObject("acctcustomer").getString("number") : "");
            // Tax category numbers come only from hwsentryentity rows, so categoryentryentity
            // codes are not looked up here.
            if (data.containsKey("hwsentryentity")) {
                JSONArray hwsEnrtys = data.getJSONArray("hwsentryentity");
                if (ObjectUtils.isNotEmpty(hwsEnrtys)) {
                    for (int i = 0; i < hwsEnrtys.size(); ++i) {
                        JSONObject hwsEntry = hwsEnrtys.getJSONObject(i);
                        JSONObject hwstaxtype = hwsEntry.getJSONObject("hwstaxtype");
                        taxcategoriesNumberSet.add(ObjectUtils.isNotEmpty(hwstaxtype) ? hwstaxtype.getString("number") : "");
                    }
                }
            }

            // 统计每个组织下各税收制度在本次引入中的纳税主体数量
            if (ObjectUtils.isNotEmpty(data.getJSONObject("orgid"))
                    && ObjectUtils.isNotEmpty(data.getJSONObject("taxationsys"))) {
                String orgNumber = data.getJSONObject("orgid").getString("number");
                String taxationsysNumber = data.getJSONObject("taxationsys").getString("number");
                // Counting covers every row with both references, including rows beforeSave
                // rejects earlier or that are not main information. E.g. two rows for org A and
                // system X leave a count of 2, and beforeSave then fails each of them that reaches
                // the count check, not only the second.
                if (orgMainExistTaxationMap.containsKey(orgNumber)) {
                    Map<String, Integer> map = orgMainExistTaxationMap.get(orgNumber);
                    if (map.containsKey(taxationsysNumber)) {
                        map.put(taxationsysNumber, map.get(taxationsysNumber) + 1);
                    } else {
                        map.put(taxationsysNumber, 1);
                    }
                } else {
                    Map<String, Integer> map = new HashMap<>();
                    map.put(taxationsysNumber, 1);
                    orgMainExistTaxationMap.put(orgNumber, map);
                }
            }
        }

        // The set is non-empty whenever billdatas is, since each row adds a value. Numbers missing
        // from bos_org go to orgNumberNoExistList; when the query finds nothing at all, the whole
        // set is marked missing.
        if (ObjectUtils.isNotEmpty(orgNumberSet)) {
            QFilter numberQ = new QFilter("number", "in", orgNumberSet);
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    "bos_org", "number", new QFilter[]{numberQ});
            if (ObjectUtils.isNotEmpty(collection)) {
                Set<String> existNumbers = collection.stream().map(row1 -> row1.getString("number")).collect(Collectors.toSet());
                orgNumberSet.stream()
                        .filter(number -> StringUtils.isNotBlank(number) && !existNumbers.contains(number))
                        .forEach(orgNumberNoExistList::add);
            } else {
                orgNumberNoExistList.addAll(orgNumberSet);
            }

            // Selecting entry fields yields one result row per taxation-system entry, so each org
            // number collects the taxation-system numbers of its entries. An org appearing in this
            // result gets a key, and beforeSave reads an absent key as tax organization info not
            // yet generated.
            DynamicObjectCollection coll = QueryServiceHelper.query("bastax_taxorg",
                    "org.number,entryentity,entryentity.entry_taxationsys.number",
                    new QFilter[]{new QFilter("org.number", "in", orgNumberSet)});
            for (DynamicObject row : coll) {
                String orgNumber = row.getString("org.number");
                if (orgTaxationMap.containsKey(orgNumber)) {
                    orgTaxationMap.get(orgNumber).add(row.getString("entryentity.entry_taxationsys.number"));
                } else {
                    List<String> list = new ArrayList<>();
                    list.add(row.getString("entryentity.entry_taxationsys.number"));
                    orgTaxationMap.put(orgNumber, list);
                }
            }

            // In "new" mode, stored tctb_tax_main records add to the same counts: one import row
            // for an org and system that already has a stored record reaches 2 and is rejected. In
            // other modes only the rows of this batch are counted.
            if (isNewType()) {
                DynamicObjectCollection orgMainCol = QueryServiceHelper.query("tctb_tax_main",
                        "orgid.number,taxationsys.number",
                        new QFilter[]{new QFilter("orgid.number", "in", orgNumberSet)});
                for (DynamicObject row : orgMainCol) {
                    String orgNumber = row.getString("orgid.number");
                    String taxationsysNumber = row.getString("taxationsys.number");
                    if (orgMainExistTaxationMap.containsKey(orgNumber)) {
                        Map<String, Integer> map = orgMainExistTaxationMap.get(orgNumber);
                        if (map.containsKey(taxationsysNumber)) {
                            map.put(taxationsysNumber, map.get(taxationsysNumber) + 1);
                        } else {
                            map.put(taxationsysNumber, 1);
                        }
                    } else {
                        Map<String, Integer> map = new HashMap<>();
                        map.put(taxationsysNumber, 1);
                        orgMainExistTaxationMap.put(orgNumber, map);
                    }
                }
            }
        }

        // Each found row lands in at most one list: a disabled one (enable not "1") goes to the
        // disable list, otherwise it is marked expired when the current date falls outside its
        // active and expiry dates.
        if (ObjectUtils.isNotEmpty(taxationsysNumerSet)) {
            QFilter taxNumberQ = new QFilter("number", "in", taxationsysNumerSet);
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    "bd_taxationsys", "number,expdate,activedate,enable", new QFilter[]{taxNumberQ});
            for (DynamicObject row : collection) {
                if (!StringUtil.equalsIgnoreCase(row.getString("enable"), "1")) {
                    taxationSysDisableList.add(row.getString("number"));
                } else if (!DateUtils.isEffectiveDate(new Date(), row.getDate("activedate"), row.getDate("expdate"))) {
                    taxationSysExpdateList.add(row.getString("number"));
                }
            }

            // Numbers the query did not return are recorded as not existing, skipping blank ones;
            // when the query returns nothing, the whole set is added instead.
            if (ObjectUtils.isNotEmpty(collection)) {
                Set<String> existNumbers = collection.stream().map(row1 -> row1.getString("number")).collect(Collectors.toSet());
                taxationsysNumerSet.stream()
                        .filter(number -> StringUtils.isNotBlank(number) && !existNumbers.contains(number))
                        .forEach(taxationSysNoExistList::add);
            } else {
                taxationSysNoExistList.addAll(taxationsysNumerSet);
            }
        }

        // Suppliers and customers are checked only for existence and enable status, with no date
        // window.
        if (ObjectUtils.isNotEmpty(supplierNumberSet)) {
            QFilter supplierNumberQ = new QFilter("number", "in", supplierNumberSet);
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    "bd_supplier", "number,enable", new QFilter[]{supplierNumberQ});
            for (DynamicObject row : collection) {
                if (!StringUtil.equalsIgnoreCase(row.getString("enable"), "1")) {
                    supplierDisableList.add(row.getString("number"));
                }
            }
            if (ObjectUtils.isNotEmpty(collection)) {
                Set<String> existNumbers = collection.stream().map(row1 -> row1.getString("number")).collect(Collectors.toSet());
                supplierNumberSet.stream()
                        .filter(number -> StringUtils.isNotBlank(number) && !existNumbers.contains(number))
                        .forEach(supplierNoExistList::add);
            } else {
                supplierNoExistList.addAll(supplierNumberSet);
            }
        }

        if (ObjectUtils.isNotEmpty(customerNumberSet)) {
            QFilter customerNumberQ = new QFilter("number", "in", customerNumberSet);
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    "bd_customer", "number,enable", new QFilter[]{customerNumberQ});
            for (DynamicObject row : collection) {
                if (!StringUtil.equalsIgnoreCase(row.getString("enable"), "1")) {
                    customerDisableList.add(row.getString("number"));
                }
            }
            if (ObjectUtils.isNotEmpty(collection)) {
                Set<String> existNumbers = collection.stream().map(row1 -> row1.getString("number")).collect(Collectors.toSet());
                customerNumberSet.stream()
                        .filter(number -> StringUtils.isNotBlank(number) && !existNumbers.contains(number))
                        .forEach(customerNoExistList::add);
            } else {
                customerNoExistList.addAll(customerNumberSet);
            }
        }

        // Only enabled, currently effective categories enter taxTypeTaxationmap, mapping category
        // number to its taxation-system number; disabled and expired ones go to their own lists,
        // which beforeSave tests before it uses this map.
        if (!ObjectUtils.isEmpty(taxcategoriesNumberSet)) {
            QFilter taxNumberQ = new QFilter("number", "in", taxcategoriesNumberSet);
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    "bd_taxcategory", "number,taxationsysid.number,activedate,expdate,enable", new QFilter[]{taxNumberQ});
            for (DynamicObject row : collection) {
                String number = row.getString("number");
                if (!StringUtil.equalsIgnoreCase(row.getString("enable"), "1")) {
                    taxTypeDisableList.add(number);
                } else if (!DateUtils.isEffectiveDate(new Date(), row.getDate("activedate"), row.getDate("expdate"))) {
                    taxTypeExpdateList.add(number);
                } else {
                    taxTypeTaxationmap.put(row.getString("number"), row.getString("taxationsysid.number"));
                }
            }

            if (ObjectUtils.isNotEmpty(collection)) {
                Set<String> existNumbers = collection.stream().map(row1 -> row1.getString("number")).collect(Collectors.toSet());
                taxcategoriesNumberSet.stream()
                        .filter(number -> StringUtils.isNotBlank(number) && !existNumbers.contains(number))
                        .forEach(taxTypeNoExistList::add);
            } else {
                taxTypeNoExistList.addAll(taxcategoriesNumberSet);
            }
        }
    }

    /**
     * Validates rows in place, removing each failing row after logging against its start index,
     * then passes the remaining rows to the base beforeSave. The checks run in a fixed order and
     * stop at the first failure per row, so most rejected rows carry one message; missing hws
     * fields on an entry and the combined output of checkFieldsBeforeSave are logged together.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        if (ObjectUtils.isNotEmpty(billdatas)) {
            // Result containers for queryGather, shared by reference through cacheMap, so the loop
            // below reads what queryGather wrote into them.
            List<String> orgNumberNoExistList = new ArrayList<>();
            List<String> taxationSysExpdateList = new ArrayList<>();
            List<String> taxationSysNoExistList = new ArrayList<>();
            List<String> taxationSysDisableList = new ArrayList<>();
            List<String> taxTypeExpdateList = new ArrayList<>();
            List<String> taxTypeDisableList = new ArrayList<>();
            List<String> taxTypeNoExistList = new ArrayList<>();
            List<String> supplierDisableList = new ArrayList<>();
            List<String> supplierNoExistList = new ArrayList<>();
            List<String> customerDisableList = new ArrayList<>();
            List<String> customerNoExistList = new ArrayList<>();
            Map<String, String> taxTypeTaxationmap = new HashMap<>();
            Map<String, List<String>> orgTaxationMap = new HashMap<>();
            Map<String, Map<String, Integer>> orgMainExistTaxationMap = new HashMap<>();
            Map<String, Object> cacheMap = new HashMap<>(10);
            cacheMap.put("orgNumberNoExistList", orgNumberNoExistList);
            cacheMap.put("taxationSysExpdateList", taxationSysExpdateList);
            cacheMap.put("taxationSysNoExistList", taxationSysNoExistList);
            cacheMap.put("taxationSysDisableList", taxationSysDisableList);
            cacheMap.put("taxTypeExpdateList", taxTypeExpdateList);
            cacheMap.put("taxTypeDisableList", taxTypeDisableList);
            cacheMap.put("taxTypeNoExistList", taxTypeNoExistList);
            cacheMap.put("supplierDisableList", supplierDisableList);
            cacheMap.put("supplierNoExistList", supplierNoExistList);
            cacheMap.put("customerDisableList", customerDisableList);
            cacheMap.put("customerNoExistList", customerNoExistList);
            cacheMap.put("taxTypeTaxationmap", taxTypeTaxationmap);
            cacheMap.put("orgTaxationMap", orgTaxationMap);
            cacheMap.put("orgMainExistTaxationMap", orgMainExistTaxationMap);
            queryGather(billdatas, cacheMap);
            Iterator<ImportBillData> it = billdatas.iterator();

            while (it.hasNext()) {
                ImportBillData importBillData = it.next();
                int index = importBillData.getStartIndex();
                JSONObject data = importBillData.getData();
                // A row is main information when it carries either tax entry collection; only
                // those rows go through the taxation-system, supplier, customer, tax-entry and
                // uniqueness checks, while every row gets the organization checks.
                boolean isMainInfo = false;
                if (data.containsKey("hwsentryentity")) {
                    isMainInfo = true;
                } else if (data.containsKey("categoryentryentity")) {
                    isMainInfo = true;
                }

                JSONObject orgJson = data.getJSONObject("orgid");
                if (ObjectUtils.isEmpty(orgJson)) {
                    logger.log(index, ResManager.loadKDString("组织编码不能为空。", "OrgTaxVerImportPlugin_22", "taxc-tctb-formplugin", new Object[0])).fail();
                    this.remove(billdatas, it);
                    continue;
                }

                // Org numbers missing from bos_org were collected in queryGather, so this is a
                // list lookup with no query.
                if (orgNumberNoExistList.contains(orgJson.getString("number"))) {
                    logger.log(index, String.format(ResManager.loadKDString("组织编码%1$s不存在，请修改。", "OrgTaxVerImportPlugin_23", "taxc-tctb-formplugin", new Object[0]), orgJson.getString("number"))).fail();
                    this.remove(billdatas, it);
                    continue;
                }

                String orgNumber = orgJson.getString("number");
                // Reached only after the existence check, so a failure here means the org exists
                // but had no tax-organization row in queryGather's result.
                if (!orgTaxationMap.containsKey(orgNumber)) {
                    logger.log(index, String.format(ResManager.loadKDString("组织编码%1$s的税务组织信息未生成，请先同步税务组织。", "OrgTaxVerImportPlugin_24", "taxc-tctb-formplugin", new Object[0]), orgNumber)).fail();
                    this.remove(billdatas, it);
                    continue;
                }

                if (isMainInfo) {
                    JSONObject taxationSysJson = data.getJSONObject("taxationsys");
                    if (ObjectUtils.isEmpty(taxationSysJson)) {
                        logger.log(index, ResManager.loadKDString("税收制度编码不能为空。", "OrgTaxVerImportPlugin_25", "taxc-tctb-formplugin", new Object[0])).fail();
                        this.remove(billdatas, it);
                        continue;
                    }

                    // Not-found, expired and disabled are tested in that order; queryGather puts
                    // each found number in at most one of the last two lists.
                    String taxationNumber = taxationSysJson.getString("number");
                    if (taxationSysNoExistList.contains(taxationNumber)) {
                        logger.log(index, String.format(ResManager.loadKDString("税收制度编码%1$s不存在,请修改。", "OrgTaxVerImportPlugin_26", "taxc-tctb-formplugin", new Object[0]), taxationNumber)).fail();
                        this.remove(billdatas, it);
                        continue;
                    }

                    if (taxationSysExpdateList.contains(taxationNumber)) {
                        logger.log(index, String.format(ResManager.loadKDString("税收制度编码%1$s已失效,请修改。", "OrgTaxVerImportPlugin_27", "taxc-tctb-formplugin", new Object[0]), taxationNumber)).fail();
                        this.remove(billdatas, it);
                        continue;
                    }

                    if (taxationSysDisableList.contains(taxationNumber)) {
                        logger.log(index, String.format(ResManager.loadKDString("税收制度编码%1$s未启用,请修改。", "OrgTaxVerImportPlugin_28", "taxc-tctb-formplugin", new Object[0]), taxationNumber)).fail();
                        this.remove(billdatas, it);
                        continue;
                    }

                    // The taxation system must be one of the organization's tax-organization
                    // entries; the key is present because of the earlier orgTaxationMap check.
                    if (!orgTaxationMap.get(orgJson.getString("number")).contains(taxationNumber)) {
                        logger.log(index, String.format(ResManager.loadKDString("组织编码%1$s未维护对应的税收制度%2$s。", "OrgTaxVerImportPlugin_29", "taxc-tctb-formplugin", new Object[0]), orgJson.getString("number"), taxationNumber)).fail();
                        this.remove(billdatas, it);
                        continue;
                    }

                    // Supplier and customer references are optional and checked only when present,
                    // each first for existence, then for enable status.
                    JSONObject acctsupplier = data.getJSONObject("acctsupplier");
                    if (ObjectUtils.isNotEmpty(acctsupplier)) {
                        String supplierNumber = acctsupplier.getString("number");
                        if (supplierNoExistList.contains(supplierNumber)) {
                            logger.log(index, String.format(ResManager.loadKDString("供应商编码%1$s不存在,请修改。", "OrgTaxVerImportPlugin_43", "taxc-tctb-formplugin", new Object[0]), supplierNumber)).fail();
                            this.remove(billdatas, it);
                            continue;
                        }

                        if (supplierDisableList.contains(supplierNumber)) {
                            logger.log(index, String.format(ResManager.loadKDString("供应商编码%1$s未启用,请修改。", "OrgTaxVerImportPlugin_44", "taxc-tctb-formplugin", new Object[0]), supplierNumber)).fail();
                            this.remove(billdatas, it);
                            continue;
                        }
                    }

                    JSONObject acctcustomer = data.getJSONObject("acctcustomer");
                    if (ObjectUtils.isNotEmpty(acctcustomer)) {
                        String customerNumber = acctcustomer.getString("number");
                        if (customerNoExistList.contains(customerNumber)) {
                            logger.log(index, String.format(ResManager.loadKDString("客户编码%1$s不存在,请修改。", "OrgTaxVerImportPlugin_45", "taxc-tctb-formplugin", new Object[0]), customerNumber)).fail();
                            this.remove(billdatas, it);
                            continue;
                        }

                        if (customerDisableList.contains(customerNumber)) {
                            logger.log(index, String.format(ResManager.loadKDString("客户编码%1$s未启用,请修改。", "OrgTaxVerImportPlugin_46", "taxc-tctb-formplugin", new Object[0]), customerNumber)).fail();
                            this.remove(billdatas, it);
                            continue;
                        }
                    }

                    // Taxation system "001" must come through the template with
                    // categoryentryentity and any other system through the one with
                    // hwsentryentity; a row carrying the other collection is rejected with a
                    // message naming the right template.
                    boolean chinaAtionFlag = isChinaAtionFlag(taxationNumber);
                    if (chinaAtionFlag) {
                        if (data.containsKey("hwsentryentity")) {
                            logger.log(index, ResManager.loadKDString("请选择主信息和税种信息模板进行引入数据。", "OrgTaxVerImportPlugin_30", "taxc-tctb-formplugin", new Object[0])).fail();
                            this.remove(billdatas, it);
                            continue;
                        }
                    } else {
                        if (data.containsKey("categoryentryentity")) {
                            logger.log(index, ResManager.loadKDString("请选择主信息和税种信息（海外税）模板进行引入数据。", "OrgTaxVerImportPlugin_31", "taxc-tctb-formplugin", new Object[0])).fail();
                            this.remove(billdatas, it);
                            continue;
                        }

                        // The row fails at the first hws entry with missing fields, logging all of
                        // that entry's missing labels together through logAll.
                        List<ImportLogger.ImportLog> importLogList = new ArrayList<>();
                        JSONArray hwsEnrtys = data.getJSONArray("hwsentryentity");
                        if (ObjectUtils.isNotEmpty(hwsEnrtys)) {
                            // isContinue carries a failure out of the inner for loop, since a
                            // continue inside it would only move to the next entry rather than the
                            // next row.
                            boolean isContinue = false;

                            for (int i = 0; i < hwsEnrtys.size(); ++i) {
                                JSONObject hwsEntry = hwsEnrtys.getJSONObject(i);
                                for (Map.Entry<String, String> entry : hwsEntityFields.entrySet()) {
                                    if (null == hwsEntry.get(entry.getKey())) {
                                        ImportLogger.ImportLog importLog = new ImportLogger.ImportLog(String.format(ResManager.loadKDString("请填写：\"%s\"。", "OrgTaxVerImportPlugin_32", "taxc-tctb-formplugin", new Object[0]), entry.getValue()));
                                        importLogList.add(importLog);
                                    }
                                }

                                if (ObjectUtils.isNotEmpty(importLogList)) {
                                    logger.logAll(index, importLogList).fail();
                                    this.remove(billdatas, it);
                                    isContinue = true;
                                    break;
                                }

                                // hwstaxtype is non-null here because it is one of the required
                                // hws fields checked just above.
                                JSONObject hwstaxTypeJson = hwsEntry.getJSONObject("hwstaxtype");
                                String hwsTaxTypeNumber = hwstaxTypeJson.getString("number");
                                if (taxTypeNoExistList.contains(hwsTaxTypeNumber)) {
                                    logger.log(index, String.format(ResManager.loadKDString("税种编码%1$s不存在,请修改。", "OrgTaxVerImportPlugin_33", "taxc-tctb-formplugin", new Object[0]), hwsTaxTypeNumber)).fail();
                                    this.remove(billdatas, it);
                                    isContinue = true;
                                    break;
                                }

                                if (taxTypeExpdateList.contains(hwsTaxTypeNumber)) {
                                    logger.log(index, String.format(ResManager.loadKDString("税种编码%1$s已失效,请修改。", "OrgTaxVerImportPlugin_34", "taxc-tctb-formplugin", new Object[0]), hwsTaxTypeNumber)).fail();
                                    this.remove(billdatas, it);
                                    isContinue = true;
                                    break;
                                }

                                if (taxTypeDisableList.contains(hwsTaxTypeNumber)) {
                                    logger.log(index, String.format(ResManager.loadKDString("税种编码%1$s未启用,请修改。", "OrgTaxVerImportPlugin_35", "taxc-tctb-formplugin", new Object[0]), hwsTaxTypeNumber)).fail();
                                    this.remove(billdatas, it);
                                    isContinue = true;
                                    break;
                                }

                                // Applies only to enabled, effective categories, the only ones in
                                // the map. String.contains compares the category's taxation-system
                                // number with the row's, e.g. a category mapped to "002" fails a
                                // row for "001".
                                if (taxTypeTaxationmap.containsKey(hwsTaxTypeNumber)
                                        && !taxTypeTaxationmap.get(hwsTaxTypeNumber).contains(taxationNumber)) {
                                    logger.log(index, String.format(ResManager.loadKDString("税种编码%1$s未维护对应的税收制度%2$s。", "OrgTaxVerImportPlugin_36", "taxc-tctb-formplugin", new Object[0]), hwsTaxTypeNumber, taxationNumber)).fail();
                                    this.remove(billdatas, it);
                                    isContinue = true;
                                    break;
                                }
                            }

                            if (isContinue) {
                                continue;
                            }
                        }
                    }

                    // Rejects the row when its org and taxation system were counted more than once
                    // in queryGather, e.g. two rows for the same pair, or in "new" mode one row
                    // plus a stored record; a count of 1 passes.
                    if (orgMainExistTaxationMap.containsKey(orgNumber) && ObjectUtils.isNotEmpty(orgMainExistTaxationMap.get(orgNumber))
                            && ObjectUtils.isNotEmpty(orgMainExistTaxationMap.get(orgNumber).get(taxationNumber))) {
                        Integer count = orgMainExistTaxationMap.get(orgNumber).get(taxationNumber);
                        if (count > 1) {
                            logger.log(index, String.format(ResManager.loadKDString("税收制度编码%1$s只能维护一个纳税主体信息。", "OrgTaxVerImportPlugin_37", "taxc-tctb-formplugin", new Object[0]), taxationNumber)).fail();
                            this.remove(billdatas, it);
                            continue;
                        }
                    }
                }

                // Field-level checks run last, only for rows that passed everything above, and
                // return all their errors as one newline-joined message.
                Optional<String> checkResult = checkFieldsBeforeSave(data, isMainInfo);
                if (checkResult.isPresent()) {
                    logger.log(index, checkResult.get()).fail();
                    this.remove(billdatas, it);
                }
            }
        }
        // Runs even when billdatas is null or empty, so the base handling always gets whatever
        // rows remain.
        super.beforeSave(billdatas, logger);
    }

    /**
     * Gathers field errors into a builder and returns them as one string, or empty when there are
     * none. For main information it reads orgid and taxationsys without null checks, relying on
     * beforeSave having already rejected rows that lack them.
     */
    private Optional<String> checkFieldsBeforeSave(JSONObject data, boolean isMainInfo) {
        StringBuilder errors = new StringBuilder();
        if (isMainInfo) {
            String orgNumber = data.getJSONObject("orgid").getString("number");
            // The raw taxationsys value is read as a string only to test that it is not blank
            // further down.
            String taxationsys = data.getString("taxationsys");
            String taxationNumber = data.getJSONObject("taxationsys").getString("number");
            // Loads the org by number, then the tax organization whose id equals that org id.
            DynamicObject[] orgObj = BusinessDataServiceHelper.load("bos_org", "id", new QFilter[]{new QFilter("number", "=", orgNumber)});
            if (EmptyCheckUtils.isNotEmpty(orgObj)) {
                Long orgid = orgObj[0].getLong("id");
                DynamicObject[] taxorgs = BusinessDataServiceHelper.load("bastax_taxorg", BASTAX_TAXORG_FIELD, new QFilter[]{new QFilter("id", "=", orgid)});
                if (EmptyCheckUtils.isEmpty(taxorgs)) {
                    errors.append(ResManager.loadKDString("税务组织信息未生成，请先同步税务组织。", "OrgTaxVerImportPlugin_38", "taxc-tctb-formplugin", new Object[0]));
                } else {
                    // Finds the tax-organization entry for the row's taxation system; its taxpayer
                    // flag selects the main-information rules in checkFields when true and the
                    // bank and shareholder rules when false. With no matching entry, checkFields
                    // is not called for this row.
                    Optional<DynamicObject> entry = taxorgs[0].getDynamicObjectCollection("entryentity")
                            .stream()
                            .filter(v -> taxationNumber.equals(v.getString("entry_taxationsys.number")))
                            .findFirst();
                    if (entry.isPresent()) {
                        DynamicObject dynamicObject = entry.get();
                        checkFields(data, dynamicObject.getBoolean("entry_istaxpayer"), errors);
                    }

                }
            } else {
                // With no org found, only the bank and shareholder rules apply.
                checkFields(data, false, errors);
            }

            // The category-id check applies only to system "001" rows that carry category entries
            // and only when a tctb_tax_main record numbered with the org number already exists.
            if (StringUtil.isNotBlank(taxationsys)) {
                boolean chinaAtionFlag = isChinaAtionFlag(taxationNumber);
                if (chinaAtionFlag) {
                    JSONArray categories = data.getJSONArray("categoryentryentity");
                    if (null != categories && categories.size() > 0 && this.exist(orgNumber)) {
                        this.checkInnerIdExist(errors, categories, orgNumber);
                    }
                }
            }
        } else {
            // Rows that are not main information get only the bank and shareholder checks.
            this.checkFields(data, false, errors);
        }

        return errors.length() > 0 ? Optional.of(errors.toString()) : Optional.empty();
    }

    /**
     * Sets isinitial on each row's data before the base save writes it, then post-processes the
     * saved records when the save succeeds.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        if (EmptyCheckUtils.isNotEmpty(rowdatas)) {
            //isinitial设置为true
            for (ImportBillData importBillData : rowdatas) {
                JSONObject data = importBillData.getData();
                data.put("isinitial", Boolean.TRUE);
            }
            ApiResult result = super.save(rowdatas, logger);
            if (result.getSuccess()) {
                // The success result's data is cast to a list of maps, each holding a saved
                // record's Long id under "id".
                List<Long> ids = ((List<Map<String, Object>>) result.getData()).stream().map(v -> (Long) v.get("id")).collect(Collectors.toList());
                if (EmptyCheckUtils.isNotEmpty(ids)) {
                    for (Long id : ids) {
                        // Each record gets its own try, so a KDBizException for one id is dropped
                        // and the remaining ids are still processed.
                        try {
                            DynamicObject taxMainInfo = TaxPayerTypeUtil.getTaxMainInfoById(id);
                            // Only records of taxation system "001" get the follow-up: initial
                            // sync over their category entries, a new version save, then the
                            // taxpayer-type update.
                            if (isChinaAtionFlag(taxMainInfo.getString("taxationsys.number"))) {
                                // 组织id
                                Long orgid = taxMainInfo.getLong("orgid.id");
                                // 税种分录
                                DynamicObjectCollection curDataCollection = taxMainInfo.getDynamicObjectCollection("categoryentryentity");
                                // 执行初始化同步数据
                                UpgradeUtil.executeInitSyncTask(curDataCollection);
                                // 保存新版本
                                String effectiveDate = TaxVersionUtil.saveTaxLastVersion(null, id);
                                // Takes the effective date returned by saveTaxLastVersion, so it
                                // has to run after the version is saved.
                                TaxPayerTypeUtil.uodateNsrType(orgid, curDataCollection, effectiveDate);
                            }
                        } catch (KDBizException ignored) {
                        }
                    }
                }
            }
            return result;
        }
        // Null or empty input goes straight to the base save without the initial flag.
        return super.save(rowdatas, logger);
    }

    /**
     * True only for taxation-system number "001", compared exactly and case-sensitively; a null
     * number gives false.
     */
    private boolean isChinaAtionFlag(String taxationNumber) {
        if (Objects.equals("001", taxationNumber)) {
            return true;
        }
        return false;
    }

    /**
     * Appends one error and stops at the first category entry whose id is empty; when every entry
     * carries an id, nothing is added.
     */
    private void checkInnerIdExist(StringBuilder errors, JSONArray categories, String orgNumber) {
        for (int i = 0; i < categories.size(); ++i) {
            JSONObject info = categories.getJSONObject(i);
            if (StringUtil.isEmpty(info.getString("id"))) {
                String message = String.format(ResManager.loadKDString("组织编码：%s已存在，请填写完整相关联的税种内码",
                                "OrgTaxVerImportPlugin_39", "taxc-tctb-formplugin", new Object[0]), orgNumber);
                errors.append(message).append("\n");
                return;
            }
        }
    }

    /**
     * Appends missing-field and reference errors to errors and returns the same builder. The flag
     * selects main-information rules when true and bank-entry plus shareholder rules when false.
     */
    private StringBuilder checkFields(JSONObject data, boolean isMainInfo, StringBuilder errors) {
        JSONArray bankInfos;
        JSONArray shareHolders;
        if (isMainInfo) {
            String taxationNumber = data.getJSONObject("taxationsys").getString("number");
            String taxationName = data.getJSONObject("taxationsys").getString("name");

            for (Map.Entry<String, String> entry : isEntityRelateFields.entrySet()) {
                // For systems other than "001" (compared ignoring case), four fields are always
                // exempt and three more unless registerplace is TRUE. E.g. registerplace absent:
                // only taxationsys is required; registerplace TRUE: taxationsys, registertime,
                // registeraddress and actualaddress. For "001" every field in the map is required.
                if (!StringUtil.equalsIgnoreCase(taxationNumber, "001")) {
                    List<String> list = Lists.newArrayList(new String[]{"taxoffice", "accountingstandards", "registertype", "codeandname"});
                    if (!Boolean.TRUE.equals(data.getBoolean("registerplace"))) {
                        list.add("registertime");
                        list.add("registeraddress");
                        list.add("actualaddress");
                    }

                    if (!list.contains(entry.getKey()) && null == data.get(entry.getKey())) {
                        String message = String.format(ResManager.loadKDString("请填写：\"%s\"。", "OrgTaxVerImportPlugin_32", "taxc-tctb-formplugin", new Object[0]), entry.getValue());
                        errors.append(message).append("\n");
                    }
                } else if (null == data.get(entry.getKey())) {
                    String message = String.format(ResManager.loadKDString("请填写：\"%s\"。", "OrgTaxVerImportPlugin_32", "taxc-tctb-formplugin", new Object[0]), entry.getValue());
                    errors.append(message).append("\n");
                }
            }

            // The register type must be one of those defined for the row's taxation system; the
            // query does not filter on enable, so the match is on number alone.
            if (ObjectUtils.isNotEmpty(data.getJSONObject("registertype"))) {
                String registertypeNumber = data.getJSONObject("registertype").getString("number");
                String registertypeName = data.getJSONObject("registertype").getString("name");
                DynamicObject[] registerTypes = BusinessDataServiceHelper.load(
                        "tax_info_registertype", "id,number,name,enable,taxationsys", new QFilter[]{new QFilter("taxationsys.number", "=", taxationNumber)});
                List<String> registNumberList = Arrays.stream(registerTypes).map((type) -> {
                    return type.getString("number");
                }).collect(Collectors.toList());
                if (!registNumberList.contains(registertypeNumber)) {
                    String message = String.format(ResManager.loadKDString("税收制度%1$s，不存在登记注册类型%2$s，请重新输入", "OrgTaxVerImportPlugin_40", "taxc-tctb-formplugin", new Object[0]), taxationName, registertypeName);
                    errors.append(message).append("\n");
                }
            }
        } else {
            // Bank entries: a missing taxacct is written back as false into the row's entry JSON
            // before it is counted and used below.
            bankInfos = data.getJSONArray("entryentity");
            if (null != bankInfos) {
                int count = 0;

                JSONObject info;
                for (int i = 0; i < bankInfos.size(); ++i) {
                    info = bankInfos.getJSONObject(i);
                    if (Objects.isNull(info.get("taxacct"))) {
                        info.put("taxacct", false);
                    }

                    Boolean taxacctFlag = (Boolean) info.get("taxacct");
                    if (taxacctFlag) {
                        ++count;
                    }

                    // Entries with taxacct false may leave tripleaggrement empty; entries with
                    // taxacct true need every field, tripleaggrement included.
                    for (Map.Entry<String, String> entry : bankInfoFields.entrySet()) {
                        if (!taxacctFlag) {
                            if (!"tripleaggrement".equals(entry.getKey()) && null == info.get(entry.getKey())) {
                                String message = String.format(ResManager.loadKDString("请填写：\"%s\"。", "OrgTaxVerImportPlugin_32", "taxc-tctb-formplugin", new Object[0]), entry.getValue());
                                errors.append(message).append("\n");
                            }
                        } else if (null == info.get(entry.getKey())) {
                            String message = String.format(ResManager.loadKDString("请填写：\"%s\"。", "OrgTaxVerImportPlugin_32", "taxc-tctb-formplugin", new Object[0]), entry.getValue());
                            errors.append(message).append("\n");
                        }
                    }
                }

                // More than one entry with taxacct true is an error, e.g. three entries flagged
                // true, false, true give a count of 2.
                if (count > 1) {
                    String message = String.format(ResManager.loadKDString("每个纳税主体只能有一个银行信息打开缴款账户开关",
                            "OrgTaxVerImportPlugin_41", "taxc-tctb-formplugin", new Object[0]));
                    errors.append(message).append("\n");
                }
            }

            // Shareholder entries in entryentity1 need every field in shareHolderFields; each
            // missing field adds its own message.
            shareHolders = data.getJSONArray("entryentity1");
            if (null != shareHolders) {
                for (int i = 0; i < shareHolders.size(); ++i) {
                    for (Map.Entry<String, String> entry : shareHolderFields.entrySet()) {
                        JSONObject holder = shareHolders.getJSONObject(i);
                        Object obj = holder.get(entry.getKey());
                        if (null == obj) {
                            String message = String.format(ResManager.loadKDString("请填写：\"%s\"。", "OrgTaxVerImportPlugin_32", "taxc-tctb-formplugin", new Object[0]), entry.getValue());
                            errors.append(message).append("\n");
                        }
                    }
                }
            }
        }

        return errors;
    }


    /**
     * True when a tctb_tax_main record exists whose number equals the given org number.
     */
    private boolean exist(String orgNumber) {
        return null != QueryServiceHelper.queryOne("tctb_tax_main",
                "id", new QFilter[]{new QFilter("number", "=", orgNumber)});
    }
}
