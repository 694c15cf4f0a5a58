/*
 * Answers questions about tax-main records for a taxation system (申报口径): whether an organisation
 * is set up, which records or organisation, tax office or record ids qualify, which tax types are
 * enabled, which required fields are missing, and which value-added-tax version applies on a date.
 * Almost every public method follows the same path. TaxcMainDao loads records with a field list
 * from TaxcMainConstant. TaxcMainService.orgViewEnbale or filterOrgViewEnbale screens them, and a
 * second TaxcMainService check narrows them by status, taxpayer flag or tax type.
 * DyoToDtoUtils.dyoToLong can then reduce the survivors to one long field. The methods are static
 * and share no state apart from the logger; the version-history helpers near the end read
 * taxenddate entries of modification records, and the address filters hand off to the same-named
 * class in the bdtaxr package.
 */
package kd.taxc.tctb.business.taxcmain;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.utils.DyoToDtoUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaxcMainBusiness {
    /**
     * Used only by filterTaxRecordVerByTime, to log version entries whose taxenddate value is
     * empty or cannot be parsed; those entries are skipped instead of failing the whole lookup.
     */
    private static Log logger = LogFactory.getLog(TaxcMainBusiness.class);
    /**
     * 根据 纳税人id 判断户主是否建账申报
     *
     * @param orgId
     * @param taxationsysId
     */
    public static Boolean isTaxcMainByOrgId(Long orgId, Long taxationsysId) {
        // Loads with the short BASE_FILEDS list, which feeds only the two checks below, rather
        // than the full info field list that the load methods use for the objects they return.
        DynamicObject obj = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.BASE_FILEDS,
                orgId,
                taxationsysId);

        // && short-circuits, so isBillStatusAndStatus runs only when orgViewEnbale passes; a
        // failed check yields false, autoboxed into the Boolean result.
        return TaxcMainService.orgViewEnbale(obj) && TaxcMainService.isBillStatusAndStatus(obj, taxationsysId);
    }

    /**
     * 根据 纳税人id 判断户主是否建账申报
     *
     * @param orgId
     * @param taxationsysId
     */
    public static Boolean isTaxcMainByOrgIdAndIsTaxpayer(Long orgId, Long taxationsysId) {
        DynamicObject obj = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.BASE_FILEDS,
                orgId,
                taxationsysId);

        // Same as isTaxcMainByOrgId except that the second check is the variant that also tests
        // the taxpayer flag for the taxation system.
        return TaxcMainService.orgViewEnbale(obj) && TaxcMainService.isBillStatusAndStatusAndIsTaxPayer(obj, taxationsysId);
    }

    /**
     * 根据 纳税人编码 判断户主是否建账申报
     *
     * @param orgNum
     * @param taxationsysId
     */
    public static Boolean isTaxcMainByOrgNum(String orgNum, Long taxationsysId) {
        // Same two checks as isTaxcMainByOrgId, with the record selected by organisation number
        // instead of id.
        DynamicObject obj = TaxcMainDao.loadTaxcMainFormDBByOrgNum(TaxcMainConstant.BASE_FILEDS,
                orgNum,
                taxationsysId);
        return TaxcMainService.orgViewEnbale(obj) && TaxcMainService.isBillStatusAndStatus(obj, taxationsysId);
    }

    /**
     * 根据 统一社会信用代码 判断户主是否建账申报
     *
     * @param unifiedsocialcode
     * @param taxationsysId
     */
    public static Boolean isTaxcMainByUnifiedsocialcode(String unifiedsocialcode, Long taxationsysId) {
        // Selected by unified social credit code; the checks are identical to the id and number
        // variants.
        DynamicObject obj = TaxcMainDao.loadTaxcMainFormDBByUnifiedsocialCode(TaxcMainConstant.BASE_FILEDS,
                unifiedsocialcode,
                taxationsysId);
        return TaxcMainService.orgViewEnbale(obj) && TaxcMainService.isBillStatusAndStatus(obj, taxationsysId);
    }


    /**
     * 根据 纳税人id 获取户主管奖对象
     *
     * @param orgId
     * @param taxationsysId
     * @return
     */
    public static DynamicObject loadTaxcMainByOrgId(Long orgId, Long taxationsysId) {
        // The object is returned only when both checks pass, otherwise null, so a caller cannot
        // tell a missing record from one that exists but was filtered out.
        DynamicObject dyo = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgId, taxationsysId);
        if (TaxcMainService.orgViewEnbale(dyo) && TaxcMainService.isBillStatusAndStatus(dyo, taxationsysId)) {
            return dyo;
        }

        return null;
    }


    /**
     * 根据 纳税人 获取户主管奖对象
     *
     * @param taxpayer
     * @param taxationsysId
     * @return
     */
    public static DynamicObject loadTaxcMainByTaxpayer(String taxpayer, Long taxationsysId) {
        // Selected by the taxpayer string; same null-on-failure rule as loadTaxcMainByOrgId.
        DynamicObject dyo = TaxcMainDao.loadTaxcMainFormDBByTaxpayer(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, taxpayer, taxationsysId);
        if (TaxcMainService.orgViewEnbale(dyo) && TaxcMainService.isBillStatusAndStatus(dyo, taxationsysId)) {
            return dyo;
        }

        return null;
    }


    /**
     * 根据 纳税人名称 获取户主管奖对象
     *
     * @param orgName
     * @param taxationsysId
     * @return
     */
    public static DynamicObject loadTaxcMainByOrgName(String orgName, Long taxationsysId) {
        // Selected by organisation name; same null-on-failure rule as loadTaxcMainByOrgId.
        DynamicObject dyo = TaxcMainDao.loadTaxcMainFormDBByOrgName(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgName, taxationsysId);
        if (TaxcMainService.orgViewEnbale(dyo) && TaxcMainService.isBillStatusAndStatus(dyo, taxationsysId)) {
            return dyo;
        }

        return null;
    }

    /**
     * 根据 纳税人id 获取户主管奖对象
     *
     * @param orgIds
     * @param taxationsysId
     * @return
     */
    public static DynamicObject[] loadTaxcMainByOrgIds(List<Long> orgIds, Long taxationsysId) {
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgIds, taxationsysId);
        // The view filter runs first and its result replaces docs, so the status filter only sees
        // records that already passed it.
        docs = TaxcMainService.filterOrgViewEnbale(docs);

        return TaxcMainService.filterBillStatusAndStatus(docs, taxationsysId);
    }


    /**
     * 根据 纳税人id 获取户主管奖对象
     *
     * @param orgIds
     * @param taxationsysId
     * @return
     */
    public static DynamicObject[] loadTaxcMainByOrgIds(List<Long> orgIds, Long taxationsysId, boolean isIncludeTaxationsys) {
        // isIncludeTaxationsys goes to both the load and the status filter, so both steps apply
        // the same taxation-system rule; changing it in one call but not the other would let them
        // disagree.
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgIds, taxationsysId, isIncludeTaxationsys);
        docs = TaxcMainService.filterOrgViewEnbale(docs);
        return TaxcMainService.filterBillStatusAndStatus(docs, taxationsysId, isIncludeTaxationsys);
    }


    /**
     * 根据 纳税人id 获取户主管奖对象
     *
     * @param orgIds
     * @param taxationsysId
     * @return
     */
    public static DynamicObject[] loadTaxcMainByOrgIdsAndIsTaxpayer(List<Long> orgIds, Long taxationsysId, boolean isIncludeTaxationsys) {
        // Same as the three-argument loadTaxcMainByOrgIds, but the final filter also requires the
        // taxpayer flag.
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgIds, taxationsysId, isIncludeTaxationsys);
        docs = TaxcMainService.filterOrgViewEnbale(docs);
        return TaxcMainService.filterBillStatusAndStatusAndIsTaxPayer(docs, taxationsysId, isIncludeTaxationsys);
    }

    /**
     * 根据 纳税人id 获取户主管奖对象
     *
     * @param orgId
     * @param taxationsysId
     * @return
     */
    public static DynamicObject loadTaxcMainByOrgIdAndIsTaxpayer(Long orgId, Long taxationsysId) {
        DynamicObject dyo = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgId, taxationsysId);
        // Three checks in short-circuit order; isTaxPayer is reached only for a record that passed
        // the view and status checks, and any failure returns null.
        if (TaxcMainService.orgViewEnbale(dyo) && TaxcMainService.isBillStatusAndStatus(dyo, taxationsysId) && TaxcMainService.isTaxPayer(dyo, taxationsysId)) {
            return dyo;
        }

        return null;
    }


    /**
     * 根据 纳税人id 获取户主管奖对象
     *
     * @param orgIds
     * @param taxationsysId
     * @return
     */
    public static DynamicObject[] loadTaxcMainByOrgIdsAndIsTaxpayer(List<Long> orgIds, Long taxationsysId) {
        // List form of loadTaxcMainByOrgIdAndIsTaxpayer, using the batch filter that combines the
        // status and taxpayer checks.
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgIds, taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);
        return TaxcMainService.filterBillStatusAndStatusAndIsTaxPayer(docs, taxationsysId);
    }


    /**
     * 根据 主管属局 获取户主管奖对象
     *
     * @param taxofficeId
     * @param taxationsysId
     * @return
     */
    public static DynamicObject[] loadTaxcMainByTaxOfficeId(Long taxofficeId, Long taxationsysId) {
        // Selected by a single tax office id rather than by organisation; filtering is the
        // standard view-then-status pair.
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDBByTaxOfficeId(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, taxofficeId, taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);
        return TaxcMainService.filterBillStatusAndStatus(docs, taxationsysId);
    }


    /**
     * 根据 主管税局id 获取户主管局对象
     *
     * @param taxofficeIds
     * @param taxationsysId
     * @return
     */
    public static DynamicObject[] loadTaxcMainByTaxOfficeIds(List<Long> taxofficeIds, Long taxationsysId) {
        // List form of loadTaxcMainByTaxOfficeId; the filters are the same.
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDBByTaxOfficeIds(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, taxofficeIds, taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);
        return TaxcMainService.filterBillStatusAndStatus(docs, taxationsysId);
    }


    /**
     * 根据 纳税人编码 获取户主管奖对象
     *
     * @param orgNum
     * @return
     */
    public static DynamicObject loadTaxcMainByOrgNum(String orgNum, Long taxationsysId) {
        // Same null-on-failure rule as loadTaxcMainByOrgId, with the record selected by
        // organisation number.
        DynamicObject doc = TaxcMainDao.loadTaxcMainFormDBByOrgNum(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgNum, taxationsysId);
        if (TaxcMainService.orgViewEnbale(doc) && TaxcMainService.isBillStatusAndStatus(doc, taxationsysId)) {
            return doc;

        }
        return null;
    }


    /**
     * 根据 纳税人编码 获取户主管奖对象
     *
     * @param orgNums
     * @param taxationsysId
     * @return
     */
    public static DynamicObject[] loadTaxcMainByOrgNums(List<String> orgNums, Long taxationsysId) {
        // List form of loadTaxcMainByOrgNum, returning the filtered array instead of null.
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDBByOrgNums(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgNums, taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);
        return TaxcMainService.filterBillStatusAndStatus(docs, taxationsysId);
    }


    /**
     * 根据 统一社会信用代码 获取户主管奖对象
     *
     * @param unifiedsocialcode
     * @return
     */
    public static DynamicObject loadTaxcMainByUnifiedsocialCode(String unifiedsocialcode, Long taxationsysId) {
        // Same null-on-failure rule, with the record selected by unified social credit code.
        DynamicObject doc = TaxcMainDao.loadTaxcMainFormDBByUnifiedsocialCode(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, unifiedsocialcode, taxationsysId);
        if (TaxcMainService.orgViewEnbale(doc) && TaxcMainService.isBillStatusAndStatus(doc, taxationsysId)) {
            return doc;
        }

        return null;
    }


    /**
     * 根据 统一社会信用代码 获取户主管奖对象
     *
     * @param unifiedsocialcodes
     * @return
     */
    public static DynamicObject[] loadTaxcMainByUnifiedsocialCodes(List<String> unifiedsocialcodes, Long taxationsysId) {
        // List form of loadTaxcMainByUnifiedsocialCode.
        DynamicObject[] docs =
                TaxcMainDao.loadTaxcMainFormDBByUnifiedsocialCodes(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED,
                        unifiedsocialcodes,
                        taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);
        return TaxcMainService.filterBillStatusAndStatus(docs, taxationsysId);
    }

    /**
     * 根据统一社会信用代码 获取纳税人户管局对象
     *
     * @param unifiedsocialcode 统一社会信用代码
     * @param taxationsysId     申报口径
     * @return
     */
    public static DynamicObject loadTaxcMainByUnifiedsocialCodeAndTrasAndIsTaxpayer(String unifiedsocialcode, Long taxationsysId) {
        DynamicObject doc = TaxcMainDao.loadTaxcMainFormDBByUnifiedsocialCode(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, unifiedsocialcode, taxationsysId);
        // isTras must pass in addition to the view and status checks; unlike the status check,
        // isTras is not given taxationsysId.
        if (TaxcMainService.orgViewEnbale(doc) && TaxcMainService.isBillStatusAndStatus(doc, taxationsysId)&&TaxcMainService.isTras(doc)) {
            return doc;
        }

        return null;
    }

    /**
     * 根据 统一社会信用代码集合 获取纳税人户管局对象
     *
     * @param unifiedsocialcodes
     * @param taxationsysId
     * @return
     */
    public static DynamicObject[] loadTaxcMainByUnifiedsocialCodesAndTrasAndIsTaxpayer(List<String> unifiedsocialcodes, Long taxationsysId) {
        DynamicObject[] docs =
                TaxcMainDao.loadTaxcMainFormDBByUnifiedsocialCodes(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED,
                        unifiedsocialcodes,
                        taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);
        // filterBillStatusAndStatusAndIsTras is the batch counterpart of the three checks in the
        // single-code method above.
        return TaxcMainService.filterBillStatusAndStatusAndIsTras(docs, taxationsysId);
    }

    /**
     * 根据 申报口径 获取纳税人户管局对象
     *
     * @param taxationsysId
     * @return
     */
    public static DynamicObject[] loadTaxcMainByIsTaxpayer(Long taxationsysId) {
        // No organisation, code or office criterion is passed to the load; only taxationsysId
        // narrows the records before filtering.
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDB(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);
        return TaxcMainService.filterBillStatusAndStatusAndIsTaxPayer(docs, taxationsysId);
    }


    /**
     * 根据 纳税人id 获取户主管奖对象
     *
     * @param orgIds
     * @param taxationsysId
     * @return
     */
    public static DynamicObject[] loadTaxcMainByOrgIdsAndTaxpayer(List<Long> orgIds, Long taxationsysId) {
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgIds, taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);

        // Only filterTaxPayer runs after the view filter, with no separate status filter, which is
        // where this differs from loadTaxcMainByOrgIdsAndIsTaxpayer.
        return TaxcMainService.filterTaxPayer(docs, taxationsysId);
    }

    /**
     * 根据 申报口径 获取户管局对象
     *
     * @param taxationsysId
     * @return
     */
    public static DynamicObject[] loadTaxcMain(Long taxationsysId) {
        // Every record of the taxation system, screened by the standard view-then-status pair.
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDB(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);

        return TaxcMainService.filterBillStatusAndStatus(docs, taxationsysId);
    }


    /**
     * taxcMain不增加状态过滤
     *
     * @param orgIds
     * @param taxationsysId
     * @return
     */
    public static DynamicObject[] loadTaxcMainByOrgIdsWithNoStatus(List<Long> orgIds, Long taxationsysId) {
        // Returns the loaded records as they are: neither the view filter nor any status filter is
        // applied.
        return TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgIds, taxationsysId);
    }

    /**
     * 根据 纳税人id 获取主管税局的id
     *
     * @param orgIds
     * @param taxationsysId
     * @return
     */
    public static List<Long> loadTaxOfficeIdByOrgId(List<Long> orgIds, Long taxationsysId) {
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgIds, taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);

        // dyoToLong reads the taxoffice field of each record that passed both filters, so the list
        // holds tax office ids, not organisation ids.
        return DyoToDtoUtils.dyoToLong(TaxcMainService.filterBillStatusAndStatus(docs, taxationsysId), "taxoffice");
    }


    /**
     * 根据 核算主体id 获取纳税人id
     *
     * @param orgAttrIds
     * @param taxationsysId
     * @return
     */
    public static List<Long> loadTaxcMainOrgIdByOrgAttrIds(List<Long> orgAttrIds, Long taxationsysId) {
        // Selected by accounting-entity ids (orgAttrIds) but reduced to the taxorg field, so
        // attribute ids are turned into taxpayer organisation ids.
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDBByOrgAttrIds(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgAttrIds, taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);

        return DyoToDtoUtils.dyoToLong(TaxcMainService.filterBillStatusAndStatus(docs, taxationsysId), "taxorg");
    }

    /**
     * 根据 核算主体id 获取纳税人id
     *
     * @param orgAttrIds
     * @param taxationsysId
     * @return
     */
    public static List<Long> loadTaxcMainOrgIdByOrgIdsAndOrgAttrIds(List<Long> orgIds, List<Long> orgAttrIds, Long taxationsysId) {
        // This load takes both orgIds and orgAttrIds, and its result goes straight to dyoToLong
        // with no view or status filter, unlike loadTaxcMainOrgIdByOrgAttrIds above.
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDBByOrgAttrIds(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgIds, orgAttrIds, taxationsysId);
        return DyoToDtoUtils.dyoToLong(docs, "taxorg");
    }

    /**
     * 根据 纳税人id 获取户管局id
     *
     * @param orgIds
     * @param taxationsysId
     * @return
     */
    public static List<Long> loadTaxcMainIdByOrgIds(List<Long> orgIds, Long taxationsysId) {
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgIds, taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);

        // Uses the dyoToLong overload that takes no field name, unlike the neighbouring methods
        // that read taxorg or taxoffice.
        return DyoToDtoUtils.dyoToLong(TaxcMainService.filterBillStatusAndStatus(docs, taxationsysId));
    }


    /**
     * 根据 纳税人编码 获取主管税局的id
     *
     * @param orgNums
     * @param taxationsysId
     * @return
     */
    public static List<Long> loadTaxOfficeIdByOrgNums(List<String> orgNums, Long taxationsysId) {
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDBByOrgNums(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgNums, taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);

        // Same as loadTaxOfficeIdByOrgId, with the records selected by organisation number.
        return DyoToDtoUtils.dyoToLong(TaxcMainService.filterBillStatusAndStatus(docs, taxationsysId), "taxoffice");
    }


    /**
     * 根据 统一社会信用代 码获取纳税人id
     *
     * @param unifiedsocialcodes 统一社会信用代码集合
     * @param taxationsysId      申报口径
     * @return
     */
    public static List<Long> queryTaxcMainOrgIdsByUnifiedsocialCodes(List<String> unifiedsocialcodes, Long taxationsysId) {
        DynamicObject[] docs =
                TaxcMainDao.loadTaxcMainFormDBByUnifiedsocialCodes(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED,
                        unifiedsocialcodes,
                        taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);

        // Reduces the records that pass both filters to their taxorg ids.
        return DyoToDtoUtils.dyoToLong(TaxcMainService.filterBillStatusAndStatus(docs, taxationsysId), "taxorg");
    }


    /**
     * 获取要生成财报的纳税人ids
     *
     * @param taxationsysId 申报口径
     * @return
     */
    public static List<Long> loadTaxcMainOrgIdsByFinancialStatementAndIsTaxpayer(Long taxationsysId) {
        DynamicObject[] docs = TaxcMainDao.loadTaxcMainFormDB(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, taxationsysId);
        docs = TaxcMainService.filterOrgViewEnbale(docs);

        // The final filter adds a financial-statement condition on top of status and taxpayer, and
        // only the taxorg ids of records that pass all of them are returned.
        return DyoToDtoUtils.dyoToLong(TaxcMainService.filterBillStatusAndStatusAndIsTaxPayerAndFinancialstatement(docs, taxationsysId), "taxorg");
    }

    /**
     * 根据 纳税人id 获取纳税人id
     *
     * @param orgIds
     * @param taxationsysId
     * @return
     */
    public static List<Long> loadTaxcMainOrgIdByOrgIdAndIsTaxpayer(List<Long> orgIds, Long taxationsysId) {
        DynamicObject[] dyos = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgIds, taxationsysId);
        dyos = TaxcMainService.filterOrgViewEnbale(dyos);

        // Of the given orgIds, keeps those whose records pass the view, status and taxpayer
        // checks, and returns their taxorg ids.
        return DyoToDtoUtils.dyoToLong(TaxcMainService.filterBillStatusAndStatusAndIsTaxPayer(dyos, taxationsysId), "taxorg");
    }


    /**
     * 获取纳税人id
     *
     * @param taxationsysId
     * @return
     */
    public static List<Long> loadTaxcMainOrgIdByIsTaxpayer(Long taxationsysId) {
        DynamicObject[] dyos = TaxcMainDao.loadTaxcMainFormDB(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, taxationsysId);
        dyos = TaxcMainService.filterOrgViewEnbale(dyos);

        // Same as loadTaxcMainOrgIdByOrgIdAndIsTaxpayer without an organisation restriction on the
        // load.
        return DyoToDtoUtils.dyoToLong(TaxcMainService.filterBillStatusAndStatusAndIsTaxPayer(dyos, taxationsysId), "taxorg");
    }



    /**
     * 获取纳税人id
     *
     * @param taxationsysId
     * @return
     */
    public static List<Long> loadTaxcMainOrgIdByIsTaxpayer(Long taxationsysId,boolean isIncludeTaxationsys) {
        DynamicObject[] dyos = TaxcMainDao.loadTaxcMainFormDB(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, taxationsysId,isIncludeTaxationsys);
        dyos = TaxcMainService.filterOrgViewEnbale(dyos);
        // isIncludeTaxationsys is passed to both the load and the filter, as in the three-argument
        // loadTaxcMainByOrgIds.
        return DyoToDtoUtils.dyoToLong(TaxcMainService.filterBillStatusAndStatusAndIsTaxPayer(dyos, taxationsysId,isIncludeTaxationsys), "taxorg");
    }

    /**
     * 根据 taxcMain 中的数据获取纳税人id
     *
     * @param taxationsysId 申报口径
     * @return
     */
    public static List<Long> loadTaxcMainOrgIdsByTaxpayer(Long taxationsysId) {
        DynamicObject[] dyos = TaxcMainDao.loadTaxcMainFormDB(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, taxationsysId);
        dyos = TaxcMainService.filterOrgViewEnbale(dyos);

        // filterTaxPayer only, with no status filter, matching loadTaxcMainByOrgIdsAndTaxpayer.
        return DyoToDtoUtils.dyoToLong(TaxcMainService.filterTaxPayer(dyos, taxationsysId), "taxorg");
    }

    /**
     * 根据 taxcMain 中的数据获取纳税人id
     *
     * @param taxationsysId 申报口径
     * @return
     */
    public static List<Long> loadTaxcMainOrgIds(Long taxationsysId) {
        DynamicObject[] dyos = TaxcMainDao.loadTaxcMainFormDB(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, taxationsysId);
        dyos = TaxcMainService.filterOrgViewEnbale(dyos);

        // Every taxorg id of the taxation system whose record passes the view and status filters.
        return DyoToDtoUtils.dyoToLong(TaxcMainService.filterBillStatusAndStatus(dyos, taxationsysId), "taxorg");
    }


    /**
     * 根据 orgId 获取纳税人id
     *
     * @param orgIds
     * @param taxationsysId
     * @return
     */
    public static List<Long> loadTaxcMainOrgIdByOrgIds(List<Long> orgIds, Long taxationsysId) {
        DynamicObject[] dyos = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, orgIds, taxationsysId);
        dyos = TaxcMainService.filterOrgViewEnbale(dyos);

        // Same result shape as loadTaxcMainOrgIds, with the load restricted to orgIds.
        return DyoToDtoUtils.dyoToLong(TaxcMainService.filterBillStatusAndStatus(dyos, taxationsysId), "taxorg");
    }


    /**
     * 根据 申报口径 判断户主是否建账申报
     *
     * @param taxationsysId
     * @param categoryId
     * @param istaxpayer
     */
    public static List<Long> loadTaxcMainOrgIdsByIsTaxpayerForHws(Long taxationsysId, Long categoryId, boolean istaxpayer) {
        // Uses the HWS card field list and passes categoryId to the load itself, then filters
        // again with categoryId and the istaxpayer flag before reducing the records to taxorg ids.
        DynamicObject[] dyos = TaxcMainDao.loadTaxcMainFormDB(TaxcMainConstant.TAXC_MAIN_CARD_FILED_HWS, taxationsysId, categoryId);
        dyos = TaxcMainService.filterOrgViewEnbale(dyos);
        return DyoToDtoUtils.dyoToLong(TaxcMainService.filterBillStatusAndStatusForHws(dyos, taxationsysId, categoryId, istaxpayer), "taxorg");
    }


    /**
     * 查询orgIds
     */
    public static DynamicObject[] loadTaxcMainZzsByOrgId(List<Long> orgids, Long taxationsysId) {
        // Loads the card field list, which the tax-type filter reads, and keeps records that pass
        // that filter for TAXTYPE_ZZS; the trailing false is passed unchanged by every
        // fixed-tax-type loader here.
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgids, taxationsysId);
        cardObjs = TaxcMainService.filterOrgViewEnbale(cardObjs);
        return TaxcMainService.filterBillStatusAndStatusWithTaxtype(cardObjs, taxationsysId, TaxcMainConstant.TAXTYPE_ZZS, false);
    }


    /**
     * 查询orgIds 所有的 qysds
     */
    public static DynamicObject[] loadTaxcMainQysdsByOrgIds(List<Long> orgids, Long taxationsysId) {
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgids, taxationsysId);
        cardObjs = TaxcMainService.filterOrgViewEnbale(cardObjs);
        // Same as loadTaxcMainZzsByOrgId with TAXTYPE_QYSDS.
        return TaxcMainService.filterBillStatusAndStatusWithTaxtype(cardObjs, taxationsysId, TaxcMainConstant.TAXTYPE_QYSDS, false);
    }


    /**
     * 查询orgids
     */
    public static DynamicObject[] loadTaxcMainQysdsByOrgNums(List<String> orgNums, Long taxationsysId) {
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgNums(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgNums, taxationsysId);
        cardObjs = TaxcMainService.filterOrgViewEnbale(cardObjs);
        // TAXTYPE_QYSDS again, with the records selected by organisation number.
        return TaxcMainService.filterBillStatusAndStatusWithTaxtype(cardObjs, taxationsysId, TaxcMainConstant.TAXTYPE_QYSDS, false);
    }

    /**
     * 查询orgids
     */
    public static DynamicObject[] loadTaxcMainSzysByOrgId(List<Long> orgids, Long taxationsysId) {
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgids, taxationsysId);
        cardObjs = TaxcMainService.filterOrgViewEnbale(cardObjs);
        // Same pattern with TAXTYPE_SZYS.
        return TaxcMainService.filterBillStatusAndStatusWithTaxtype(cardObjs, taxationsysId, TaxcMainConstant.TAXTYPE_SZYS, false);
    }


    /**
     * 查询orgids
     */
    public static DynamicObject[] loadTaxcMainCategoryByOrgId(List<Long> orgIds, Long taxationsysId, Long categoryId, boolean istaxpayer) {
        // categoryId is not given to the load here; it takes effect only in
        // filterBillStatusAndStatusForHws, unlike loadTaxcMainCategoryByIsTaxpayerForHws.
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_CARD_FILED_HWS, orgIds, taxationsysId);
        cardObjs = TaxcMainService.filterOrgViewEnbale(cardObjs);
        return TaxcMainService.filterBillStatusAndStatusForHws(cardObjs, taxationsysId, categoryId, istaxpayer);
    }


    /**
     * 查询orgids
     */
    public static DynamicObject[] loadTaxcMainYhsByOrgId(List<Long> orgIds, Long taxationsysId) {
        // YHS, XFS, HJBHS and QTSF each load their own card field list, while ZZS, QYSDS, SZYS and
        // FJSF share TAXC_MAIN_CARD_FILED.
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_CARD_FILED_YHS, orgIds, taxationsysId);
        cardObjs = TaxcMainService.filterOrgViewEnbale(cardObjs);
        return TaxcMainService.filterBillStatusAndStatusWithTaxtype(cardObjs, taxationsysId, TaxcMainConstant.TAXTYPE_YHS, false);
    }


    /**
     * 查询orgids
     */
    public static DynamicObject[] loadTaxcMainXfsByOrgId(List<Long> orgIds, Long taxationsysId) {
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_CARD_FILED_XFS, orgIds, taxationsysId);
        cardObjs = TaxcMainService.filterOrgViewEnbale(cardObjs);
        return TaxcMainService.filterBillStatusAndStatusWithTaxtype(cardObjs, taxationsysId, TaxcMainConstant.TAXTYPE_XFS, false);
    }


    /**
     * 查询orgids
     */
    public static DynamicObject[] loadTaxcMainHjbhsByOrgId(List<Long> orgIds, Long taxationsysId) {
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_CARD_FILED_HJBHS, orgIds, taxationsysId);
        cardObjs = TaxcMainService.filterOrgViewEnbale(cardObjs);
        return TaxcMainService.filterBillStatusAndStatusWithTaxtype(cardObjs, taxationsysId, TaxcMainConstant.TAXTYPE_HJBHS, false);
    }


    /**
     * 查询orgids
     */
    public static DynamicObject[] loadTaxcMainQtsfByOrgId(List<Long> orgIds, Long taxationsysId) {
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_CARD_FILED_QTSF, orgIds, taxationsysId);
        cardObjs = TaxcMainService.filterOrgViewEnbale(cardObjs);
        return TaxcMainService.filterBillStatusAndStatusWithTaxtype(cardObjs, taxationsysId, TaxcMainConstant.TAXTYPE_QTSF, false);
    }

    /**
     * 根据纳税人主体Ids和申报口径和税种查询纳税主体信息
     *
     * @param orgIds
     * @return
     */
    public static DynamicObject[] queryTaxcMainCategoryByOrgIdsAndTaxtype(List<Long> orgIds, String taxtype, Long taxationsysId) {
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgIds, taxationsysId);
        cardObjs = TaxcMainService.filterOrgViewEnbale(cardObjs);
        // taxtype comes from the caller instead of a constant, and the taxpayer-with-taxtype
        // filter receives the false and true flags as given.
        return TaxcMainService.filterIsTaxpayerWithTaxtype(cardObjs, taxationsysId, taxtype, false, true);
    }


    /**
     * 根据纳税人主体Ids和申报口径和税种查询纳税主体信息
     *
     * @return
     */
    public static DynamicObject[] queryBatchTaxcMainByOrgIds(List<Long> orgIds, List<Long> taxationsysIds, List<Long> categoryIds) {
        // categoryIds reach only the load; the filter gets taxationsysIds and true, so any
        // narrowing by category depends on the load query alone.
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgIds, taxationsysIds, categoryIds);
        cardObjs = TaxcMainService.filterOrgViewEnbale(cardObjs);
        return TaxcMainService.filterBillStatusAndStatusForHws(cardObjs, taxationsysIds, true);
    }


    /**
     * 查询orgids
     */
    public static DynamicObject[] loadTaxcMainFjsfByOrgIds(List<Long> orgIds, Long taxationsysId) {
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgIds, taxationsysId);
        cardObjs = TaxcMainService.filterOrgViewEnbale(cardObjs);
        // Same pattern with TAXTYPE_FJSF on the shared card field list.
        return TaxcMainService.filterBillStatusAndStatusWithTaxtype(cardObjs, taxationsysId, TaxcMainConstant.TAXTYPE_FJSF, false);
    }


    /**
     * 查询orgids
     */
    public static DynamicObject[] loadTaxcMainCategoryByIsTaxpayerForHws(List<Long> orgIds, Long taxationsysId, Long categoryId, boolean istaxpayer) {
        // Here categoryId is given to both the load and the filter.
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_CARD_FILED_HWS, orgIds, taxationsysId, categoryId);
        cardObjs = TaxcMainService.filterOrgViewEnbale(cardObjs);
        return TaxcMainService.filterBillStatusAndStatusForHws(cardObjs, taxationsysId, categoryId, istaxpayer);
    }


    /**
     * 查询orgid
     */
    public static Boolean isTaxcMainZzsEnableByOrgId(long orgid, Long taxationsysId) {
        DynamicObject cardObj = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgid, taxationsysId);
        // No view check: the answer comes only from taxTypeIsEnbale on the one loaded record for
        // TAXTYPE_ZZS.
        return TaxcMainService.taxTypeIsEnbale(cardObj, TaxcMainConstant.TAXTYPE_ZZS, taxationsysId);
    }

    /**
     * 查询orgid
     */
    public static Boolean loadTaxcMainZzsTaxpayerTypeByOrgId(Long orgid, Long taxationsysId) {
        DynamicObject cardObj = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgid, taxationsysId);
        // Despite Type in the name, the result is a Boolean from the combined status, taxpayer and
        // ybnsr check for TAXTYPE_ZZS.
        return TaxcMainService.isBillStatusAndStatusAndIsTaxPayerAndYbnsr(cardObj, TaxcMainConstant.TAXTYPE_ZZS, taxationsysId);
    }


    /**
     * 根据 查询orgId 判断企业所得税是否启用
     *
     * @param orgId
     * @return
     */
    public static Boolean isTaxcMainQysdsEnableByOrgId(Long orgId, Long taxationsysId) {
        DynamicObject cardObj = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgId, taxationsysId);
        // Same as isTaxcMainZzsEnableByOrgId with TAXTYPE_QYSDS; this one takes a Long orgId.
        return TaxcMainService.taxTypeIsEnbale(cardObj, TaxcMainConstant.TAXTYPE_QYSDS, taxationsysId);
    }


    /**
     * 查询orgid
     */
    public static Boolean isTaxcMainSzysEnableByOrgId(long orgid, Long taxationsysId) {
        // The remaining is...EnableByOrgId methods differ only in the tax-type constant; each
        // takes a primitive long, so a null Long from a caller throws NullPointerException when it
        // is unboxed.
        DynamicObject cardObj = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgid, taxationsysId);
        return TaxcMainService.taxTypeIsEnbale(cardObj, TaxcMainConstant.TAXTYPE_SZYS, taxationsysId);
    }


    /**
     * 查询orgid
     */
    public static Boolean isTaxcMainXfsEnableByOrgId(long orgid, Long taxationsysId) {
        DynamicObject cardObj = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgid, taxationsysId);
        return TaxcMainService.taxTypeIsEnbale(cardObj, TaxcMainConstant.TAXTYPE_XFS, taxationsysId);
    }


    /**
     * 查询orgid
     */
    public static Boolean isTaxcMainHjbhsEnableByOrgId(long orgid, Long taxationsysId) {
        DynamicObject cardObj = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgid, taxationsysId);
        return TaxcMainService.taxTypeIsEnbale(cardObj, TaxcMainConstant.TAXTYPE_HJBHS, taxationsysId);
    }

    /**
     * 查询orgid
     */
    public static Boolean isTaxcMainYhsEnableByOrgId(long orgid, Long taxationsysId) {
        DynamicObject cardObj = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgid, taxationsysId);
        return TaxcMainService.taxTypeIsEnbale(cardObj, TaxcMainConstant.TAXTYPE_YHS, taxationsysId);
    }

    /**
     * 查询orgid
     */
    public static Boolean isTaxcMainFcsEnableByOrgId(long orgid, Long taxationsysId) {
        DynamicObject cardObj = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgid, taxationsysId);
        return TaxcMainService.taxTypeIsEnbale(cardObj, TaxcMainConstant.TAXTYPE_FCSCZTDSYS, taxationsysId);
    }

    /**
     * 查询orgid
     */
    public static Boolean isTaxcMainFjsfEnableByOrgId(long orgid, Long taxationsysId) {
        DynamicObject cardObj = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgid, taxationsysId);
        return TaxcMainService.taxTypeIsEnbale(cardObj, TaxcMainConstant.TAXTYPE_FJSF, taxationsysId);
    }

    /**
     * 查询orgid
     */
    public static Boolean isTaxcMainQtsfEnableByOrgId(long orgid, Long taxationsysId) {
        DynamicObject cardObj = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgid, taxationsysId);
        return TaxcMainService.taxTypeIsEnbale(cardObj, TaxcMainConstant.TAXTYPE_QTSF, taxationsysId);
    }

    /**
     * 查询orgid
     */
    public static Boolean isTaxcMainTdzzsEnableByOrgId(long orgid, Long taxationsysId) {
        DynamicObject cardObj = TaxcMainDao.loadTaxcMainFormDBByOrgId(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgid, taxationsysId);
        return TaxcMainService.taxTypeIsEnbale(cardObj, TaxcMainConstant.TAXTYPE_TDZZS, taxationsysId);
    }


    /**
     * 查询orgid
     */
    public static Map<Long, Map<String, Boolean>> isTaxcMainCategoryEnableByOrgId(List<Long> orgIds, Long taxationsysId) {
        DynamicObject[] cardObjs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_CARD_FILED, orgIds, taxationsysId);
        // Returns the per-organisation map built by filterTaxTypeIsEnbale, with no
        // filterOrgViewEnbale step before it.
        return TaxcMainService.filterTaxTypeIsEnbale(cardObjs, taxationsysId);
    }


    /**
     * 根据主键id查询纳税主体信息
     *
     * @param ids
     * @return
     */
    public static DynamicObject[] getTaxMainInfoByIds(List<Long> ids) {
        // BusinessDataServiceHelper.load takes the primary keys as Object[], so the Long list is
        // copied element by element; a null list throws NullPointerException at ids.size().
        Object[] pks = new Object[ids.size()];
        int size = ids.size();
        for (int i = 0; i < size; i++) {
            pks[i] = ids.get(i);
        }
        // The entity type for tctb_tax_main comes from EntityMetadataCache, and the records are
        // loaded with the fields of that type rather than with a selected field list.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("tctb_tax_main");
        return BusinessDataServiceHelper.load(pks, type);
    }

    /**
     * Loads tctb_tax_main rows whose orgid is in orgids, selecting only id, orgid, number,
     * billstatus, taxationsys, registerplace and taxjurisdiction; no view or status filter is
     * applied.
     */
    public static DynamicObject[] getTaxMainInfoByOrgIds(List<Long> orgids) {
        QFilter orgFilter = new QFilter("orgid", "in", orgids);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctb_tax_main", "id,orgid,number,billstatus,taxationsys,registerplace,taxjurisdiction"
                , new QFilter[]{orgFilter});
        // An empty result is turned into null, not an empty array, so callers must check for null
        // before iterating.
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        return dynamicObjects;
    }

    /**
     * 检查纳税人必录项
     *
     * @param orgIds
     * @param taxationsysId
     * @return
     */
    public static Map<String, String> checkTaxPayersMustInput(List<Long> orgIds, Long taxationsysId) {
        //获取校验所需数据
        DynamicObject[] objs = TaxcMainDao.loadTaxcMainFormDBByOrgIds(TaxcMainConstant.TAXC_MAIN_TAXPAYER_MUST_INPUT, orgIds, taxationsysId);
        DynamicObject obj = null;
        //检查对象
        String result = null;
        Map<String, String> resultMap = new HashMap<>(10);
        for (int i = 0, size = objs.length; i < size; i++) {
            obj = objs[i];
            // Records with no taxorg or no taxationsys reference are skipped before both the check
            // and the key construction, so they never appear in the result.
            if (obj.getDynamicObject("taxorg") == null || obj.getDynamicObject("taxationsys") == null) {
                continue;
            }
            result = TaxcMainService.checkTaxPayerMustInput(obj);
            if (StringUtil.isNotEmpty(result)) {
                // Only non-empty messages are stored, keyed by getTaxcMainDimKey; two records with
                // the same key leave only the later message because HashMap.put overwrites. If
                // every record passes, the map is empty, never null.
                resultMap.put(TaxcMainService.getTaxcMainDimKey(obj), result);
            }

        }
        return resultMap;
    }


    /**
     * 获取小于或等于指定日期的报税版本
     *
     * @param orgId 组织ID
     * @param tax   税种
     * @param time  小于或等于此日期的最新版本
     * @return
     */
    public static DynamicObject getTaxVer(Long orgId, String tax, Date time) {
        DynamicObject[] dyns = TaxcMainDao.loadTaxVer(orgId, tax);
        // Returns the first version, in the order loadTaxVer gives, whose taxenddate after-value
        // is on or before time, or null when none qualifies.
        return filterTaxRecordVerByTime(dyns, orgId, tax, time);

    }

    /**
     * 获取增值税有效和无效报税版本日期 start end(可能为null表示无有效)
     *
     * @param orgId 组织ID
     * @param time  小于或等于此日期的最新版本
     * @return
     */
    public static Map<String, Object> getZzsTaxVer(Long orgId, Date time) {
        String tax = "zzs";
        // The versions are loaded once here and searched first by time; the search for the
        // previous end date below loads its own.
        DynamicObject[] dyns = TaxcMainDao.loadTaxVer(orgId, tax);
        //有效
        DynamicObject dyn = filterTaxRecordVerByTime(dyns, orgId, tax, time);
        // translatZzs stores each entry's after-value under its key: taxenddate as a Date and
        // every other key as its after-code string.
        Map<String, Object> map = translatZzs(dyn, true);
        // The matched version's new taxenddate is moved to the key taxstartdate, so taxenddate is
        // present later only if a successor extends it. With no match the map holds just
        // taxstartdate = null.
        Date startDate = (Date) map.remove("taxenddate");
        map.put("taxstartdate", startDate);
        //无效
        if (startDate != null) {
            // Finds the version whose taxenddate before-value equals startDate, meaning the one
            // that changed the date away from it, and reads that version's after-value.
            DynamicObject dynBefor = filterTaxRecordVerByBeforeModifyDate(dyns, orgId, tax, startDate);
            Map<String, Object> mapBefore = translatZzs(dynBefor, true);
            Date endDate = (Date) mapBefore.get("taxenddate");
            // A missing successor or after-value falls back to startDate, which the strict after
            // test rejects, so taxenddate is set only when the successor moved the date later.
            // Example: start S and successor after-value S+30 days gives taxstartdate S and
            // taxenddate S+30; after-value S-5 leaves only taxstartdate.
            if (endDate == null) {
                endDate = startDate;
            }
            if (endDate.after(startDate)) {
                map.put("taxenddate", endDate);
            }
        }
        return map;
    }

    /**
     * Visits the versions in array order and, inside each, only entries keyed taxenddate; the
     * inner break and the check after it stop at the first version with a parsable after-value not
     * later than time. time must be non-null because compareTo is called on it. Example: with time
     * T and after-values T+10 then T-3, the first version is passed over and the second returned.
     */
    private static DynamicObject filterTaxRecordVerByTime(DynamicObject[] dynsOrderByModifyDateDesc, Long orgId, String tax, Date time) {
        DynamicObject target = null;
        for (DynamicObject dyn : dynsOrderByModifyDateDesc) {
            for (DynamicObject entity : dyn.getDynamicObjectCollection("entryentity")) {
                String key = entity.getString("modifycontexttitleysjbs");
                if (!"taxenddate".equals(key)) {
                    continue;
                }
                String date2Str = entity.getString("modifycontexafter");
                // Empty or unparsable after-values are logged with the entry id and skipped, so
                // one bad entry does not end the search.
                if (StringUtil.isEmpty(date2Str)) {
                    logger.error("modifycontexafter is null" + entity.get("id"));
                    continue;
                }
                Date date2 = null;
                try {
                    date2 = DateUtils.stringToDate(date2Str);
                } catch (Exception e) {
                    logger.error("modifycontexafter is erro" + entity.get("id") + " " + date2Str);
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    continue;
                }
                // The bound is inclusive: a version whose after-value equals time also matches.
                if (time.compareTo(date2) >= 0) {
                    target = dyn;
                    break;
                }
            }
            if (target != null) {
                return target;
            }
        }
        return target;
    }

    private static DynamicObject filterTaxRecordVerByBeforeModifyDate(DynamicObject[] dynsOrderByModifyDateDesc, Long orgId, String tax, Date beforModifyDate) {
        // Searches the versions that TaxcMainDao.loadTaxVer returns for orgId and "zzs", using the
        // same first-match rule as filterTaxRecordVerByTime.
        DynamicObject[] dyns = TaxcMainDao.loadTaxVer(orgId, "zzs");
        DynamicObject target = null;
        for (DynamicObject dyn : dyns) {
            for (DynamicObject entity : dyn.getDynamicObjectCollection("entryentity")) {
                String key = entity.getString("modifycontexttitleysjbs");
                if (!"taxenddate".equals(key)) {
                    continue;
                }
                Date date1 = entity.getDate("modifycontexbefore");
                // Compares the formatted strings of the two dates rather than the Date objects, so
                // values that DateUtils.format renders the same count as equal.
                if (DateUtils.format(beforModifyDate).equals(DateUtils.format(date1))) {
                    target = dyn;
                    break;
                }
            }
            if (target != null) {
                return target;
            }
        }
        return target;
    }

    /**
     * Flattens a version's entries into a key-to-value map, and a null version gives an empty map.
     * afterValueFlag chooses after or before values; taxenddate is read as a Date and other keys
     * as code strings, and a repeated key keeps the value of the last entry.
     */
    private static Map<String, Object> translatZzs(DynamicObject dyn, boolean afterValueFlag) {
        Map<String, Object> map = new HashMap<>(8);
        if (dyn == null) {
            return map;
        }
        DynamicObjectCollection dyns = dyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject item : dyns) {
            String key = item.getString("modifycontexttitleysjbs");
            Object value = null;
            if ("taxenddate".equals(key)) {
                value = afterValueFlag ? item.getDate("modifycontexafter") : item.getDate("modifycontexbefore");
            } else {
                value = afterValueFlag ? item.getString("modifycontexaftercode") : item.getString("modifycontexbeforecode");
            }
            map.put(key, value);
        }
        return map;
    }


    /**
     * 过滤地址无误的纳税人信息
     *
     * @param orgIds
     * @return
     */
    public static DynamicObject[] filterIsRegistedAddress(List<Long> orgIds) {
        // Loads by organisation id through a separate DAO method, then applies the bdtaxr
        // TaxcMainBusiness common batch filter with three true flags and a null argument, then its
        // register-place filter with true; the list that remains is converted back to an array.
        DynamicObject[] dyns = TaxcMainDao.loadTaxcMainByOrgIds(orgIds);
        List<DynamicObject> list = kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness.filterCommonBatch(Arrays.asList(dyns), true, true, true,null);
        list = kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness.filterIsRegisterPlaceBatch(list, true);
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 过滤地址无误的全部纳税人信息
     *
     * @return
     */
    public static DynamicObject[] filterAllIsRegistedAddress() {
        // Passes null for orgIds, so what gets loaded depends on how
        // TaxcMainDao.loadTaxcMainByOrgIds handles a null list.
        return filterIsRegistedAddress(null);
    }


}
