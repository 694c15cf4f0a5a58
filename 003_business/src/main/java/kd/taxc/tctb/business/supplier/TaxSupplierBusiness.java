/*
 * Loads tax agreement records for a set of suppliers and builds a grouping key for agreement entry
 * rows from the ids of their agreement name and clause references.
 */
package kd.taxc.tctb.business.supplier;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税收协议(供应商纳税信息)业务类
 */
public class TaxSupplierBusiness {

    /**
     * 税收协议实体标识
     */
    public static final String ENTITY_TAX_SUPPLIER = "tctb_tax_supplier";

    /**
     * Includes the entry_treaty child fields, so callers can read agreement rows and their dates
     * from the loaded records without another query.
     */
    private static final String SELECT_FIELDS = "id,number,name,supplier,entry_treaty.startdate,entry_treaty.enddate,"
            + "entry_treaty.treatyname,entry_treaty.treatyagreement";

    /**
     * 根据供应商id批量查询税收协议
     *
     * @param supplierIds 供应商id
     * @return 税收协议
     */
    public static DynamicObject[] queryTaxSupplierBySupplierIds(List<Long> supplierIds) {
        // Null or empty ids return an empty array without querying.
        if (supplierIds == null || supplierIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ENTITY_TAX_SUPPLIER, SELECT_FIELDS,
                new QFilter[]{new QFilter("supplier.id", QCP.in, supplierIds)});
    }

    /**
     * 协议分录的维度：协议名称 + 协议条款
     *
     * @param treaty 协议分录行
     * @return 维度键
     */
    public static String getEntryDimKey(DynamicObject treaty) {
        // Example: treatyname id 11 with treatyagreement unset gives "11_0"; rows with the same
        // pair of references share a key.
        return String.format("%1$s_%2$s", getRefId(treaty, "treatyname"), getRefId(treaty, "treatyagreement"));
    }

    /**
     * A missing reference counts as 0.
     */
    private static long getRefId(DynamicObject obj, String key) {
        DynamicObject ref = obj.getDynamicObject(key);
        return ref == null ? 0L : ref.getLong("id");
    }
}
