/*
 * Declares the tax-main query contract: sixty-seven methods, every one returning Map<String,
 * Object>. Each looks up tax-main data, org ids or tax office ids, or answers an is-style check.
 * They are keyed by one or many org ids, org numbers, unifiedsocialcode values, taxpayer or org
 * names, tax office ids or org attribute ids, usually together with a taxation system id. A few
 * stand apart: getTaxVer and queryZzsRecordVer take a date instead, queryBatchTaxcMainByOrgIds
 * takes lists, and the two address filters take no taxation system.
 */
package kd.taxc.tctb.mservice.api.taxcmain;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface TaxcMainMService {

    Map<String, Object> isTaxcMainByOrgId(Long orgId, Long taxationsysId);

    Map<String, Object> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId, Long taxationsysId);

    Map<String, Object> isTaxcMainByOrgNum(String orgNum, Long taxationsysId);

    Map<String, Object> isTaxcMainByUnifiedsocialcode(String unifiedsocialcode, Long taxationsysId);

    Map<String, Object> queryTaxcMainByOrgId(Long orgId, Long taxationsysId);

    Map<String, Object> queryTaxcMainByTaxpayer(String taxpayer, Long taxationsysId);

    Map<String, Object> queryTaxcMainByOrgName(String orgName, Long taxationsysId);

    Map<String, Object> queryTaxcMainByOrgIds(List<Long> orgIds, Long taxationsysId);

    /**
     * Same name and first two parameters as the overload above, with an isIncludeTaxationsys flag
     * added; queryTaxcMainOrgIdByIsTaxpayer and queryTaxcMainOrgIdByOrgIdsAndIsTaxpayer carry the
     * same flag.
     */
    Map<String, Object> queryTaxcMainByOrgIds(List<Long> orgIds, Long taxationsysId, boolean isIncludeTaxationsys);

    Map<String, Object> queryTaxcMainByOrgIdAndIsTaxpayer(Long orgId, Long taxationsysId);

    Map<String, Object> queryTaxcMainByOrgIdsAndIsTaxpayer(List<Long> orgIds, Long taxationsysId);

    Map<String, Object> queryTaxcMainByTaxOfficeId(Long taxofficeId, Long taxationsysId);

    Map<String, Object> queryTaxcMainByTaxOfficeIds(List<Long> taxofficeIds, Long taxationsysId);

    Map<String, Object> queryTaxcMainOrgIdByOrgAttrIds(List<Long> orgAttrIds, Long taxationsysId);

    Map<String, Object> queryTaxcMainOrgIdsByOrgIdsAndOrgAttrIds(List<Long> orgIds, List<Long> orgAttrIds, Long taxationsysId);

    Map<String, Object> queryTaxcMainByOrgNum(String orgNum, Long taxationsysId);

    Map<String, Object> queryTaxcMainByOrgNums(List<String> orgNums, Long taxationsysId);

    Map<String, Object> queryTaxcMainByUnifiedsocialCode(String unifiedsocialcode, Long taxationsysId);

    Map<String, Object> queryTaxcMainByUnifiedsocialCodes(List<String> unifiedsocialcodes, Long taxationsysId);

    Map<String, Object> queryTaxcMainByUnifiedsocialCodeAndTrasAndIsTaxpayer(String unifiedsocialcode, Long taxationsysId);

    Map<String, Object> queryTaxcMainByUnifiedsocialCodesAndTrasAndIsTaxpayer(List<String> unifiedsocialcodes, Long taxationsysId);

    Map<String, Object> queryTaxcMainByIsTaxpayer(Long taxationsysId);

    Map<String, Object> queryTaxcMainByOrgIdsAndTaxpayer(List<Long> orgIds, Long taxationsysId);

    Map<String, Object> queryTaxcMain(Long taxationsysId);

    Map<String, Object> queryTaxcMainByOrgIdsWithNoStatus(List<Long> orgIds, Long taxationsysId);

    Map<String, Object> queryTaxcMainIdByOrgIds(List<Long> orgIds, Long taxationsysId);

    Map<String, Object> queryTaxOfficeIdByOrgNums(List<String> orgNums, Long taxationsysId);

    Map<String, Object> queryTaxcMainOrgIdsByUnifiedsocialCodes(List<String> unifiedsocialcodes, Long taxationsysId);

    Map<String, Object> queryTaxcMainOrgIdsByFinancialStatementAndIsTaxpayer(Long taxationsysId);

    /**
     * Takes orgId as a primitive long, like the other is…EnableByOrgId checks, so a caller passing
     * a null Long fails with NullPointerException on unboxing before the call is made.
     */
    Map<String, Object> isTaxcMainZzsEnableByOrgId(long orgId, Long taxationsysId);

    Map<String, Object> queryTaxcMainZzsByOrgId(List<Long> orgids, Long taxationsysId);

    Map<String, Object> queryTaxcMainZzsTaxpayerTypeByOrgId(Long orgid, Long taxationsysId);

    Map<String, Object> isTaxcMainQysdsEnableByOrgId(long orgId, Long taxationsysId);

    Map<String, Object> queryTaxcMainQysdsByOrgIds(List<Long> orgIds, Long taxationsysId);

    Map<String, Object> queryTaxcMainQysdsByOrgNums(List<String> orgNums, Long taxationsysId);

    Map<String, Object> queryTaxcMainFjsfByOrgIds(List<Long> orgIds, Long taxationsysId);

    /**
     * The tax type here is a String, while categories elsewhere are passed as Long ids.
     */
    Map<String, Object> queryTaxcMainCategoryByOrgIdsAndTaxtype(List<Long> orgIds, String taxtype, Long taxationsysId);

    /**
     * The only lookup that takes lists for taxation systems and categories as well as for orgs.
     */
    Map<String, Object> queryBatchTaxcMainByOrgIds(List<Long> orgIds, List<Long> taxationsysIds, List<Long> categoryIds);

    Map<String, Object> isTaxcMainSzysEnableByOrgId(long orgid, Long taxationsysId);

    Map<String, Object> isTaxcMainFjsfEnableByOrgId(long orgId, Long taxationsysId);

    Map<String, Object> queryTaxcMainSzysByOrgId(List<Long> orgIds, Long taxationsysId);

    /**
     * istaxpayer is a primitive boolean, so callers must always choose a value; the ForHws variant
     * below has the same parameters.
     */
    Map<String, Object> queryTaxcMainCategoryByOrgId(List<Long> orgIds, Long taxationsysId, Long categoryId, boolean istaxpayer);

    Map<String, Object> queryTaxcMainCategoryByOrgIdsAndIsTaxpayerForHws(List<Long> orgIds, Long taxationsysId, Long categoryId, boolean istaxpayer);

    Map<String, Object> isTaxcMainXfsEnableByOrgId(long orgId, Long taxationsysId);

    Map<String, Object> isTaxcMainHjbhsEnableByOrgId(long orgId, Long taxationsysId);

    Map<String, Object> isTaxcMainYhsEnableByOrgId(long orgId, Long taxationsysId);

    Map<String, Object> isTaxcMainFcsEnableByOrgId(long orgId, Long taxationsysId);

    Map<String, Object> isTaxcMainQtsfEnableByOrgId(long orgId, Long taxationsysId);

    Map<String, Object> isTaxcMainTdzzsEnableByOrgId(long orgId, Long taxationsysId);

    Map<String, Object> isTaxcMainCategoryEnableByOrgIds(List<Long> orgIds, Long taxationsysId);

    Map<String, Object> queryTaxcMainXfsByOrgId(List<Long> orgIds, Long taxationsysId);

    Map<String, Object> queryTaxcMainHjbhsByOrgId(List<Long> orgIds, Long taxationsysId);

    Map<String, Object> queryTaxcMainQtsfByOrgId(List<Long> orgIds, Long taxationsysId);

    Map<String, Object> queryTaxcMainYhsByOrgId(List<Long> orgIds, Long taxationsysId);

    Map<String, Object> queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(List<Long> orgIds, Long taxationsysId);

    /**
     * Overloaded: this form takes only the taxation system id, and the next one adds
     * isIncludeTaxationsys.
     */
    Map<String, Object> queryTaxcMainOrgIdByIsTaxpayer(Long taxationsysId);

    Map<String, Object> queryTaxcMainOrgIdByIsTaxpayer(Long taxationsysId, boolean isIncludeTaxationsys);

    Map<String, Object> queryTaxcMainOrgIdByOrgIdsAndIsTaxpayer(List<Long> orgIds, Long taxationsysId, boolean isIncludeTaxationsys);

    Map<String, Object> queryTaxcMainOrgIdsByTaxpayer(Long taxationsysId);

    Map<String, Object> queryTaxcMainOrgIds(Long taxationsysId);

    Map<String, Object> queryTaxcMainOrgIdByOrgIds(List<Long> orgIds, Long taxationsysId);

    Map<String, Object> queryTaxcMainOrgIdsByIsTaxpayerForHws(Long taxationsysId, Long categoryId, boolean istaxpayer);

    Map<String, Object> checkTaxPayersMustInput(List<Long> orgIds, Long taxationsysId);

    /**
     * The tax is given as a String and the point in time as a java.util.Date, with no taxation
     * system id.
     */
    Map<String, Object> getTaxVer(Long orgId, String tax, Date time);

    Map<String, Object> queryZzsRecordVer(Long orgId, Date date);

    Map<String, Object> filterIsRegistedAddress(List<Long> orgIds);

    /**
     * Takes no arguments, unlike the org-list form filterIsRegistedAddress above.
     */
    Map<String, Object> filterAllIsRegistedAddress();
}
