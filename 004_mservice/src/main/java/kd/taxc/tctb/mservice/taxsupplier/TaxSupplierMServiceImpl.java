/*
 * Looks up tax agreement records through TaxSupplierBusiness and turns them into service results.
 * The batch method groups agreement ids under the id of each record's supplier. The single method
 * returns the id of the first agreement found for one supplier. Both catch only KDBizException,
 * passing its error code and message with a false flag to ServiceResultUtils.returnResultHandler,
 * and any other exception propagates to the caller.
 */
package kd.taxc.tctb.mservice.taxsupplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tctb.business.supplier.TaxSupplierBusiness;
import kd.taxc.tctb.mservice.api.taxsupplier.TaxSupplierMService;

/**
 * 税收协议(供应商纳税信息)微服务实现
 */
public class TaxSupplierMServiceImpl implements TaxSupplierMService {

    /**
     * 批量查询各供应商的税收协议，并按照供应商id分类汇总
     *
     * @return key为供应商id，value为税收协议id列表
     */
    @Override
    public Map<String, Object> queryTaxSupplierBySupplierIds(List<Long> orgIds) {
        Map<Long, List<Long>> result = null;
        try {
            // The list named orgIds is passed here as the supplier ids to search.
            DynamicObject[] taxSuppliers = TaxSupplierBusiness.queryTaxSupplierBySupplierIds(orgIds);
            result = new LinkedHashMap<>(16);
            for (DynamicObject taxSupplier : taxSuppliers) {
                DynamicObject supplier = taxSupplier.getDynamicObject("supplier");
                if (supplier != null) {
                    // Groups agreements in first-seen order: agreements 11 and 12 for supplier 5
                    // and agreement 13 for supplier 7 give {5=[11, 12], 7=[13]}, and agreements
                    // with no supplier are dropped.
                    result.computeIfAbsent(supplier.getLong("id"), k -> new ArrayList<>(1)).add(taxSupplier.getLong("id"));
                }
            }
        } catch (KDBizException e) {
            // result carries whatever was built before the exception, and is still null when the
            // query itself threw.
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        // On success the map may be empty, when no agreement matched or none had a supplier.
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * 根据供应商id查询税收协议
     *
     * @return 税收协议id，不存在时为null
     */
    @Override
    public Map<String, Object> queryTaxSupplierBySupplierId(Long id) {
        Long result = null;
        try {
            // A null id skips the query and yields a null result without error.
            if (id != null) {
                DynamicObject[] taxSuppliers = TaxSupplierBusiness.queryTaxSupplierBySupplierIds(Collections.singletonList(id));
                if (taxSuppliers.length > 0) {
                    // When several agreements match, only the first in the returned array is used.
                    result = taxSuppliers[0].getLong("id");
                }
            }
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }
}
