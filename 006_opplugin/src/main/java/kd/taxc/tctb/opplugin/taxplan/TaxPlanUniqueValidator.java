/*
 * Adds a fatal error to a tax plan whose tax type, tax-dimension flags, business dimension and
 * validity period all clash with another plan that has a different number. Each record is compared
 * first against the available plans passed in by the caller, then against the other records of the
 * same operation. The op name chooses the message for the second pass. The validator is set to
 * last priority, and a record that already has a recorded error gets no further comparison.
 */
package kd.taxc.tctb.opplugin.taxplan;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.entity.validate.ValidateResultCollection;

public class TaxPlanUniqueValidator extends AbstractValidator {

	public static final String OP_SAVE = "save";
	public static final String OP_ENABLE = "enable";
	private List<DynamicObject> alreadyEnableList;
	private String opName;


	public TaxPlanUniqueValidator(List<DynamicObject> alreadyEnableList, String opName) {
		this.alreadyEnableList = alreadyEnableList;
		this.opName = opName;
		// Set to last priority; check skips records whose errors are already recorded in the
		// validation context.
		setValidatePriority(ValidatePriority.Last);
	}

	@Override
	public void validate() {
		// The available-plan pass runs first, so a record clashing with a stored plan gets that
		// message and is skipped by the batch pass once its error is recorded.
		validateAlready(alreadyEnableList);
		validateTobeCheckList();
	}

	/**
	 * 需要检查重复性数据中相互进行比较。
	 */
	private void validateTobeCheckList() {
		String notifyMsg;
		// 启用状态校验
		if (opName.equals(OP_ENABLE)) {
			notifyMsg = ResManager.loadKDString("当前有效期内，存在相同维度的待启用数据（税种、计税维度、业务维度都相同）。", "TaxPlanUniqueValidator_0",
					"taxc-tctb-opplugin", new Object[0]);

		} else {
			notifyMsg = ResManager.loadKDString("当前有效期内，已存在相同维度的待保存数据（税种、计税维度、业务维度都相同）。", "TaxPlanUniqueValidator_1",
					"taxc-tctb-opplugin", new Object[0]);
		}
		List<DynamicObject> list = Arrays.stream(this.dataEntities)
				.map(item -> item.getDataEntity())
				.collect(Collectors.toList());
		check(list, notifyMsg);
	}

	/**
	 * 比较当前数据是否和可用数据有重复性
	 * 
	 * @param list
	 */
	private void validateAlready(List<DynamicObject> list) {
		check(list, ResManager.loadKDString("当前有效期内，已存在相同维度的可用数据（税种、计税维度、业务维度都相同）。", "TaxPlanUniqueValidator_2",
				"taxc-tctb-opplugin", new Object[0]));
	}
	
	
	private void check(Collection<DynamicObject> compareTaxPlans, String msg) {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject tobeCheck = dataEntity.getDataEntity();
			String numberTobeCheck = tobeCheck.getString("number");
			for (DynamicObject compare : compareTaxPlans) {
				// Before each comparison, records already among the false entities or in the
				// context's error indexes are skipped.
				if (getFalseDataEntities().contains(dataEntity) || otherValidatorsCheckdErro(dataEntity)) {
					continue;
				}
				String numberCompare = compare.getString("number");
				// Equal numbers are treated as the same plan, so a record is never compared with
				// itself or with a stored plan of its own number. The break limits each record to
				// one message per pass.
				if (!numberTobeCheck.equals(numberCompare) && repetision(tobeCheck, compare)) {
					this.addFatalErrorMessage(dataEntity, msg);
					break;
				}
			}
		}
	}
	
	/**
	 * 判断两条数据是否重复
	 * @param dyn1
	 * @param dyn2
	 * @return
	 */
	private boolean repetision(DynamicObject dyn1, DynamicObject dyn2) {
		String taxtype1 = dyn1.getString("taxtype.id");
        String taxDimesion1 = dyn1.getString("taxdimension");
        String businessDimesion1 = dyn1.getString("businessdimesion.number");
        Date startDate1 = dyn1.getDate("startdate");
        Date endDate1 = dyn1.getDate("enddate");
       
        String taxtype2 = dyn2.getString("taxtype.id");
        String taxDimesion2 = dyn2.getString("taxdimension");
        String businessDimesion2 = dyn2.getString("businessdimesion.number");
        Date startDate2 = dyn2.getDate("startdate");
        Date endDate2 = dyn2.getDate("enddate");

        // All four tests must pass for a clash; a null business dimension matches only another
        // null.
        if (!taxtype1.equals(taxtype2)) {
			return false;
		}
        if(!checkTaxDemesion(taxDimesion1, taxDimesion2)) {
        	return false;
        }

        if(businessDimesion1 == null) {
        	if(businessDimesion2 != null) {
        		return false;
        	}
        }else if(!businessDimesion1.equals(businessDimesion2)) {
        	return false;
        }
        
        if(!timeOverlapping(startDate1, endDate1, startDate2, endDate2)) {
        	return false;
        }
        // 此时对比两个都符合条件,说明规则错误。
		return true;
	}
	
	/**
	 * 判断时间段是否有效重叠。
	 * @param start1
	 * @param end1
	 * @param start2
	 * @param end2
	 * @return
	 */
	private boolean timeOverlapping(Date start1, Date end1, Date start2, Date end2) {
		// A missing start counts as overlapping, and a missing end is open-ended: a period from 1
		// Jan with no end overlaps 1 Mar–31 Mar because 31 Mar is not before 1 Jan.
		if(start1 == null || start2 == null) {
			return true;
		}
		if(end1 == null) {
			if(end2 == null) {
				return true;
			}
			return !end2.before(start1);
		}else if (end2 == null) {
			return !end1.before(start2);
		}
		
		// Bounds are inclusive: 1 Jan–31 Mar against 31 Mar–30 Jun overlaps through the second
		// test, since end1 equals start2. The third test covers period 1 fully enclosing period 2.
		if(!start1.before(start2) && !start1.after(end2)) {
			// start1 在 start2 和end2 之间
			return true;
		}else if(!end1.before(start2) && !end1.after(end2)) {
			// end1 在 start2 和end2 之间
			return true;
		}else if(start1.before(start2) && end1.after(end2)) {
			// start 和 end都在时间段之外
			return true;
		}
		
		return false;
	}

	/**
	 * 其它校验已报错的数据不再进行重复性校验
	 * @param dataEntity
	 * @return
	 */
	private boolean otherValidatorsCheckdErro(ExtendedDataEntity dataEntity) {
		ValidateResultCollection results = this.validateContext.getValidateResults();
		Set<Integer> errIndex = results.getErrorDataIndexs();
		Integer dataIndex = dataEntity.getDataEntityIndex();
		if (errIndex.contains(dataIndex)) {
			return true;
		}
		return false;
	}

	/**
	 * 计税维度对比
	 *
	 * @param taxDimesion1
	 * @param taxDimesion2
	 * @return
	 */
	private boolean checkTaxDemesion(String taxDimesion1, String taxDimesion2) {
		// Only whether each string contains "1" and contains "2" matters: "1,2" matches "2,1", but
		// "1" does not match "1,2".
		return (taxDimesion1.contains("1")) == (taxDimesion2.contains("1"))
				&& (taxDimesion1.contains("2")) == (taxDimesion2.contains("2"));
	}

	/**
	 * Lists seven field keys: every field that check and repetision read, plus name.
	 */
	public  Set<String> preparePropertys() {
		Set<String> set = new HashSet<>(8);
		//基础信息
		set.add("number");
		set.add("name");
		set.add("taxtype");
		set.add("taxdimension");
		set.add("businessdimesion");
		set.add("startdate");
		set.add("enddate");
		return set;
	}
}
