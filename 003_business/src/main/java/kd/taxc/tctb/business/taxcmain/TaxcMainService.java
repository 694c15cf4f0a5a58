/*
 * Static helpers decide whether tax-subject DynamicObjects qualify for a tax system. They read the
 * rows of taxorg.entryentity (entry_status, entry_istaxpayer, entry_taxationsys.id), flags on the
 * doc itself and its categoryentryentity tax-type rows. Array filters loop over the docs and
 * delegate to single-doc predicates: the filter* predicates return FALSE on failure, while the is*
 * checks throw KDBizException with an error code. Some filters also trim a doc's category rows in
 * place, so the objects passed in are changed. The file also builds a per-org tax-type enablement
 * map, a missing-field error message and an org plus system key.
 */
package kd.taxc.tctb.business.taxcmain;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.BillStatusConstant;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.errorcode.TctbErrorCode;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and no fields, so calls share no state beyond the DynamicObjects
 * passed in; the filterTaxtype variants and filterCategory are the methods that rewrite entry
 * collections on those objects.
 */
public class TaxcMainService {

    /**
     * 查询纳税主体过滤单据状态和使用状态和是否纳税人的记录 根据业务需求组合使用
     * 
     * @param doc 纳税主体
     * @param taxationsysId 税制ID
     * @return Boolean
     */
    public static Boolean isBillStatusAndStatusAndIsTaxPayer(DynamicObject doc, Long taxationsysId) {
        // isBillStatusAndStatus throws for any non-null doc that fails its checks, and isTaxPayer
        // throws on failure, so this returns TRUE or raises KDBizException. FALSE comes back only
        // for a null doc, where the first call returns FALSE and && skips isTaxPayer.
        if (isBillStatusAndStatus(doc, taxationsysId) && isTaxPayer(doc, taxationsysId)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 纳税主体过滤单据状态和使用状态和是否纳税人的记录 根据业务需求组合使用
     * 
     * @param docs docs 纳税主体
     * @param taxationsysId 税制ID
     * @return DynamicObject[]
     */
    public static DynamicObject[] filterBillStatusAndStatusAndIsTaxPayer(DynamicObject[] docs, Long taxationsysId) {
        // Lenient counterpart of the single-doc check: the filter* predicates return FALSE instead
        // of throwing, so failing docs are dropped and input order is kept; null or empty input
        // gives an empty array, never null.
        List<DynamicObject> list = new ArrayList<>();
        if (docs != null && docs.length > 0) {
            for (DynamicObject doc : docs) {
                // Both predicates use the same taxationsysId but may be satisfied by different
                // taxorg rows, one with entry_status "1" and another flagged as taxpayer.
                if (filterBillStatusAndStatus(doc, taxationsysId) && filterTaxPayer(doc, taxationsysId)) {
                    list.add(doc);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 纳税主体过滤是否纳税人的记录 只考虑是否纳税人,是否启用不管
     * 
     * @param docs docs 纳税主体
     * @param taxationsysId 税制ID
     * @return DynamicObject[]
     */
    public static DynamicObject[] filterTaxPayer(DynamicObject[] docs, Long taxationsysId) {
        // Ignores bill status and entry_status entirely; only entry_istaxpayer for the given
        // system, or for any system when taxationsysId is null, decides.
        List<DynamicObject> list = new ArrayList<>();
        if (docs != null && docs.length > 0) {
            for (DynamicObject doc : docs) {
                if (filterTaxPayer(doc, taxationsysId)) {
                    list.add(doc);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 查询纳税主体过滤单据状态和使用状态和是否纳税人的记录 根据业务需求组合使用
     * 
     * @param docs docs 纳税主体
     * @param taxationsysId 税制ID
     * @param isIncludeTaxationsys 是否包含税制
     * @return DynamicObject[]
     */
    public static DynamicObject[] filterBillStatusAndStatusAndIsTaxPayer(DynamicObject[] docs, Long taxationsysId,
            boolean isIncludeTaxationsys) {
        // With isIncludeTaxationsys false, both predicates look for rows of a system other than
        // taxationsysId. So with rows for systems 1 and 2 and taxationsysId 1, the doc is kept
        // through row 2, while a doc registered only under system 1 is dropped.
        List<DynamicObject> list = new ArrayList<>();
        if (docs != null && docs.length > 0) {
            for (DynamicObject doc : docs) {
                if (filterBillStatusAndStatus(doc, taxationsysId, isIncludeTaxationsys)
                        && filterTaxPayer(doc, taxationsysId, isIncludeTaxationsys)) {
                    list.add(doc);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);

    }

    /**
     * 查询组织是否适用参数税种
     * 
     * @param docs docs 纳税主体
     * @param taxationsysId 税制ID
     * @param taxtype 适用税种
     * @param istaxpayer 是否考虑纳税人
     * @return DynamicObject[]
     */
    public static DynamicObject[] filterBillStatusAndStatusWithTaxtype(DynamicObject[] docs, Long taxationsysId, String taxtype,
            boolean istaxpayer) {
        // Each doc that passes the status check is also edited: filterTaxtype replaces its
        // categoryentryentity with only the rows of taxtype, and this happens before the taxpayer
        // test, so a doc then excluded by that test is still modified.
        List<DynamicObject> list = new ArrayList<>();
        if (docs != null && docs.length > 0) {
            for (DynamicObject doc : docs) {
                if (filterBillStatusAndStatus(doc, taxationsysId)) {
                    // A doc with category rows but none of taxtype still passes here and ends up
                    // with an empty category collection; a doc whose collection was already empty
                    // is left untouched.
                    filterTaxtype(doc, taxtype);
                    if (istaxpayer) {
                        if (filterTaxPayer(doc, taxationsysId)) {
                            list.add(doc);
                        }
                    } else {
                        list.add(doc);
                    }
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 查询组织是否适用参数税种
     * 
     * @param docs docs 纳税主体
     * @param taxationsysId 税制ID
     * @param taxtype 适用税种
     * @param istaxpayer 是否考虑纳税人
     * @param cardEnable 适用状态是否卡控
     * @return DynamicObject[]
     */
    public static DynamicObject[] filterIsTaxpayerWithTaxtype(DynamicObject[] docs, Long taxationsysId, String taxtype,
                                                                    boolean istaxpayer,boolean cardEnable) {
        // No bill-status or entry_status check is made here. Every doc goes through filterTaxtype,
        // and cardEnable true additionally drops category rows whose enable flag is false.
        List<DynamicObject> list = new ArrayList<>();
        if (docs != null && docs.length > 0) {
            for (DynamicObject doc : docs) {
                    // Runs for every doc, including ones the taxpayer test below then leaves out
                    // of the result.
                    filterTaxtype(doc, taxtype,cardEnable);
                    if (istaxpayer) {
                        if (filterTaxPayer(doc, taxationsysId)) {
                            list.add(doc);
                        }
                    } else {
                        list.add(doc);
                    }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 查询进项减免管理
     * 
     * @param docs docs 纳税主体
     * @param taxationsysId 税制ID
     * @param categoryId 类别ID（未使用）
     * @param istaxpayer 是否考虑纳税人
     * @return DynamicObject[]
     */
    public static DynamicObject[] filterBillStatusAndStatusForHws(DynamicObject[] docs, Long taxationsysId, Long categoryId,
                                                                  boolean istaxpayer) {
        // Keeps docs passing the status check; when istaxpayer is true they must also have a
        // taxpayer row for taxationsysId. Category and hws rows are not touched.
        List<DynamicObject> list = new ArrayList<>();
        if (docs != null && docs.length > 0) {
            for (DynamicObject doc : docs) {
                if (filterBillStatusAndStatus(doc, taxationsysId)) {
                    if (istaxpayer) {
                        if (filterTaxPayer(doc, taxationsysId)) {
                            list.add(doc);
                        }
                    } else {
                        list.add(doc);
                    }
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 查询进项减免管理
     * 
     * @param docs docs 纳税主体
     * @param taxationsysIds 税制ID
     * @param istaxpayer 是否考虑纳税人
     * @return DynamicObject[]
     */
    public static DynamicObject[] filterBillStatusAndStatusForHws(DynamicObject[] docs, List<Long> taxationsysIds, boolean istaxpayer) {
        // List form: a doc passes when some active row's system is in taxationsysIds and, if
        // istaxpayer, some taxpayer row's system is too. A null or empty list means any system;
        // for example, ids [1, 3] accept a doc whose active row is system 3.
        List<DynamicObject> list = new ArrayList<>();
        if (docs != null && docs.length > 0) {
            for (DynamicObject doc : docs) {
                if (filterBillStatusAndStatus(doc, taxationsysIds)) {
                    if (istaxpayer) {
                        if (filterTaxPayer(doc, taxationsysIds)) {
                            list.add(doc);
                        }
                    } else {
                        list.add(doc);
                    }
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 查询纳税主体过滤单据状态和使用状态的记录 根据业务需求组合使用
     * 
     * @param docs docs 纳税主体
     * @param taxationsysId 税制ID
     * @return DynamicObject[]
     */
    public static DynamicObject[] filterBillStatusAndStatus(DynamicObject[] docs, Long taxationsysId) {
        // Thin loop over the single-doc predicate; output keeps input order and is empty, not
        // null, for null or empty input.
        List<DynamicObject> list = new ArrayList<>();
        if (docs != null && docs.length > 0) {
            for (DynamicObject doc : docs) {
                if (filterBillStatusAndStatus(doc, taxationsysId)) {
                    list.add(doc);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 查询纳税主体过滤单据状态和使用状态的记录 根据业务需求组合使用
     * 
     * @param docs docs 纳税主体
     * @param taxationsysIds 税制ID
     * @return DynamicObject[]
     */
    public static DynamicObject[] filterBillStatusAndStatus(DynamicObject[] docs, List<Long> taxationsysIds) {
        // Delegates per doc to the List overload, so a null or empty taxationsysIds accepts any
        // row with entry_status "1".
        List<DynamicObject> list = new ArrayList<>();
        if (docs != null && docs.length > 0) {
            for (DynamicObject doc : docs) {
                if (filterBillStatusAndStatus(doc, taxationsysIds)) {
                    list.add(doc);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 查询纳税主体过滤单据状态和使用状态的记录 根据业务需求组合使用
     * 
     * @param docs docs 纳税主体
     * @param taxationsysId 税制ID
     * @param isIncludeTaxationsys 是否包含税制
     * @return DynamicObject[]
     */
    public static DynamicObject[] filterBillStatusAndStatus(DynamicObject[] docs, Long taxationsysId, boolean isIncludeTaxationsys) {
        // Delegates to the include/exclude overload; with taxationsysId null the flag is ignored
        // and any active row qualifies.
        List<DynamicObject> list = new ArrayList<>();
        if (docs != null && docs.length > 0) {
            for (DynamicObject doc : docs) {
                if (filterBillStatusAndStatus(doc, taxationsysId, isIncludeTaxationsys)) {
                    list.add(doc);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 过滤单据状态和使用状态，并且为跨境电商的纳税主体
     * 
     * @param docs 纳税主体
     * @param taxationsysId 税制ID
     * @return DynamicObject[]
     */
    public static DynamicObject[] filterBillStatusAndStatusAndIsTras(DynamicObject[] docs, Long taxationsysId) {
        // tras is read from the doc itself, not from the taxorg rows, so that part of the test
        // does not depend on taxationsysId.
        List<DynamicObject> list = new ArrayList<>();
        if (docs != null && docs.length > 0) {
            for (DynamicObject doc : docs) {
                if (filterBillStatusAndStatus(doc, taxationsysId) && filterTras(doc)) {
                    list.add(doc);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] filterBillStatusAndStatusAndIsTaxPayerAndFinancialstatement(DynamicObject[] docs,
            Long taxationsysId) {
        // All three single-doc filters must pass; the financialstatement flag, like tras, sits on
        // the doc rather than on its taxorg rows.
        List<DynamicObject> list = new ArrayList<>();
        if (docs != null && docs.length > 0) {
            for (DynamicObject doc : docs) {
                if (filterBillStatusAndStatus(doc, taxationsysId) && filterTaxPayer(doc, taxationsysId) && filterFinancialstatement(doc)) {
                    list.add(doc);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 查询纳税主体过滤单据状态和使用状态 根据业务需求
     * 
     * @param doc 纳税主体
     * @param taxationsysId 税制ID
     * @return Boolean
     */
    public static Boolean filterBillStatusAndStatus(DynamicObject doc, Long taxationsysId) {
        // Guard order matters: doc is null-checked before the BillStatusConstant check reads it,
        // and taxorg must exist before its entryentity rows are read. Any failure here returns
        // FALSE rather than throwing.
        if (null != doc && BillStatusConstant.isBillStatus(doc) && doc.getDynamicObject("taxorg") != null) {
            DynamicObjectCollection entryentity = doc.getDynamicObject("taxorg")
                    .getDynamicObjectCollection("entryentity");
            Optional<DynamicObject> entryObj = null;
            if (taxationsysId != null) {
                // The comparison unboxes taxationsysId, so it is a numeric long comparison rather
                // than a reference check on Long objects.
                entryObj = entryentity.stream().filter(
                        o -> o != null && "1".equals(o.getString("entry_status")) && taxationsysId != null
                                && o.getLong("entry_taxationsys.id") == taxationsysId)
                        .findFirst();
            } else {
                // A null taxationsysId matches any row with entry_status "1", whatever its system.
                entryObj = entryentity.stream().filter(o -> o != null && "1".equals(o.getString("entry_status")))
                        .findFirst();
            }
            // findFirst is used only to test existence; which row matched is not used.
            return entryObj.isPresent() ? Boolean.TRUE : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询纳税主体过滤单据状态和使用状态 根据业务需求
     * 
     * @param doc 纳税主体
     * @param taxationsysIds 税制ID
     * @return Boolean
     */
    public static Boolean filterBillStatusAndStatus(DynamicObject doc, List<Long> taxationsysIds) {
        if (null != doc && BillStatusConstant.isBillStatus(doc) && doc.getDynamicObject("taxorg") != null) {
            DynamicObjectCollection entryentity = doc.getDynamicObject("taxorg")
                    .getDynamicObjectCollection("entryentity");
            Optional<DynamicObject> entryObj = null;
            // contains compares by Long.equals against the boxed value from getLong, so matching
            // is by value; an empty or null list falls back to any active row below.
            if (CollectionUtils.isNotEmpty(taxationsysIds)) {
                entryObj = entryentity.stream().filter(o -> o != null && "1".equals(o.getString("entry_status"))
                        && taxationsysIds.contains(o.getLong("entry_taxationsys.id"))).findFirst();
            } else {
                entryObj = entryentity.stream().filter(o -> o != null && "1".equals(o.getString("entry_status")))
                        .findFirst();
            }
            return entryObj.isPresent() ? Boolean.TRUE : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询纳税主体过滤单据状态和使用状态 根据业务需求
     * 
     * @param doc 纳税主体
     * @param taxationsysId 税制ID
     * @param isIncludeTaxationsy 是否包含税制
     * @return Boolean
     */
    public static Boolean filterBillStatusAndStatus(DynamicObject doc, Long taxationsysId, boolean isIncludeTaxationsy) {
        if (null != doc && BillStatusConstant.isBillStatus(doc) && doc.getDynamicObject("taxorg") != null) {
            DynamicObjectCollection entryentity = doc.getDynamicObject("taxorg")
                    .getDynamicObjectCollection("entryentity");
            Optional<DynamicObject> entryObj = null;
            if (taxationsysId != null) {
                if (isIncludeTaxationsy) {
                    entryObj = entryentity
                            .stream().filter(o -> o != null && "1".equals(o.getString("entry_status"))
                                    && o.getLong("entry_taxationsys.id") == taxationsysId)
                            .findFirst();
                } else {
                    // Exclude mode succeeds when any active row belongs to another system: active
                    // rows for systems 1 and 2 with taxationsysId 2 return TRUE through row 1,
                    // while a doc with only system 2 returns FALSE.
                    entryObj = entryentity
                            .stream().filter(o -> o != null && "1".equals(o.getString("entry_status"))
                                    && o.getLong("entry_taxationsys.id") != taxationsysId)
                            .findFirst();
                }
            } else {
                entryObj = entryentity.stream().filter(o -> o != null && "1".equals(o.getString("entry_status")))
                        .findFirst();
            }
            return entryObj.isPresent() ? Boolean.TRUE : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询纳税主体过滤是否纳税人 根据业务需求
     * 
     * @param doc 纳税主体
     * @param taxationsysId 税制ID
     * @return Boolean
     */
    public static Boolean filterTaxPayer(DynamicObject doc, Long taxationsysId) {
        // Reads only entry_istaxpayer and the row's system; neither bill status nor entry_status
        // is consulted, so a row whose entry_status is not "1" still counts.
        if (null != doc && doc.getDynamicObject("taxorg") != null) {
            DynamicObjectCollection entryentity = doc.getDynamicObject("taxorg")
                    .getDynamicObjectCollection("entryentity");
            Optional<DynamicObject> entryObj = null;
            if (taxationsysId != null) {
                entryObj = entryentity.stream().filter(o -> o.getBoolean("entry_istaxpayer")
                        && o.getLong("entry_taxationsys.id") == taxationsysId).findFirst();
            } else {
                entryObj = entryentity.stream().filter(o -> o.getBoolean("entry_istaxpayer")).findFirst();
            }
            return entryObj.isPresent() ? Boolean.TRUE : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询纳税主体过滤是否纳税人 根据业务需求
     * 
     * @param doc 纳税主体
     * @param taxationsysIds 税制ID
     * @return Boolean
     */
    public static Boolean filterTaxPayer(DynamicObject doc, List<Long> taxationsysIds) {
        if (null != doc && doc.getDynamicObject("taxorg") != null) {
            DynamicObjectCollection entryentity = doc.getDynamicObject("taxorg")
                    .getDynamicObjectCollection("entryentity");
            Optional<DynamicObject> entryObj = null;
            // Same list rules as the List status filter: membership by value, and an empty or null
            // list meaning any system.
            if (CollectionUtils.isNotEmpty(taxationsysIds)) {
                entryObj = entryentity.stream().filter(o -> o.getBoolean("entry_istaxpayer")
                        && taxationsysIds.contains(o.getLong("entry_taxationsys.id"))).findFirst();
            } else {
                entryObj = entryentity.stream().filter(o -> o.getBoolean("entry_istaxpayer")).findFirst();
            }
            return entryObj.isPresent() ? Boolean.TRUE : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询纳税主体过滤是否纳税人 根据业务需求
     * 
     * @param doc 纳税主体
     * @param taxationsysId 税制ID
     * @param isIncludeTaxationsy 是否包含税制
     * @return Boolean
     */
    public static Boolean filterTaxPayer(DynamicObject doc, Long taxationsysId, boolean isIncludeTaxationsy) {
        if (null != doc && doc.getDynamicObject("taxorg") != null) {
            DynamicObjectCollection entryentity = doc.getDynamicObject("taxorg")
                    .getDynamicObjectCollection("entryentity");
            Optional<DynamicObject> entryObj = null;
            if (taxationsysId != null) {
                if (isIncludeTaxationsy) {
                    entryObj = entryentity.stream().filter(o -> o.getBoolean("entry_istaxpayer")
                            && o.getLong("entry_taxationsys.id") == taxationsysId).findFirst();
                } else {
                    // Exclude mode mirrors the status filter: any taxpayer row under another
                    // system is enough to return TRUE.
                    entryObj = entryentity.stream().filter(o -> o.getBoolean("entry_istaxpayer")
                            && o.getLong("entry_taxationsys.id") != taxationsysId).findFirst();

                }
            } else {
                entryObj = entryentity.stream().filter(o -> o.getBoolean("entry_istaxpayer")).findFirst();
            }
            return entryObj.isPresent() ? Boolean.TRUE : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询纳税主体过滤跨境电商企业标识 根据业务需求
     * 
     * @param doc 纳税主体
     * @return Boolean
     */
    public static Boolean filterTras(DynamicObject doc) {
        // Reads a boolean flag on the doc itself; a null doc yields FALSE rather than an
        // exception.
        if (null != doc && doc.getBoolean("tras")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询纳税主体过滤qhclique标识 根据业务需求
     * 
     * @param doc 纳税主体
     * @return Boolean
     */
    public static Boolean filterQhclique(DynamicObject doc) {
        // Same shape as filterTras, reading the qhclique flag.
        if (null != doc && doc.getBoolean("qhclique")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询纳税主体过滤财务报表 根据业务需求
     * 
     * @param doc 纳税主体
     * @return Boolean
     */
    public static Boolean filterFinancialstatement(DynamicObject doc) {
        // Same shape again, reading financialstatement; the combined financial-statement array
        // filter relies on it.
        if (null != doc && doc.getBoolean("financialstatement")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询纳税主体是否审核，并启用它 根据业务需求
     * 
     * @param doc 纳税主体
     * @param taxationsysId 税制ID
     * @return Boolean
     */
    public static Boolean isBillStatusAndStatus(DynamicObject doc, Long taxationsysId) {
        // Throwing counterpart of filterBillStatusAndStatus: FALSE is returned only for a null
        // doc, and every other failure raises KDBizException with a message formatted with
        // taxorg.org.name.
        if (null != doc) {
            if (BillStatusConstant.isBillStatus(doc)) {
                if (doc.getDynamicObject("taxorg") != null) {
                    DynamicObjectCollection entryentity = doc.getDynamicObject("taxorg")
                            .getDynamicObjectCollection("entryentity");
                    Optional<DynamicObject> entryObj = null;
                    if (taxationsysId != null) {
                        entryObj = entryentity.stream().filter(o -> "1".equals(o.getString("entry_status"))
                                && o.getLong("entry_taxationsys.id") == taxationsysId).findFirst();
                    } else {
                        entryObj = entryentity.stream().filter(o -> "1".equals(o.getString("entry_status")))
                                .findFirst();
                    }
                    // A missing active row for the system and a missing taxorg both raise
                    // TAXC_STATUS_CODE, so the error code alone does not tell these two cases
                    // apart.
                    if (entryObj.isPresent()) {
                        return Boolean.TRUE;
                    } else {
                        throw new KDBizException(
                                new ErrorCode(TaxcErrorCode.TAXC_STATUS_CODE.getCode(), String
                                        .format(TaxcErrorCode.TAXC_STATUS_CODE.getMessage(), doc.getString("taxorg.org.name"))));
                    }
                } else {
                    throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_STATUS_CODE.getCode(),
                            String.format(TaxcErrorCode.TAXC_STATUS_CODE.getMessage(), doc.getString("taxorg.org.name"))));
                }

            } else {
                // A failed bill-status check has its own TAXC_BILLSTATUS_CODE and is tested before
                // taxorg, so it takes precedence when both fail.
                throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_BILLSTATUS_CODE.getCode(),
                        String.format(TaxcErrorCode.TAXC_BILLSTATUS_CODE.getMessage(), doc.getString("taxorg.org.name"))));
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 过滤出组织属于视图"40"下的纳税主体
     * 
     * @param docs 纳税主体
     * @return 过滤后的纳税主体，入参为空时返回null
     */
    public static DynamicObject[] filterOrgViewEnbale(DynamicObject[] docs) {
        // Returns null, not an empty array, for null or empty input, unlike the filter* array
        // methods. The org id list for view number "40" is fetched once per call, and each doc is
        // kept when its taxorg.org.id is in it.
        if (null != docs && docs.length > 0) {
            List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("40", false);
            List<DynamicObject> collect =
                    Arrays.stream(docs).filter(o -> orgIds.contains(o.getLong("taxorg.org.id"))).collect(Collectors.toList());
            return collect.toArray(new DynamicObject[0]);
        }
        return null;
    }

    /**
     * 查询纳税主体的组织是否属于视图"40"
     * 
     * @param doc 纳税主体
     * @return Boolean
     */
    public static Boolean orgViewEnbale(DynamicObject doc) {
        if (null != doc) {
            // The org list is fetched on every call, so calling this per doc in a loop repeats the
            // lookup that filterOrgViewEnbale does once.
            List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("40", false);
            return orgIds.contains(doc.getLong("taxorg.org.id"));
        }
        return Boolean.FALSE;
    }

    /**
     * 查询纳税主体是否是纳税人 根据业务需求
     * 
     * @param doc 纳税主体
     * @param taxationsysId 税制ID
     * @return Boolean
     */
    public static Boolean isTaxPayer(DynamicObject doc, Long taxationsysId) {
        // Throws in every failing case, including a null doc, so it only ever returns TRUE; the
        // message is the fixed TCTB_ISTAXPAYER_CODE text without the org name.
        if (null != doc) {
            if (doc.getDynamicObject("taxorg") != null) {
                DynamicObjectCollection entryentity = doc.getDynamicObject("taxorg")
                        .getDynamicObjectCollection("entryentity");
                Optional<DynamicObject> entryObj = null;
                if (taxationsysId != null) {
                    entryObj = entryentity.stream().filter(o -> o.getBoolean("entry_istaxpayer")
                            && o.getLong("entry_taxationsys.id") == taxationsysId).findFirst();
                } else {
                    entryObj = entryentity.stream().filter(o -> o.getBoolean("entry_istaxpayer")).findFirst();
                }
                if (entryObj.isPresent()) {
                    return Boolean.TRUE;
                } else {
                    throw new KDBizException(
                            new ErrorCode(TctbErrorCode.TCTB_ISTAXPAYER_CODE.getCode(), TctbErrorCode.TCTB_ISTAXPAYER_CODE.getMessage()));
                }
            } else {
                throw new KDBizException(new ErrorCode(TctbErrorCode.TCTB_ISTAXPAYER_CODE.getCode(), TctbErrorCode.TCTB_ISTAXPAYER_CODE.getMessage()));
            }
        }
        throw new KDBizException(new ErrorCode(TctbErrorCode.TCTB_ISTAXPAYER_CODE.getCode(), TctbErrorCode.TCTB_ISTAXPAYER_CODE.getMessage()));
    }

    /**
     * 查询是否是跨境电商 根据业务需求
     * 
     * @param doc 纳税主体
     * @return Boolean
     */
    public static Boolean isTras(DynamicObject doc) {
        // Returns TRUE or throws; a null doc and a cleared tras flag both give TCTB_IS_TRAS_CODE.
        if (null != doc) {
            if (doc.getBoolean("tras")) {
                return Boolean.TRUE;
            } else {
                throw new KDBizException(new ErrorCode(TctbErrorCode.TCTB_IS_TRAS_CODE.getCode(), TctbErrorCode.TCTB_IS_TRAS_CODE.getMessage()));
            }
        }
        throw new KDBizException(new ErrorCode(TctbErrorCode.TCTB_IS_TRAS_CODE.getCode(), TctbErrorCode.TCTB_IS_TRAS_CODE.getMessage()));
    }

    /**
     * Returns TRUE when qhclique is set, otherwise throws TCTB_QHCLIQUE_CODE; a null doc throws
     * TCTB_ORG_NULL_CODE instead, whereas isTras uses one code for both cases.
     */
    public static Boolean isQhclique(DynamicObject doc) {
        if (null != doc) {
            if (doc.getBoolean("qhclique")) {
                return Boolean.TRUE;
            } else {
                throw new KDBizException(new ErrorCode(TctbErrorCode.TCTB_QHCLIQUE_CODE.getCode(), TctbErrorCode.TCTB_QHCLIQUE_CODE.getMessage()));
            }
        }
        throw new KDBizException(new ErrorCode(TctbErrorCode.TCTB_ORG_NULL_CODE.getCode(), TctbErrorCode.TCTB_ORG_NULL_CODE.getMessage()));
    }

    /**
     * 查询是否是财务报表 根据业务需求
     * 
     * @param doc 纳税主体
     * @return Boolean
     */
    public static Boolean isFinancialstatement(DynamicObject doc) {
        // A cleared flag throws TCTB_IS_FINANCIALSTATEMENT_CODE, and a null doc throws
        // TCTB_ORG_NULL_CODE.
        if (null != doc) {
            if (doc.getBoolean("financialstatement")) {
                return Boolean.TRUE;
            } else {
                throw new KDBizException(new ErrorCode(TctbErrorCode.TCTB_IS_FINANCIALSTATEMENT_CODE.getCode(),
                        TctbErrorCode.TCTB_IS_FINANCIALSTATEMENT_CODE.getMessage()));
            }
        }
        throw new KDBizException(new ErrorCode(TctbErrorCode.TCTB_ORG_NULL_CODE.getCode(), TctbErrorCode.TCTB_ORG_NULL_CODE.getMessage()));
    }

    /**
     * 查询是否是一般纳税人 根据业务需求
     * 
     * @param doc 纳税主体
     * @return Boolean
     */
    public static Boolean isYbnsr(DynamicObject doc) {
        // Reads taxpayertype from whatever object is passed:
        // isBillStatusAndStatusAndIsTaxPayerAndYbnsr passes a categoryentryentity row, not the tax
        // subject itself. Only the exact value "ybnsr" counts.
        if (null != doc && doc.getString("taxpayertype").equals("ybnsr")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询纳税主体是否纳税人，并且是一般纳税人 根据业务需求
     * 
     * @param doc 纳税主体
     * @return Boolean
     */
    public static Boolean isBillStatusAndStatusAndIsTaxPayerAndYbnsr(DynamicObject doc, String type, Long taxationsysId) {
        if (null != doc) {
            // Uses the lenient filter* predicates, so failures return FALSE instead of throwing,
            // and the status row and the taxpayer row may differ, as in the array filters.
            Boolean isBillStatusAndStatusAndTaxPayer = filterBillStatusAndStatus(doc, taxationsysId) && filterTaxPayer(doc, taxationsysId);
            if (isBillStatusAndStatusAndTaxPayer) {
                DynamicObjectCollection categoryentryentity = doc.getDynamicObjectCollection("categoryentryentity");
                if (CollectionUtils.isNotEmpty(categoryentryentity)) {
                    // Only the first row with this taxtype is examined: if it is not enabled ("1")
                    // or not "ybnsr", later rows of the same taxtype are not consulted. type must
                    // be non-null because type.equals is called on it.
                    Optional<DynamicObject> first = categoryentryentity.stream().filter(s -> type.equals(s.getString("taxtype"))).findFirst();
                    if (first.isPresent() && first.get().getString("enable").equals("1")) {
                        if (isYbnsr(first.get())) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                } else {
                    return Boolean.FALSE;
                }

            }
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询纳税主体某个税种是否启用 根据业务需求
     * 
     * @param doc 纳税主体
     * @return Boolean
     */
    public static Boolean taxTypeIsEnbale(DynamicObject doc, String type, Long taxationsysId) {
        if (null != doc) {
            // Only the status check runs here; entry_istaxpayer is not looked at.
            Boolean isBillStatusAndStatusAndTaxPayer = filterBillStatusAndStatus(doc, taxationsysId);
            if (isBillStatusAndStatusAndTaxPayer) {
                DynamicObjectCollection categoryentryentity = doc.getDynamicObjectCollection("categoryentryentity");
                if (CollectionUtils.isNotEmpty(categoryentryentity)) {
                    // As in the Ybnsr check, only the first row of taxtype decides, and enable is
                    // read as a string compared with "1"; filterTaxTypeIsEnbale reads the same
                    // field with getBoolean instead.
                    Optional<DynamicObject> first = categoryentryentity.stream().filter(s -> type.equals(s.getString("taxtype"))).findFirst();
                    if (first.isPresent() && first.get().getString("enable").equals("1")) {
                        return Boolean.TRUE;
                    }
                    return Boolean.FALSE;
                } else {
                    return Boolean.FALSE;
                }

            }
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * 税种是否启用
     * 
     * @param docs 纳税主体
     * @param taxationsysId 税制ID
     * @return 组织ID -> (税种 -> 是否启用)
     */
    public static Map<Long, Map<String, Boolean>> filterTaxTypeIsEnbale(DynamicObject[] docs, Long taxationsysId) {
        // Builds orgId -> (taxtype -> enabled) for docs passing the status check. Docs sharing an
        // org id write into one inner map, so a later doc or row overwrites earlier values for the
        // same taxtype.
        Map<Long, Map<String, Boolean>> result = new HashMap<>();
        if (null != docs && docs.length > 0) {
            for (DynamicObject obj : docs) {

                Boolean isBillStatusAndStatusAndTaxPayer = filterBillStatusAndStatus(obj, taxationsysId);
                if (isBillStatusAndStatusAndTaxPayer) {
                    DynamicObjectCollection categoryentryentity = obj.getDynamicObjectCollection("categoryentryentity");
                    // The org gets an entry even without category rows, so every passing doc
                    // appears with at least an empty inner map.
                    if (!result.containsKey(obj.getLong("taxorg.org.id"))) {
                        result.put(obj.getLong("taxorg.org.id"), new HashMap<>());
                    }
                    if (CollectionUtils.isNotEmpty(categoryentryentity)) {
                        for (DynamicObject entryObj : categoryentryentity) {
                            // Every row's own taxtype is stored first; the branches below add
                            // derived keys beside it.
                            result.get(obj.getLong("taxorg.org.id")).put(entryObj.getString("taxtype"), entryObj.getBoolean("enable"));
                            // The composite TAXTYPE_FCSCZTDSYS row is also split into two keys:
                            // TAXTYPE_FCS is true when fcsenable is "2", and TAXTYPE_CZTDSYS when
                            // cztdsysenable is "3". For example, fcsenable "2" and an empty
                            // cztdsysenable give FCS true and CZTDSYS false, alongside the
                            // composite's own enable value.
                            if (StringUtils.equals(TaxcMainConstant.TAXTYPE_FCSCZTDSYS, entryObj.getString("taxtype"))) {
                                boolean fcsIsEnable = StringUtils.equals(entryObj.getString("fcsenable"), "2");
                                boolean czdtsysIsEnable = StringUtils.equals(entryObj.getString("cztdsysenable"), "3");
                                result.get(obj.getLong("taxorg.org.id")).put(TaxcMainConstant.TAXTYPE_FCS, fcsIsEnable);
                                result.get(obj.getLong("taxorg.org.id")).put(TaxcMainConstant.TAXTYPE_CZTDSYS, czdtsysIsEnable);
                            } else if (StringUtils.equals(TaxcMainConstant.TAXTYPE_FJSF, entryObj.getString("taxtype"))) {
                                boolean addcswhjssenableIsEnable = StringUtils.equals(entryObj.getString("cswhjssenable"), "1");
                                boolean addjyffjIsEnable = StringUtils.equals(entryObj.getString("jyffjenable"), "2");
                                boolean adddfjyffjIsEnable = StringUtils.equals(entryObj.getString("dfjyffjenable"), "3");
                                result.get(obj.getLong("taxorg.org.id")).put(TaxcMainConstant.TAXTYPE_ADDCSWHJSS, addcswhjssenableIsEnable);
                                result.get(obj.getLong("taxorg.org.id")).put(TaxcMainConstant.TAXTYPE_ADDJYFFJ, addjyffjIsEnable);
                                result.get(obj.getLong("taxorg.org.id")).put(TaxcMainConstant.TAXTYPE_ADDDFJYFFJ, adddfjyffjIsEnable);
                            }

                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 过滤获取指定的税种分录对象
     * 
     * @param doc 纳税主体
     * @param type 税种
     * @param isEnable 是否只保留已启用的分录
     */
    public static void filterTaxtype(DynamicObject doc, String type, boolean isEnable) {
        // Rewrites doc's categoryentryentity to only rows of type, and optionally only enabled
        // ones; an empty or null collection is left as is. For example, rows [A enabled, A
        // disabled, B] with type A give [A enabled] when isEnable is true, and [A enabled, A
        // disabled] otherwise.
        if (doc != null) {
            if (CollectionUtils.isNotEmpty(doc.getDynamicObjectCollection("categoryentryentity"))) {
                DynamicObjectCollection entryentity = doc.getDynamicObjectCollection("categoryentryentity");
                DynamicObjectCollection entryObjs = null;
                if (isEnable) {
                    entryObjs = entryentity.stream()
                            .filter(o -> StringUtils.equals(o.getString("taxtype"), type) && o.getBoolean("enable"))
                            .collect(Collectors.toCollection(DynamicObjectCollection::new));
                } else {
                    entryObjs =
                            entryentity.stream().filter(o -> StringUtils.equals(o.getString("taxtype"), type))
                                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
                }
                // The filtered rows are collected into a new DynamicObjectCollection and set back
                // on doc, so afterwards the doc holds only those rows.
                doc.set("categoryentryentity", entryObjs);
            }
        }

    }

    /**
     * 过滤获取指定的税种分录对象
     * 
     * @param doc 纳税主体
     * @param type 税种
     */
    private static void filterTaxtype(DynamicObject doc, String type) {
        // Behaves like the public variant with isEnable false: enablement is ignored and only the
        // taxtype match decides.
        if (doc != null) {
            if (CollectionUtils.isNotEmpty(doc.getDynamicObjectCollection("categoryentryentity"))) {
                DynamicObjectCollection entryentity = doc.getDynamicObjectCollection("categoryentryentity");
                DynamicObjectCollection entryObjs = entryentity.stream()
                        .filter(o -> StringUtils.equals(o.getString("taxtype"), type))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
                doc.set("categoryentryentity", entryObjs);
            }
        }

    }

    /**
     * 进项减免过滤
     * 
     * @param doc 纳税主体
     * @param categoryId 类别ID
     */
    private static void filterCategory(DynamicObject doc, Long categoryId) {
        // Keeps only hwsentryentity rows whose hwstaxtype id equals categoryId and whose hwsenable
        // is set, writing the result back onto doc; rows without hwstaxtype are dropped.
        if (doc != null) {
            if (CollectionUtils.isNotEmpty(doc.getDynamicObjectCollection("hwsentryentity"))) {
                DynamicObjectCollection entryentity = doc.getDynamicObjectCollection("hwsentryentity");
                DynamicObjectCollection entryObjs =
                        entryentity.stream()
                                .filter(o -> o.getDynamicObject("hwstaxtype") != null
                                        && o.getDynamicObject("hwstaxtype").getLong("id") == categoryId && o.getBoolean("hwsenable"))
                                .collect(Collectors.toCollection(DynamicObjectCollection::new));
                doc.set("hwsentryentity", entryObjs);
            }
        }

    }

    /**
     * 检查纳税主体必填项
     * 
     * @param info 纳税主体
     * @return 错误信息，无错误时返回null
     */
    public static String checkTaxPayerMustInput(DynamicObject info) {
        // A null info yields null, the same value that means no errors were found.
        if (info == null) {
            return null;
        }
        StringBuilder errors = new StringBuilder();
        // start is both the message prefix and a marker: it is appended only while errors does not
        // yet contain it, so it appears once however many fields are missing.
        String start = ResManager.loadKDString("请填写：", "TaxcMainService_0", "taxc-tctb-business", new Object[0]);
        // taxationsys stays null when the reference is absent, which keeps the full set of header
        // checks below.
        Long taxationsys = Objects.isNull(info.getDynamicObject("taxationsys")) ? null : info.getLong("taxationsys.id");
        for (Map.Entry<String, String> entry : TaxcMainConstant.isEntityRelateFields.entrySet()) {
            // isEntityRelateFields maps field key to label; each empty field's label is appended
            // to the message.
            if (ObjectUtils.isEmpty(info.get(entry.getKey()))) {
                if (Objects.nonNull(taxationsys) && !TaxationsysMappingEnum.CHN.getId().equals(taxationsys)) {
                    // 非中国税制时以下字段不校验
                    List<String> list = Lists.newArrayList("taxoffice", "accountingstandards", "registertype", "codeandname");
                    // registertime, registeraddress and actualaddress are also exempted only when
                    // registerplace is false; for a non-CHN system with registerplace true, a
                    // missing registertime is still reported.
                    if (!info.getBoolean("registerplace")) {
                        list.add("registertime");
                        list.add("registeraddress");
                        list.add("actualaddress");
                    }
                    if (list.contains(entry.getKey())) {
                        continue;
                    }
                }
                if (!errors.toString().contains(start)) {
                    errors.append(start);
                }
                // Header labels are separated by a full-width comma, while row entries below use
                // an ASCII comma.
                errors.append(entry.getValue()).append('，');
            }
        }
        // 非中国税制时校验税种信息分录
        if (Objects.nonNull(taxationsys) && !TaxationsysMappingEnum.CHN.getId().equals(taxationsys)) {
            // Only for a known non-CHN system is every hwsentryentity row checked against
            // hwsEntityFields, with 1-based row numbers in the message.
            DynamicObjectCollection hwsEntity = info.getDynamicObjectCollection("hwsentryentity");
            int hwsEntityCount = hwsEntity.size();
            for (int i = 0; i < hwsEntityCount; i++) {
                for (Map.Entry<String, String> entry : TaxcMainConstant.hwsEntityFields.entrySet()) {
                    if (ObjectUtils.isEmpty(hwsEntity.get(i).get(entry.getKey()))) {
                        if (!errors.toString().contains(start)) {
                            errors.append(start);
                        }
                        errors.append(String.format(ResManager.loadKDString("税种信息单据体第%d行：\"%s\"", "TaxcMainService_1", "taxc-tctb-business", new Object[0]), i + 1,
                                entry.getValue())).append(',');
                    }
                }
            }
        }
        DynamicObjectCollection bankInfoEntity = info.getDynamicObjectCollection("entryentity");
        int bankInfosCount = bankInfoEntity.size();
        int count = 0;
        for (int i = 0; i < bankInfosCount; i++) {
            // Bank rows are counted by the taxacct flag while their fields are checked, for the
            // single-account rule after the loop.
            boolean taxacct = bankInfoEntity.get(i).getBoolean("taxacct");
            if (taxacct) {
                count++;
            }
            for (Map.Entry<String, String> entry : TaxcMainConstant.bankInfoFields.entrySet()) {
                if (ObjectUtils.isEmpty(bankInfoEntity.get(i).get(entry.getKey()))) {
                    // tripleaggrement is required only on rows with taxacct set; the other bank
                    // fields are required on every row.
                    if ((!taxacct && "tripleaggrement".equals(entry.getKey())) || (!ObjectUtils.isEmpty(bankInfoEntity.get(i).get(entry.getKey())))) {
                        continue;
                    }
                    if (!errors.toString().contains(start)) {
                        errors.append(start);
                    }
                    errors.append(String.format(ResManager.loadKDString("银行信息第%d行：\"%s\"", "TaxcMainService_2", "taxc-tctb-business", new Object[0]), i + 1,
                            entry.getValue())).append(',');
                }
            }
        }
        // More than one taxacct row adds a fixed sentence without the start prefix; for example,
        // two flagged rows out of three trigger it.
        if (count > 1) {
            errors.append(ResManager.loadKDString("每个纳税主体只能有一个银行信息打开缴款账户开关。", "TaxcMainService_3", "taxc-tctb-business", new Object[0]));
        }
        // Shareholder rows in entryentity1 are checked against shareHolderFields the same way,
        // with 1-based row numbers.
        DynamicObjectCollection shareHoldersEntity = info.getDynamicObjectCollection("entryentity1");
        int shareHoldersCount = shareHoldersEntity.size();
        for (int i = 0; i < shareHoldersCount; i++) {
            for (Map.Entry<String, String> entry : TaxcMainConstant.shareHolderFields.entrySet()) {
                if (ObjectUtils.isEmpty(shareHoldersEntity.get(i).get(entry.getKey()))) {
                    if (!errors.toString().contains(start)) {
                        errors.append(start);
                    }
                    errors.append(String.format(ResManager.loadKDString("股东信息第%d行：\"%s\"", "TaxcMainService_4", "taxc-tctb-business", new Object[0]), i + 1,
                            entry.getValue())).append(',');
                }
            }
        }
        // The builder's text being blank means nothing was reported, which gives null.
        if (StringUtils.isBlank(errors.toString())) {
            return null;
        }
        // When the last thing appended is a field entry, this drops its trailing separator before
        // the closing 。; for example, "请填写：A，B，" becomes "请填写：A，B。".
        errors.deleteCharAt(errors.length() - 1);
        errors.append("。");
        return errors.toString();
    }

    /**
     * 获取纳税主体[组织]+[税制]唯一键
     * 
     * @param obj 纳税主体
     * @return 返回的键
     */
    public static String getTaxcMainDimKey(DynamicObject obj) {
        // Returns null unless both the taxorg and taxationsys references are set.
        if (obj.getDynamicObject("taxorg") != null && obj.getDynamicObject("taxationsys") != null) {
            // %1$1s only sets a minimum width of one, which has no visible effect on an id; for
            // example, org id 100 and system id 2 give "100_2".
            String keyFormat = "%1$1s_%2$s";
            return String.format(keyFormat, obj.getDynamicObject("taxorg").getLong(TaxcMainConstant.ID),
                    obj.getDynamicObject("taxationsys").getLong(TaxcMainConstant.ID));
        }
        return null;
    }

}
