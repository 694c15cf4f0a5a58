/*
 * Rejects summary tax-filing plans that clash with other plans: each entity being validated is
 * checked for a duplicate number, a duplicate name, and a clash of tax type, validity period and
 * summary organizations. validate first builds one list that holds the entities in flight plus the
 * stored plans, then runs the three checks in that order, and each check attaches a fatal message
 * to the offending entity. For a change bill, the source bill found through the entity's
 * sourcebillid takes the entity's place, both in that list and as the object being compared. The
 * checks skip any entry that getFalseDataEntities already holds.
 */
package kd.taxc.tctb.opplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.business.changemodel.service.impl.BillTransferService;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.DynamicObjectUtils;
import kd.taxc.tctb.business.orggroup.TaxcOrgGroupBusiness;

/**
 * @description 汇总纳税申报方案保存校验类
 */
public class OrgGroupUniqueValidator extends AbstractValidator {

    public void validate() {
        List<DynamicObject> allObjs = null;
        Map<Long, DynamicObject> sourceBillMap = null;
        // Unwraps each ExtendedDataEntity so the plain data objects can be passed to the loading
        // and source-bill helpers.
        List<DynamicObject> objects = Arrays.stream(this.dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // The change path depends only on the operation's entity key (see isChangeBill), not on
        // the data itself.
        if (isChangeBill()) {
            //获取变更的源头单据
            BillTransferService billTransferService = new BillTransferService();
            DynamicObject[] srcBills = billTransferService.reserveSrcBill(objects.toArray(new DynamicObject[objects.size()]));
            //获取已有方案+变更暂存方案
            allObjs = loadAllObjs(Lists.newArrayList(srcBills));
            // The map is keyed by each source bill's id, and the checks look it up by a change
            // bill's sourcebillid. Collectors.toMap throws IllegalStateException if two source
            // bills share an id.
            sourceBillMap = Arrays.stream(srcBills).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        } else {
            allObjs = loadAllObjs(objects);
        }
        // sourceBillMap stays null on the ordinary save path, so each check then compares the
        // entity itself.
        checkNumberDuplicate(allObjs, sourceBillMap);
        checkNameDuplicate(allObjs, sourceBillMap);
        checkTaxTypeOrgDuplicate(allObjs, sourceBillMap);
    }

    /**
     * Puts the given objects first and then every stored plan whose id is not among them, so an
     * edited plan appears once, in its edited form. Example: given ids {5} and stored ids {3, 5,
     * 7} give the given plan 5, then stored 3 and stored 7.
     */
    private List<DynamicObject> loadAllObjs(List<DynamicObject> toDoObjs) {
        DynamicObject[] objects = TaxcOrgGroupBusiness.loadAllOrgGroup();
        List<DynamicObject> allObjs = new ArrayList(100);
        allObjs.addAll(toDoObjs);
        List<Long> toDoObjIds = toDoObjs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        // The id lookup is a List.contains call, so the cost grows with the given count times the
        // stored count.
        List<DynamicObject> dbObjs = Arrays.stream(objects).filter(v -> !toDoObjIds.contains(v.getLong("id"))).collect(Collectors.toList());
        allObjs.addAll(dbObjs);
        return allObjs;
    }

    /**
     * Compares each entity against every other object in allObjs with a different id. A matching
     * number adds a fatal message to that entry.
     */
    protected void checkNumberDuplicate(List<DynamicObject> allObjs, Map<Long, DynamicObject> sourceBillMap) {
        for (ExtendedDataEntity entry : this.dataEntities) {
            DynamicObject currentObj = entry.getDataEntity();
            if (isChangeBill() && sourceBillMap != null) {
                currentObj = sourceBillMap.get(currentObj.getLong("sourcebillid"));
            }
            for (DynamicObject obj : allObjs) {
                // The id test keeps an object from matching itself, including the in-flight copy
                // that replaced its stored version.
                if ((currentObj.getLong("id") != obj.getLong("id")) &&
                        !getFalseDataEntities().contains(entry) && hasNumberDuplicate(currentObj, obj)) {
                    //根据当前实体和数据库数据生成错误提示信息
                    String uniqueErrorMsg = buildNumberUniqueErrorMsg(currentObj, obj);
                    addFatalErrorMessage(entry, uniqueErrorMsg);
                }
            }
        }
    }

    /**
     * Compares the raw "number" values through DynamicObjectUtils.isEquals, with no trimming or
     * case folding here.
     */
    private boolean hasNumberDuplicate(DynamicObject currentObj, DynamicObject obj) {
        Object currentValue = currentObj.get("number");
        Object objValue = obj.get("number");
        return DynamicObjectUtils.isEquals(currentValue, objValue);
    }

    /**
     * @description 构建错误提示信息
     */
    private String buildNumberUniqueErrorMsg(DynamicObject currentObj, DynamicObject obj) {
        // Both arguments are ignored, so the message never names the plan that clashes.
        return ResManager.loadKDString("方案编码不能重复", "OrgGroupSaveValidator_26"
                , "taxc-tctb-opplugin", new Object[0]);
    }

    /**
     * Follows the same loop and substitution as checkNumberDuplicate, but compares "name".
     */
    protected void checkNameDuplicate(List<DynamicObject> allObjs, Map<Long, DynamicObject> sourceBillMap) {
        for (ExtendedDataEntity entry : this.dataEntities) {
            DynamicObject currentObj = entry.getDataEntity();
            if (isChangeBill() && sourceBillMap != null) {
                currentObj = sourceBillMap.get(currentObj.getLong("sourcebillid"));
            }
            for (DynamicObject obj : allObjs) {
                if ((currentObj.getLong("id") != obj.getLong("id")) &&
                        !getFalseDataEntities().contains(entry) && hasNameDuplicate(currentObj, obj)) {
                    //根据当前实体和数据库数据生成错误提示信息
                    String uniqueErrorMsg = buildNameUniqueErrorMsg(entry, currentObj, obj);
                    addFatalErrorMessage(entry, uniqueErrorMsg);
                }
            }
        }
    }

    private boolean hasNameDuplicate(DynamicObject currentObj, DynamicObject obj) {
        Object currentValue = currentObj.get("name");
        Object objValue = obj.get("name");
        return DynamicObjectUtils.isEquals(currentValue, objValue);
    }

    /**
     * @description 构建错误提示信息
     */
    private String buildNameUniqueErrorMsg(ExtendedDataEntity entry, DynamicObject currentObj, DynamicObject obj) {
        //OrgGroupSaveValidator_27:方案名称不能重复
        return ResManager.loadKDString("方案名称不能重复", "OrgGroupSaveValidator_27"
                , "taxc-tctb-opplugin", new Object[0]);
    }

    /**
     * Follows the same loop as the other checks. The message here names the validity period, the
     * shared organizations and the number of the clashing plan.
     */
    protected void checkTaxTypeOrgDuplicate(List<DynamicObject> allObjs, Map<Long, DynamicObject> sourceBillMap) {
        for (ExtendedDataEntity entry : this.dataEntities) {
            DynamicObject currentObj = entry.getDataEntity();
            if (isChangeBill() && sourceBillMap != null) {
                currentObj = sourceBillMap.get(currentObj.getLong("sourcebillid"));
            }
            for (DynamicObject obj : allObjs) {
                if ((currentObj.getLong("id") != obj.getLong("id")) &&
                        !getFalseDataEntities().contains(entry) && hasTaxTypeOrgDuplicate(currentObj, obj)) {
                    //根据当前实体和数据库数据生成错误提示信息
                    String uniqueErrorMsg = buildTaxTypeOrgErrorMsg(currentObj, obj);
                    addFatalErrorMessage(entry, uniqueErrorMsg);
                }
            }
        }
    }

    /**
     * A clash needs all three of these: equal taxtype, intersecting validity periods, and at least
     * one org id shared between the two orgrow entries. Example: the current plan has orgs {1, 2}
     * and the other has {2, 3}, both with the same tax type and overlapping dates; the
     * intersection {2} makes this return true.
     */
    private boolean hasTaxTypeOrgDuplicate(DynamicObject currentObj, DynamicObject obj) {
        Object currentValue = currentObj.get("taxtype");
        Object objValue = obj.get("taxtype");
        if (DynamicObjectUtils.isEquals(currentValue, objValue)) {
            Date beginTime = currentObj.getDate("effectdate");
            Date endTime = currentObj.getDate("invaliddate");
            Date startDate = obj.getDate("effectdate");
            Date endDate = obj.getDate("invaliddate");
            //判断两个有效期是否有交集
            if (hasDateDuplicate(beginTime, endTime, startDate, endDate)) {
                //取汇总组织的交集
                DynamicObjectCollection currentEntries = currentObj.getDynamicObjectCollection("orgrow");
                Set<Long> currentOrgIds = currentEntries.stream().map(v -> v.getLong("orgid.id"))
                        .collect(Collectors.toSet());
                DynamicObjectCollection entries = obj.getDynamicObjectCollection("orgrow");
                Set<Long> orgIds = entries.stream().map(v -> v.getLong("orgid.id")).collect(Collectors.toSet());
                // retainAll narrows the current plan's own fresh set to the shared org ids. An
                // empty result means no clash.
                currentOrgIds.retainAll(orgIds);
                if (currentOrgIds.size() == 0) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts every non-null date to the start of its day with getDayFirst, so times of day do not
     * affect the overlap. Null bounds are passed on unchanged to getIntersectionDate, and any
     * non-empty array it returns counts as an overlap.
     */
    protected boolean hasDateDuplicate(Date beginTime, Date endTime, Date startDate, Date endDate) {
        if (beginTime != null) {
            beginTime = DateUtils.getDayFirst(beginTime);
        }
        if (endTime != null) {
            endTime = DateUtils.getDayFirst(endTime);
        }
        if (startDate != null) {
            startDate = DateUtils.getDayFirst(startDate);
        }
        if (endDate != null) {
            endDate = DateUtils.getDayFirst(endDate);
        }
        //判断两个有效期是否有交集
        Date[] date = DateUtils.getIntersectionDate(beginTime, endTime, startDate, endDate);
        if (date != null && date.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * @description 构建错误提示信息
     */
    private String buildTaxTypeOrgErrorMsg(DynamicObject currentObj, DynamicObject obj) {
        // The period shown in the message is the current plan's own effectdate and invaliddate.
        Date startdate = currentObj.getDate("effectdate");
        Date enddate = currentObj.getDate("invaliddate");
        //OrgGroupSaveValidator_30:当前汇总方案有效期%1$s至%2$s内，组织（%3$s）在方案（%4$s）中已被配置，请勿重复配置
        String number = obj.getString("number");
        //取多个组织
        //key是汇总组织，value汇总组织的名称
        Map<Long, String> orgMap = new HashMap<>(10);
        DynamicObjectCollection currentEntries = currentObj.getDynamicObjectCollection("orgrow");
        Set<Long> currentOrgIds = currentEntries.stream().map(v -> v.getLong("orgid.id"))
                .collect(Collectors.toSet());
        // Names from both plans go into one map keyed by org id. When both plans hold the same
        // org, the other plan's orgname is written last and is the one kept.
        currentEntries.stream().forEach(e -> {
            orgMap.put(e.getLong("orgid.id"), e.getString("orgname"));
        });
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("orgrow");
        Set<Long> orgIds = entries.stream().map(v -> v.getLong("orgid.id")).collect(Collectors.toSet());
        entries.stream().forEach(e -> {
            orgMap.put(e.getLong("orgid.id"), e.getString("orgname"));
        });
        //获取存在交集的组织ids
        currentOrgIds.retainAll(orgIds);
        // Lists at most three org names, then appends the "......等N个" suffix with the full count.
        // Example: with 5 shared orgs, indexes 0 to 2 append names separated by commas, and at
        // index 3 the suffix with 5 is added before the loop breaks.
        if (currentOrgIds.size() > 0) {
            StringBuilder orgName = new StringBuilder();
            List<Long> duplicateOrgIds = new ArrayList(currentOrgIds);
            int size = duplicateOrgIds.size();
            for (int i = 0; i < size; i++) {
                if (i > 2) {
                    orgName.append(String.format(ResManager.loadKDString("......等%1$s个", "OrgGroupSaveValidator_32"
                            , "taxc-tctb-opplugin", new Object[0]), duplicateOrgIds.size()));
                    break;
                }
                // A comma goes before every name except the first, judged by whether the builder
                // is still empty.
                if (!"".equals(orgName.toString())) {
                    orgName.append(',');
                }
                orgName.append(orgMap.get(duplicateOrgIds.get(i)));
            }
            //返回支持交集的信息
            return String.format(ResManager.loadKDString("当前汇总方案有效期%1$s至%2$s内，" +
                    "组织（%3$s）在方案（%4$s）中已被配置，请勿重复配置", "OrgGroupSaveValidator_30"
                    , "taxc-tctb-opplugin", new Object[0]), DateUtils.format(startdate), DateUtils.format(enddate), orgName.toString(), number);
        }
        // Returns null only when no org is shared. The caller reaches this method only after
        // hasTaxTypeOrgDuplicate has found a shared org.
        return null;
    }

    /**
     * @description 当前单据是否是汇总变更
     */
    private boolean isChangeBill() {
        // The change-bill path is chosen only when the entity key equals "tctb_xorg_group",
        // ignoring case.
        return "tctb_xorg_group".equalsIgnoreCase(this.getEntityKey());
    }
}
