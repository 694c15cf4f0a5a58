/*
 * Passes taxpayer credit-rating compare and cover requests straight to TaxCreditratingBusiness.
 * The caller's list of maps goes through unchanged, and the business layer's list of result maps
 * comes back as is. Nothing is checked, converted or wrapped in an error map here.
 */
package kd.taxc.tctb.mservice.taxcmain;

import java.util.List;
import java.util.Map;

import kd.taxc.tctb.business.taxcmain.TaxCreditratingBusiness;
import kd.taxc.tctb.mservice.api.taxcmain.TaxcMainCreditMService;

/**
 * @description 纳税人信用等级对比、覆盖微服务实现
 */
public class TaxcMainCreditMserviceImpl implements TaxcMainCreditMService {
    /**
     * 对比纳税人信用等级
     * @param orgAndTypeMapSummaryIdList 组织id、定期申报id、汇总纳税人id
     * @return 返回对比结果
     */
    @Override
    public List<Map<String, Object>> compare(List<Map<String, Object>> orgAndTypeMapSummaryIdList) {
        return TaxCreditratingBusiness.compare(orgAndTypeMapSummaryIdList);
    }

    /**
     * 覆盖纳税人信用等级
     * @param orgAndTypeMapSummaryIdList 组织id、定期申报id、汇总纳税人id
     * @return 返回覆盖结果
     */
    @Override
    public List<Map<String, Object>> cover(List<Map<String, Object>> orgAndTypeMapSummaryIdList) {
        return TaxCreditratingBusiness.cover(orgAndTypeMapSummaryIdList);
    }
}
