/*
 * Validates tax-supplier records on save. Each record's supplier must be enabled ("1") and in
 * status "C". It must not repeat the supplier of another record in the same batch or of a stored
 * record. Its treaty entries that share a dimension key must not have overlapping validity
 * periods. Supplier ids are gathered from the batch and the stored records are fetched in one
 * query before the per-record loop, and a record that fails a supplier check skips the treaty
 * check.
 */
package kd.taxc.tctb.opplugin.supplier;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.enums.OperateCodeEnum;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.business.supplier.TaxSupplierBusiness;

/**
 * 税收协议校验类
 *
 */
public class TaxSupplierValidator extends AbstractValidator {

    /**
     * Runs the save checks only when the operate key matches the SAVE code, ignoring case; any
     * other operation passes with no messages.
     */
    @Override
    public void validate() {
        // 获取当前操作
        String operationKey = this.getOperateKey();
        // 保存
        if (OperateCodeEnum.SAVE.getOperateCode().equalsIgnoreCase(operationKey)) {
            doSaveValidators();
        }
    }

    /**
     * 保存操作校验
     */
    protected void doSaveValidators() {
        // 当前保存条目
        List<DynamicObject> objs = Arrays.stream(this.dataEntities)
                .map(v -> v.getDataEntity()).collect(Collectors.toList());

        // Records without a supplier are left out of the query, and the ids may repeat when
        // several batch records share a supplier.
        List<Long> supplierIds = objs.stream().filter(v -> v.getDynamicObject("supplier") != null)
                .map(v -> v.getDynamicObject("supplier").getLong("id")).collect(Collectors.toList());
        // 查询数据库条目，校验是否重复
        DynamicObject[] objects = TaxSupplierBusiness.queryTaxSupplierBySupplierIds(supplierIds);
        // Holds the stored records matching any batch supplier; these are the second source
        // hasSupplierDuplicate compares against.
        List<DynamicObject> dbObjs = Arrays.stream(objects).collect(Collectors.toList());
        // 逐条处理数据，校验不通过处理报错信息
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject currentObj = dataEntity.getDataEntity();
            // Treaty entries are checked only after the supplier checks pass, so this loop gives a
            // record at most one fatal message.
            if (!checkSupplierVolid(currentObj, dataEntity, dbObjs)) {
                continue;
            }
            if (!checkGroupFieldUnique(currentObj, dataEntity)) {
                continue;
            }
        }
    }

    /**
     * 校验供应商是否可用、已审核，以及是否重复维护
     *
     * @param currentObj
     * @param dataEntity
     * @param dbObjs
     * @return
     */
    protected boolean checkSupplierVolid(DynamicObject currentObj, ExtendedDataEntity dataEntity, List<DynamicObject> dbObjs) {
        // 当前条目是否存在重复数据
        DynamicObject supplier = currentObj.getDynamicObject("supplier");
        // Checks run in a fixed order and stop at the first failure: disabled, then unaudited,
        // then duplicate.
        if (!"1".equals(supplier.getString("enable"))) {
            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s已被禁用，无法保存，若想重新启用，请前往系统服务云基础资料中设置", "TaxSupplierValidator_0", "taxc-tctb-opplugin", new Object[0]), supplier.get("name")));
            return false;
        }
        if (!"C".equals(supplier.getString("status"))) {
            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("供应商“%s”未审核，单据无法保存。请前往“基础服务云>基础数据>主数据>供应商”完成该供应商的信息审核。", "TaxSupplierValidator_1", "taxc-tctb-opplugin", new Object[0]), supplier.get("name")));
            return false;
        }
        // The batch list includes the current record itself; hasSupplierDuplicate skips it by
        // comparing record ids.
        List<DynamicObject> objs = Arrays.stream(this.dataEntities)
                .map(v -> v.getDataEntity()).collect(Collectors.toList());
        if (hasSupplierDuplicate(currentObj, objs) || hasSupplierDuplicate(currentObj, dbObjs)) {
            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("操作失败，已存在%s的基础资料信息，请勿重复维护", "TaxSupplierValidator_2", "taxc-tctb-opplugin", new Object[0]),supplier.get("name")));
            return false;
        }
        return true;
    }

    /**
     * 校验是否存在
     *
     * @param currentObj
     * @param objs
     * @return
     */
    protected boolean hasSupplierDuplicate(DynamicObject currentObj, List<DynamicObject> objs) {
        DynamicObject obj = null;
        // A match needs a different record id and both records carrying a supplier with the same
        // id. For example, batch record id 5 and stored record id 9 that both have supplier id 100
        // count as a duplicate, while the same record id never does.
        for (int i = 0, size = objs.size(); i < size; i++) {
            obj = objs.get(i);
            // 不比较自己，若存在其他在为重复
            if (currentObj.getLong("id") != obj.getLong("id")
                    && currentObj.getDynamicObject("supplier") != null
                    && obj.getDynamicObject("supplier") != null
                    && currentObj.getDynamicObject("supplier").getLong("id")
                    == obj.getDynamicObject("supplier").getLong("id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验维度相同的协议分录是否存在有效期叠加
     *
     * @param dataEntity
     * @return
     */
    protected boolean checkGroupFieldUnique(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        // 当前条目是否存在重复数据
        DynamicObjectCollection supplierTreaty = currentObj.getDynamicObjectCollection("entry_treaty");
        int size = supplierTreaty.size();
        // Compares every unordered pair of entries once: with three entries the pairs are (0,1),
        // (0,2) and (1,2). The first pair with an equal dimension key and overlapping dates ends
        // the check, and the message names entry i's treaty name and agreement values.
        for (int i = 0; i < size - 1; i++) {
            for (int j = i + 1; j < size; j++) {
                if (hasSameDims(supplierTreaty.get(i), supplierTreaty.get(j)) && hasDateDuplicate(supplierTreaty.get(i), supplierTreaty.get(j))) {
                    addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("该有效期内，已存在适用的税收协议。协议名称：%1$s，协议条款：%2$s", "TaxSupplierValidator_3", "taxc-tctb-opplugin", new Object[0]),
                            supplierTreaty.get(i).getDynamicObject("treatyname").get("value"), supplierTreaty.get(i).getDynamicObject("treatyagreement").get("value")));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断维度是否相同
     *
     * @param treaty
     * @param nextTreaty
     */
    protected boolean hasSameDims(DynamicObject treaty, DynamicObject nextTreaty) {
        String treatyKey = TaxSupplierBusiness.getEntryDimKey(treaty);
        String nextTreatyKey = TaxSupplierBusiness.getEntryDimKey(nextTreaty);
        // Dimension keys come from TaxSupplierBusiness.getEntryDimKey, so what counts as the same
        // dimension is decided there.
        return treatyKey.equals(nextTreatyKey);
    }

    /**
     * 是否存在有效期交叉
     *
     * @param treaty
     * @param nextTreaty
     * @return
     */
    protected boolean hasDateDuplicate(DynamicObject treaty, DynamicObject nextTreaty) {
        Date beginTime = treaty.getDate("startdate");
        Date endTime = treaty.getDate("enddate");
        Date startDate = nextTreaty.getDate("startdate");
        Date endDate = nextTreaty.getDate("enddate");
        // A null or empty result from getIntersectionDate means the two periods share no dates;
        // any non-empty array counts as an overlap.
        Date date[] = DateUtils.getIntersectionDate(beginTime, endTime, startDate, endDate);
        if (date != null && date.length > 0) {
            return true;
        } else {
            return false;
        }
    }

}
