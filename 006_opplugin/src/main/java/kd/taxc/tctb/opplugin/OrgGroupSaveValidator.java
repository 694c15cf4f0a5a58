/*
 * Validates a summary-organization scheme on save, adding a fatal error to each bill that breaks a
 * rule. For each bill, validate runs doSaveValidators and then saveClick. saveClick calls verify
 * first, so header fields are checked, then rows, then lookups in the tax main data. Each method
 * returns after its first error, but the other methods still run, so one bill can collect several
 * messages. The only shared input is the entity key, which isChangeBill reads to turn on the
 * change-bill rules.
 */
package kd.taxc.tctb.opplugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.enums.changemodel.BizChangeTypeEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.taxcmain.TaxcMainBusiness;

/***
 * 汇总组织保存校验
 */
public class OrgGroupSaveValidator extends AbstractValidator {
	/**
	 * Key of the organization row collection. doSaveValidators reads it for the 'qysds' checks,
	 * and saveClick reads it for every tax type.
	 */
	private static final String ENTRYGRID_NAME = "orgrow";
	// 汇总上级
	private static final String STATUS_PARENT = "2";
	
	// 汇总下级
	private static final String STATUS_CHILD = "3";
	
	public static final String TAX_CIT = "qysds"; 
	public static final String TAX_SLJSJJ = "sljsjj";
	
	private static final String FIELD_NUMBER ="number";
	private static final String FIELD_NAME ="name";
	private static final String FIELD_EFFECTDATE ="effectdate";
	private static final String FIELD_INVALIDDATE ="invaliddate";
	/**
	 * 主税种
	 */
	public static final String FIELD_TAXTYPE ="taxtype";
	/**
	 * Dotted path to the number of the organization referenced by a row. saveClick collects these
	 * numbers and uses them to look up tax main records.
	 */
	private static final String FIELD_ORGCODE ="orgid.number";
	/**
	 * 汇总申报组织类型
	 */
	private static final String FIELD_DECLARATION ="declaration";
	private static final String FIELD_ORGID ="orgid";
	private static final String FIELD_LEVEL ="level";
	private static final String ID ="id";
	/**
	 * Row field holding the cross-region business enterprise type code. The checks compare it
	 * against 210, 311 and 312.
	 */
	private static final String KDQJYQYLX = "kdqjyqylx";
	

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			// The early returns inside doSaveValidators only leave that method, so saveClick still
			// runs and may add more messages for the same bill.
			doSaveValidators(dataEntity);
			saveClick(dataEntity);
		}
	}
	
	/**
	 * Header rules that depend on the combination of tax type, summary way and organization type.
	 * For 'zzs' these are range and total checks, and for 'qysds' they are checks on the head
	 * organization row. A value's presence is checked separately in verify, which runs later.
	 */
	private void doSaveValidators(ExtendedDataEntity dataEntity) {
		String taxtype = (String) dataEntity.getValue(FIELD_TAXTYPE);
		String summaryorgtype = (String) dataEntity.getValue("summaryorgtype");
		String summaryway = (String) dataEntity.getValue("summaryway");
		String prelevyrate = (String) dataEntity.getValue("prelevyrate");
		
		// For 'zzs' with summary way "1" and prelevy rate "1", the fixed ratio must lie in (0,1].
		// For example, 1 and 0.5 pass, while 0 and 1.01 fail.
		if ("zzs".equals(taxtype) && "1".equals(summaryway) && "1".equals(prelevyrate)) {
			BigDecimal fixedratio = (BigDecimal) dataEntity.getValue("fixedratio");
			if (fixedratio.compareTo(BigDecimal.ONE) > 0 || fixedratio.compareTo(BigDecimal.ZERO) <= 0) {
				addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("\"固定比例值\",超出数值范围(0,1]",
								"OrgGroupSaveValidator_0", "taxc-tctb-opplugin", new Object[0]));
				return;
			}
		}
		// For 'zzs' with organization type "5" and summary way "2", all three allocation settings
		// are required before the ratio totals are checked.
		if ("zzs".equals(taxtype) && "5".equals(summaryorgtype) && "2".equals(summaryway)) {
			String fpxssrfw = (String) dataEntity.getValue("fpxssrfw");
			String ybtsehffs = (String) dataEntity.getValue("ybtsehffs");
			String zfjgsefpfs = (String) dataEntity.getValue("zfjgsefpfs");
			
			if (StringUtils.isBlank(fpxssrfw) || StringUtils.isBlank(ybtsehffs) || StringUtils.isBlank(zfjgsefpfs)) {
				addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("分配销售收入范围、应补退税额划分方式、总分机构税额分配方式字段不能为空。",
								"OrgGroupSaveValidator_1", "taxc-tctb-opplugin", new Object[0]));
				return;
			}
			
			// "entryentity" is a separate ratio collection, not the "orgrow" organization rows.
			DynamicObjectCollection entryentity = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
			// The ratio totals are only checked when the allocation method is "2" and there is at
			// least one ratio row. The four ratio columns are summed independently.
			if ("2".equals(zfjgsefpfs) && entryentity.size() > 0) {
				BigDecimal ybxmhwbl = BigDecimal.ZERO;
				BigDecimal jzjthwbl = BigDecimal.ZERO;
				BigDecimal ybxmysbl = BigDecimal.ZERO;
				BigDecimal jzjtysbl = BigDecimal.ZERO;
				for (DynamicObject row : entryentity) {
					// On the change bill, rows whose change type is DELETE are left out, so ratios
					// from removed rows do not count toward the totals.
					if (isChangeBill()
							&& BizChangeTypeEnum.DELETE.getValue().equalsIgnoreCase(row.getString("entrychangetype1"))) {
						continue;
					}
					
					ybxmhwbl = ybxmhwbl.add(row.getBigDecimal("ybxmhwbl"));
					jzjthwbl = jzjthwbl.add(row.getBigDecimal("jzjthwbl"));
					ybxmysbl = ybxmysbl.add(row.getBigDecimal("ybxmysbl"));
					jzjtysbl = jzjtysbl.add(row.getBigDecimal("jzjtysbl"));
				}
				
				// Each column total must be exactly 0, meaning the column is unused, or exactly 1.
				// For example, 0.6 + 0.4 = 1 passes and 0.6 + 0.3 = 0.9 fails. compareTo ignores
				// scale, so 1.00 counts as 1. The first column that fails stops the remaining
				// checks.
				if (ybxmhwbl.compareTo(BigDecimal.ZERO) != 0 
						&& ybxmhwbl.compareTo(BigDecimal.ONE) != 0) {
					addFatalErrorMessage(dataEntity,
							ResManager.loadKDString("一般项目货物及劳务分配比例合计需等于1。", "OrgGroupSaveValidator_2", 
									"taxc-tctb-opplugin", new Object[0]));
					
					return;
				}
				
				if (jzjthwbl.compareTo(BigDecimal.ZERO) != 0 
						&& jzjthwbl.compareTo(BigDecimal.ONE) != 0) {
					addFatalErrorMessage(dataEntity,
							ResManager.loadKDString("即征即退货物及劳务分配比例合计需等于1。", "OrgGroupSaveValidator_3", 
									"taxc-tctb-opplugin", new Object[0]));
					return;
				}
				
				if (ybxmysbl.compareTo(BigDecimal.ZERO) != 0 
						&& ybxmysbl.compareTo(BigDecimal.ONE) != 0) {
					addFatalErrorMessage(dataEntity,
							ResManager.loadKDString("一般项目应税服务分配比例合计需等于1。", "OrgGroupSaveValidator_4", 
									"taxc-tctb-opplugin", new Object[0]));
					return;
				}
				
				if (jzjtysbl.compareTo(BigDecimal.ZERO) != 0 
						&& jzjtysbl.compareTo(BigDecimal.ONE) != 0) {
					addFatalErrorMessage(dataEntity,
							ResManager.loadKDString("即征即退应税服务分配比例合计需等于1。", "OrgGroupSaveValidator_5", 
									"taxc-tctb-opplugin", new Object[0]));
					return;
				}
			}
		} else if (TAX_CIT.equals(taxtype)) {
			DynamicObjectCollection orgrow = dataEntity.getDataEntity().getDynamicObjectCollection(ENTRYGRID_NAME);
			// 当前组织申报类型都为不就地
			boolean allMatch = orgrow.stream().filter(s -> s.getString(FIELD_DECLARATION).equals("3"))
					.allMatch(s -> s.getString(KDQJYQYLX).equals("312"));
			// 获取申报组织类型为总机构的数据
			Optional<DynamicObject> first = orgrow.stream().filter(s -> s.getString(FIELD_DECLARATION).equals("2")).findFirst();
			if(first.isPresent()) {
			    // For example, if every declaration-"3" row is "312" and the declaration-"2" row
			    // is "210", the bill is rejected.
			    if(allMatch &&  first.get().getString(KDQJYQYLX).equals("210")) {
				    addFatalErrorMessage(dataEntity, ResManager.loadKDString("当被汇总组织均为不就地预缴分支机构时，汇总组织不得设置为适用跨地区经营管理办法的总机构。",
					    "OrgGroupSaveValidator_6", "taxc-tctb-opplugin", new Object[0]));
				    return;
			    }

				// A bastax_taxorg record for the head row's organization with istaxpayer "0"
				// rejects the bill.
				if (QueryServiceHelper
						.exists("bastax_taxorg",
						new QFilter[] { new QFilter("org.number", "=", first.get().get("orgid.number")),
									new QFilter("istaxpayer", "=", "0")})) {
					addFatalErrorMessage(dataEntity,
							ResManager.loadKDString("汇总组织为非纳税主体，保存失败。","OrgGroupSaveValidator_7", "taxc-tctb-opplugin", new Object[0]));
					return;
				}
			}
		}
	}

	/**
	 * Row-level rules run after verify, whatever verify reported. The first row that fails stops
	 * this method, which skips the tax-main lookups and the empty-rows check.
	 */
	private void saveClick(ExtendedDataEntity dataEntity) {
		// 校验汇总组织属性
		verify(dataEntity);
		// 校验分支机构级别不超过三级
		List<String> zzsOrgNums = new ArrayList<>();
		DynamicObjectCollection entryList = dataEntity.getDataEntity().getDynamicObjectCollection(ENTRYGRID_NAME);
		String taxType = (String) dataEntity.getValue(FIELD_TAXTYPE);
		String summaryway = (String) dataEntity.getValue("summaryway");
		if (entryList != null) {
			// Rows without an organization are skipped here. The later loop reads each row's
			// organization without this filter.
			List<Long> orgIds = entryList.stream().filter(v -> v.getDynamicObject(FIELD_ORGID) != null)
					.map(v -> v.getDynamicObject(FIELD_ORGID).getLong(ID)).collect(Collectors.toList());
			Map<Long, DynamicObject> orgMap = new HashMap<>(10);

			// 查询组织对应的税务主体
			TaxResult<List<DynamicObject>> ret = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgIds);
			if (ret != null && ret.isSuccess()) {
				orgMap = ret.getData().stream().filter(v -> v.getDynamicObject(FIELD_ORGID) != null)
						.collect(Collectors.toMap(k -> k.getDynamicObject(FIELD_ORGID).getLong(ID), v -> v));
			}
			for (DynamicObject obj : entryList) {
				// The level is unboxed in the comparisons below, so a row must carry a level
				// value.
				Integer level = (Integer) obj.get(FIELD_LEVEL);
				if (TAX_CIT.equals(taxType)) {
					// 校验是否大于最大层级
					if (level > 3) {
						addFatalErrorMessage(dataEntity,
								ResManager.loadKDString("企业所得税汇总关系最多允许建立三级，请调整后再保存。",
										"OrgGroupSaveValidator_8",
										"taxc-tctb-opplugin", new Object[0]));
						return;
					}
					// 校验跨地区经营企业类型
					DynamicObject org = obj.getDynamicObject(FIELD_ORGID);
					DynamicObject taxMain = orgMap.get(org.getLong(ID));
					// 当前组织申报类型为总机构，跨地区经营企业类型不得配置为分支机构
					if ("2".equals(obj.getString(FIELD_DECLARATION))
							&& Lists.newArrayList("311", "312").contains(obj.getString(KDQJYQYLX))) {
						addFatalErrorMessage(dataEntity,
								ResManager.loadKDString("汇总申报组织的“跨地区经营企业类型”不得配置为分支机构，请先调整分支机构的“分摊标识”，再修改汇总申报组织的“跨地区经营企业类型”为总机构。",
										"OrgGroupSaveValidator_10",
										"taxc-tctb-opplugin", new Object[0]));
						return;
					}
				} else if ("zzs".equals(taxType)) {// 增值税的汇总关系建立
					if (level > 3) {
						addFatalErrorMessage(dataEntity,
								ResManager.loadKDString("增值税汇总关系最多允许建立三级，请调整后再保存。", "OrgGroupSaveValidator_11",
										"taxc-tctb-opplugin", new Object[0]));
						return;
					}
				} else if (TAX_SLJSJJ.equals(taxType)) {
					// 校验是否大于最大层级
					if (level > 3) {
						addFatalErrorMessage(dataEntity,
								ResManager.loadKDString("水利建设基金汇总关系最多允许建立三级，请调整后再保存。",
										"OrgGroupSaveValidator_12",
										"taxc-tctb-opplugin", new Object[0]));
						return;
					}
				}
				// Every row that passes its checks adds its organization number, whatever the tax
				// type. This list feeds the 'qysds' and 'zzs' lookups below.
				zzsOrgNums.add(obj.getString(FIELD_ORGCODE));
			}
		}
		if (TAX_CIT.equals(taxType)) {
			// Loads the tax main records under the CHN taxation system for the collected
			// organization numbers.
			DynamicObject[] objects = TaxcMainBusiness.loadTaxcMainQysdsByOrgNums(zzsOrgNums
					, TaxationsysMappingEnum.CHN.getId());
			List<String> jmqyhdzsOrgList = Stream.of(objects).filter(obj -> {
				// 查询主税组织核定征收
				DynamicObjectCollection taxTypes = obj.getDynamicObjectCollection("categoryentryentity");
				// Only the first category row of each record is examined. A record matches when
				// its residenttype is "jmqy" and its levytype is "hdzs".
				if (taxTypes.size() > 0) {
					DynamicObject taxTypeObj = taxTypes.get(0);
					return "jmqy".equals(taxTypeObj.getString("residenttype"))
							&& "hdzs".equals(taxTypeObj.getString("levytype"));
				}
				return false;
			}).map(v -> v.getString("taxorg.org.name")).collect(Collectors.toList());
			
			if (jmqyhdzsOrgList.size() > 0) {
				// The names of matching organizations are joined with '、' and placed in front of
				// the message, for example "A、B" followed by the text. This reports every
				// offending organization in one error.
				String message = StringUtils.join(jmqyhdzsOrgList.toArray(), '、')
						.concat(ResManager.loadKDString("为居民企业核定征收，不允许设置汇总方案。",
								"OrgGroupSaveValidator_14", "taxc-tctb-opplugin", new Object[0]));
				addFatalErrorMessage(dataEntity, message);
				return;
			}
		} else if ("zzs".equalsIgnoreCase(taxType)) {
			// Counts the tax main records for the rows' organizations that have a 'zzs' category
			// row whose taxpayer type is "ybnsr".
			QFilter orgsQFilter = new QFilter("orgid.number", "in", zzsOrgNums);
			QFilter taxtypeQfilter = new QFilter("categoryentryentity.taxtype", "=", "zzs");
			QFilter taxpayertypeQfilter = new QFilter("categoryentryentity.taxpayertype", "=", "ybnsr");
			QFilter[] zzsFilter = new QFilter[] {orgsQFilter, taxtypeQfilter, taxpayertypeQfilter};
			DynamicObjectCollection zzsOrgs = QueryServiceHelper.query("tctb_tax_main",
					"orgid.number", zzsFilter);
			// Fewer matching records than rows means at least one row's organization does not
			// qualify. For example, 3 rows with only 2 matches is rejected.
			if (entryList != null && zzsOrgs != null && entryList.size() > zzsOrgs.size()) {
				addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("【汇总组织】总机构及其分支机构需为增值税一般纳税人，请重新选择。",
								"OrgGroupSaveValidator_13", "taxc-tctb-opplugin", new Object[0]));
				return;
			}
		}
		// Runs last, so it is skipped when an earlier return in this method fires. With no rows,
		// the earlier loops do nothing and only this message is added.
		DynamicObjectCollection entryid = dataEntity.getDataEntity().getDynamicObjectCollection(ENTRYGRID_NAME);
		if (entryid == null || entryid.isEmpty()) {
			addFatalErrorMessage(dataEntity,
					ResManager.loadKDString("请先添加汇总组织。",
							"OrgGroupSaveValidator_15",
							"taxc-tctb-opplugin", new Object[0]));
		}
	}

	/**
	 * 校验汇总组织属性
	 */
	private void verify(ExtendedDataEntity dataEntity) {
		// All header values are read up front. The checks below form an ordered chain that reports
		// only the first missing or invalid field.
		OrmLocaleValue name = (OrmLocaleValue) dataEntity.getValue(FIELD_NAME);
		String number = (String) dataEntity.getValue(FIELD_NUMBER);
		Date startdate = (Date) dataEntity.getValue(FIELD_EFFECTDATE);
		Date enddate = (Date) dataEntity.getValue(FIELD_INVALIDDATE);
		String taxtype = (String) dataEntity.getValue(FIELD_TAXTYPE);
		String orgtype = (String) dataEntity.getValue("summaryorgtype");
		String summaryway = (String) dataEntity.getValue("summaryway");
		String prelevyrate = (String) dataEntity.getValue("prelevyrate");
		BigDecimal fixedratio = (BigDecimal) dataEntity.getValue("fixedratio");
		String fpxssrfw = (String) dataEntity.getValue("fpxssrfw");
		String ybtsehffs = (String) dataEntity.getValue("ybtsehffs");
		String zfjgsefpfs = (String) dataEntity.getValue("zfjgsefpfs");
		BigDecimal zjggdbl = (BigDecimal) dataEntity.getValue("zjggdbl");
		
		// The number is trimmed first, so a number made only of spaces counts as missing.
		if ("".equals(StringUtils.trimToEmpty(number))) {
			addFatalErrorMessage(dataEntity,
					ResManager.loadKDString("请输入方案编码",
							"OrgGroupSaveValidator_16",
							"taxc-tctb-opplugin", new Object[0]));
			return;
		} else if (name == null || StringUtils.isEmpty(name.getLocaleValue())) {
			addFatalErrorMessage(dataEntity,
					ResManager.loadKDString("请输入方案名称",
							"OrgGroupSaveValidator_17",
							"taxc-tctb-opplugin", new Object[0]));
			return;
		} else {
			// Only the change bill requires a change reason. A normal save skips this check.
			if (isChangeBill()) {
				String changeReason = (String) dataEntity.getValue("changereason");
				if (StringUtils.isEmpty(changeReason)) {
					addFatalErrorMessage(dataEntity,
							ResManager.loadKDString("请输入变更原因", "OrgGroupSaveValidator_31",
									"taxc-tctb-opplugin", new Object[0]));
					return;
				}
			}
			// The start date must be present because the day-of-month and ordering checks below
			// read it.
			if (StringUtils.isBlank(startdate)) {
				addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("请输入有效期起",
								"OrgGroupSaveValidator_18",
								"taxc-tctb-opplugin", new Object[0]));
				return;
			} 
			
			// For 'zzs' these are presence checks: summary way "1" requires the prelevy rate, and
			// prelevy rate "1" requires the fixed ratio. The range of the fixed ratio is checked
			// in doSaveValidators.
			if (StringUtil.equalsIgnoreCase(taxtype, "zzs")) {
				if(StringUtils.isBlank(orgtype)) {
					addFatalErrorMessage(dataEntity,
							ResManager.loadKDString("请输入汇总企业类型",
									"OrgGroupSaveValidator_19",
									"taxc-tctb-opplugin", new Object[0]));
					return;
				}
				
				if(StringUtils.isBlank(summaryway)) {
					addFatalErrorMessage(dataEntity,
							ResManager.loadKDString("请输入汇总方式",
									"OrgGroupSaveValidator_20",
									"taxc-tctb-opplugin", new Object[0]));
					return;
				}
				
				if (StringUtil.equalsIgnoreCase(summaryway, "1")) {
					if (StringUtil.isBlank(prelevyrate)) {
						addFatalErrorMessage(dataEntity,
								ResManager.loadKDString("请输入预征率计算",
										"OrgGroupSaveValidator_21",
										"taxc-tctb-opplugin", new Object[0]));
						return;
					} else if (StringUtil.equalsIgnoreCase(prelevyrate, "1")) {
						if (EmptyCheckUtils.isEmpty(fixedratio)) {
							addFatalErrorMessage(dataEntity,
									ResManager.loadKDString("请输入固定比例值",
											"OrgGroupSaveValidator_22",
											"taxc-tctb-opplugin", new Object[0]));
							return;
						}
					}
				}
			}
			
			// 有效期起只能为月初1号，有效期止只能为月末最后一天
			int day = DateUtils.getDayOfDate(startdate);
			// For example, a start date on day 15 fails, while day 1 of any month passes.
			if (day != 1) {
				addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("有效时间起只能为月初1号，请重新选择。",
								"OrgGroupSaveValidator_23",
								"taxc-tctb-opplugin", new Object[0]));
				return;
			}

			if (enddate != null) {
				// The end date is compared by day-of-month with the last date of its own month.
				// For example, day 30 fails in a 31-day month but passes in a 30-day month.
				Date LastDate = DateUtils.getLastDateOfMonth(enddate);
				int day1 = DateUtils.getDayOfDate(enddate);
				int day2 = DateUtils.getDayOfDate(LastDate);
				if (day1 != day2) {
					addFatalErrorMessage(dataEntity,
							ResManager.loadKDString("有效时间止只能为月末最后一天，请重新选择。",
									"OrgGroupSaveValidator_24",
									"taxc-tctb-opplugin", new Object[0]));
					return;
				}
			}
			// 对比起始日期，有效期起不能大于有效期止
			if (enddate != null && startdate.compareTo(enddate) > 0) {
				addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("有效期起不能晚于有效期止",
								"OrgGroupSaveValidator_25",
								"taxc-tctb-opplugin", new Object[0]));
				return;
			}
		}
	}
	
	/**
	 * The entity key "tctb_xorg_group" marks the change bill. It turns on skipping deleted ratio
	 * rows and requiring a change reason.
	 */
	private boolean isChangeBill() {
		return "tctb_xorg_group".equalsIgnoreCase(getEntityKey());
	}
}
