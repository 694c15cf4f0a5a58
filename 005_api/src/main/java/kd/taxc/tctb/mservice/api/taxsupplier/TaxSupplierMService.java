/*
 * Declares taxpayer information lookups, one id or a batch of organization ids, each returning a
 * String-to-Object map.
 */
package kd.taxc.tctb.mservice.api.taxsupplier;

import java.util.List;
import java.util.Map;

public interface TaxSupplierMService {

    /**
     * 批量查询集团下各企业的纳税人信息，并按照企业id分类汇总
     */
    Map<String, Object> queryTaxSupplierBySupplierIds(List<Long> orgIds);

    /**
     * 根据企业id查询纳税人信息
     */
    Map<String, Object> queryTaxSupplierBySupplierId(Long id);
}
