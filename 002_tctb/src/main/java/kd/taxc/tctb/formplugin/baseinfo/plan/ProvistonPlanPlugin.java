package kd.taxc.tctb.formplugin.baseinfo.plan;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxarea.TaxcAreaDataServiceHelper;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.PermissionUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.enums.provision.TaxPlanCfgEnum;
import kd.taxc.tctb.business.provision.ProvisionPlanBusiness;

public class ProvistonPlanPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	private static final String KEY_PLANUSE = "planuse";
	private static final String KEY_TAXSYSTEM = "taxsystem";
	private static final String KEY_TAXTYPE = "taxtype";
	private static final String KEY_TAXAREA = "taxarea";
	private static final String KEY_CYCLE = "cycle";
	private static final String KEY_ISDIMPROVISION = "isdimprovision";
	private static final String KEY_PROVISIONDIMENSION = "provisiondimension";
	private static final String KEY_BUSINESSDIMENSION = "businessdimension";
	private static final String KEY_BOOKTYPE = "booktype";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Every new plan starts with a start date of 2000-01-01, parsed by DateUtils.
		getModel().setValue("startdate", DateUtils.stringToDate("2000-01-01"));
	}
	
	 @Override
	 public void registerListener(EventObject e) {
		 // This plugin registers itself as the F7 listener on tax type, tax system, tax area and
		 // business dimension, so beforeF7Select receives all four.
		 super.registerListener(e);
		 BasedataEdit taxtype=this.getControl("taxtype");
		 taxtype.addBeforeF7SelectListener(this);
		 BasedataEdit taxsystem=this.getControl("taxsystem");
		 taxsystem.addBeforeF7SelectListener(this);
		 BasedataEdit taxarea=this.getControl("taxarea");
		 taxarea.addBeforeF7SelectListener(this);
		 MulBasedataEdit businessdimension=this.getControl("businessdimension");
		 businessdimension.addBeforeF7SelectListener(this);
	 }
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		settingCycle();
		settingSisdimprovision();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		String sys=getModel().getDataEntity().getString("systemset");
		Object pkValue = this.getModel().getDataEntity().getPkValue();
		// The locks apply only to saved records. A new record has a null or zero primary key.
		if(pkValue != null && !"0".equals(pkValue.toString())){
			// Plans marked systemset "1" have every editable field and the save button disabled.
			if(StringUtil.isNotEmpty(sys) && "1".equalsIgnoreCase(sys)){
				this.getView().setEnable(false, new String[] {"name","taxsystem","taxtype","method","cycle","taxarea","booktype","save","isdimprovision","businessdimension","provisiondimension","startdate","enddate"});
			}
			
			long currUserId= RequestContext.get().getCurrUserId();
			long orgId = RequestContext.get().getOrgId();
			// 判断是否有当前组织权限
			HasPermOrgResult allPermOrgsByUserId = PermissionUtils.getAllPermOrgsByUserId("itp", "itp_proviston_plan",
					"4715a0df000000ac", currUserId);
			// Save is disabled unless the user has permission on all orgs or on the current
			// request org.
			if (!allPermOrgsByUserId.hasAllOrgPerm() && !allPermOrgsByUserId.getHasPermOrgs().contains(orgId)) {
				this.getView().setEnable(false, new String[] { "save" });
			}
		}
	}

	/**
	 * 检查前置条件
	 * 
	 * @param evt
	 * @return 检查是否完成
	 */
	private boolean checkPreConditionBeforeF7(BeforeF7SelectEvent evt) {
		// Fields other than tax system and tax type always pass. Tax system needs a plan use
		// containing code 1 or 2, and tax type needs a tax system.
		boolean b = true;
		String name = evt.getProperty().getName();
		if (KEY_TAXSYSTEM.equals(name)) {
			b = checkPreConditionTaxsys();
			if (!b) {
				getView().showTipNotification(ResManager.loadKDString("请先填写“方案用途”。", "ProvistonPlanPlugin_1", "taxc-tctb-formplugin", new Object[0]));
			}
		} else if (KEY_TAXTYPE.equals(name)) {
			b = checkPreConditionTaxtype();
			if (!b) {
				getView().showTipNotification(ResManager.loadKDString("请先填写“税收制度”。", "ProvistonPlanPlugin_2", "taxc-tctb-formplugin", new Object[0]));
			}
		}
		return b;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Cancelling here does not return early, so the list filter below is still set on the show
		// parameter.
		if (!checkPreConditionBeforeF7(evt)) {
			evt.setCancel(true);
		}

		String name = evt.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		if (KEY_TAXSYSTEM.equals(name)) {
			String planUse = getPlanuseFromView();
			Collection<String> taxsysCodes = getUsabaleTaxsys(planUse);
			QFilter qFilter = new QFilter("number", "in", taxsysCodes);
			listShowParameter.getListFilterParameter().setFilter(qFilter);
		} else if (KEY_TAXTYPE.equals(name)) {
			String planUseCode = getPlanuseFromView();
			String taxsysCode = getTaxsysFromView();
			Collection<String> taxtypeCodes = getUsabaleTaxtype(planUseCode, taxsysCode);
			QFilter qFilter = new QFilter("number", "in", taxtypeCodes);
			listShowParameter.getListFilterParameter().setFilter(qFilter);
		}else if (KEY_TAXAREA.equalsIgnoreCase(name)) {
			// Tax areas are limited to the area groups of the chosen tax system's country. For
			// example, a country with two areas whose group ids are 5 and 5 gives the filter id in
			// [5, 5].
			DynamicObject taxationsysObj = getModel().getDataEntity().getDynamicObject(KEY_TAXSYSTEM);
			List<Long> areaGroupIds = null;
			if (taxationsysObj != null) {
				Long countryId = taxationsysObj.getDynamicObject("countryid").getLong("id");
				if (countryId != null && countryId != 0) {
					TaxResult<List<DynamicObject>> listTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaByCountryId(countryId);
					if (listTaxResult != null && !CollectionUtils.isEmpty(listTaxResult.getData())) {
						areaGroupIds = listTaxResult.getData().stream().map(o -> o.getLong("group.id")).collect(Collectors.toList());
					}
				}
			}
			if (!CollectionUtils.isEmpty(areaGroupIds)) {
				QFilter idQFilter = new QFilter("id", "in",areaGroupIds);
				listShowParameter.getListFilterParameter().setFilter(idQFilter);
			} else {
				// When no groups are found or no tax system is chosen, the filter falls back to id
				// = -1 instead of leaving the list open.
				listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "=", -1));
			}
		}else if(KEY_BUSINESSDIMENSION.equalsIgnoreCase(name)) {
			// The business dimension is a multi-basedata field, but its picker is forced to single
			// selection.
			listShowParameter.setMultiSelect(false);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// The cascade reset runs first. Changing the tax system clears the tax area, so the
		// default below is applied on every tax-system change.
		resetFiledWhenPropertyChanged(name);//重置
		if(KEY_TAXSYSTEM.equalsIgnoreCase(name)) {// 选择税制后设置默认税区
			settingTaxAreaDefault();
		}else if(KEY_TAXTYPE.equalsIgnoreCase(name)) {
			settingSisdimprovision();
			settingCycle();
		}
	}

	/**
	 * 按税制所属国家设置默认税区
	 */
	private void settingTaxAreaDefault() {
		DynamicObject taxationsysObj = getModel().getDataEntity().getDynamicObject(KEY_TAXSYSTEM);
		DynamicObject taxareaObj = getModel().getDataEntity().getDynamicObject(KEY_TAXAREA);
		//判断税区是否有值
		if(taxationsysObj != null && taxareaObj == null) {
			// The first area returned for the tax system's country supplies the tax area, using
			// the primary key of its group.
			Long countryId = taxationsysObj.getDynamicObject("countryid").getLong("id");
			TaxResult<List<DynamicObject>> listTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaByCountryId(countryId);
			if (listTaxResult != null && !CollectionUtils.isEmpty(listTaxResult.getData())) {
				getModel().setValue("taxarea", listTaxResult.getData().get(0).getDynamicObject("group").getPkValue());
			}
		}
	}

	/**
	 * 属性变更时的处理
	 * 
	 * @param propertyName
	 */
	private void resetFiledWhenPropertyChanged(String propertyName) {
		// Each branch clears its own dependents and then recurses into the next level. Planuse
		// clears the tax system. The tax system clears the tax type and tax area. The tax type
		// clears and hides isdimprovision and clears booktype and cycle. Isdimprovision clears the
		// provision dimension, which in turn clears the business dimension.
		if (KEY_PLANUSE.equals(propertyName)) {
			getModel().setValue(KEY_TAXSYSTEM, null);
			resetFiledWhenPropertyChanged(KEY_TAXSYSTEM);
		}else if (KEY_TAXSYSTEM.equals(propertyName)) {
			getModel().setValue(KEY_TAXTYPE, null);
			getModel().setValue(KEY_TAXAREA, null);
			resetFiledWhenPropertyChanged(KEY_TAXTYPE);
		} else if (KEY_TAXTYPE.equals(propertyName)) {
			getModel().setValue(KEY_ISDIMPROVISION,false);
			getView().setVisible(false, KEY_ISDIMPROVISION);
			resetFiledWhenPropertyChanged(KEY_ISDIMPROVISION);//重新设置默认值
			getModel().setValue(KEY_BOOKTYPE,null);
			getModel().setValue(KEY_CYCLE, null);
		} else if (KEY_ISDIMPROVISION.equals(propertyName)) {
			getModel().setValue(KEY_PROVISIONDIMENSION, null);
			resetFiledWhenPropertyChanged(KEY_PROVISIONDIMENSION);
		}else if (KEY_PROVISIONDIMENSION.equals(propertyName)) {
			getModel().setValue(KEY_BUSINESSDIMENSION, null);
		}
	}
	
	public void beforeImportData(BeforeImportDataEventArgs e) {
		Map<String, Object> sourceData = e.getSourceData();
		// Imported rows without a number get one generated by the code rule of
		// "itp_proviston_plan", evaluated against a new empty object of that entity.
		if (sourceData.get("number") == null) {
			ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
			DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("itp_proviston_plan");
			String number = codeRuleService.readNumber("itp_proviston_plan", dataInfo, null);
			sourceData.put("number", number);
		}
	}
	
	// ----抽取一些私有方法

	/**
	 * 获取页面“方案用途”值
	 */
	private String getPlanuseFromView() {
		// The raw plan-use value, a string of codes that the checks here test with contains("1")
		// or contains("2").
		return (String) getModel().getValue(KEY_PLANUSE);
	}

	/**
	 * 获取页面“税制”
	 */
	private String getTaxsysFromView() {
		// Returns the number of the chosen tax system, or null when none is chosen.
		DynamicObject dyn = (DynamicObject) getModel().getValue(KEY_TAXSYSTEM);
		if (dyn != null) {
			return dyn.getString("number");
		}
		return null;
	}

	/**
	 * 获取页面“税种”
	 */
	private String getTaxtypeFromView() {
		// Returns the number of the chosen tax type, or null when none is chosen.
		DynamicObject dyn = (DynamicObject) getModel().getValue(KEY_TAXTYPE);
		if (dyn != null) {
			return dyn.getString("number");
		}
		return null;
	}

	/**
	 * 检查选择“税制”的前置条件
	 */
	private boolean checkPreConditionTaxsys() {
		String v = (String) getModel().getValue(KEY_PLANUSE);
		return null != v && (v.contains("1") || v.contains("2"));
	}

	/**
	 * 检查选择“税种”的前置条件
	 */
	private boolean checkPreConditionTaxtype() {
		return null != getModel().getValue(KEY_TAXSYSTEM);
	}

	/**
	 * 获取“方案用途”下可用的“税制”编码集合
	 * 
	 * @param planuseCode
	 *            方案用途编码
	 */
	private Collection<String> getUsabaleTaxsys(String planuseCode) {
		return ProvisionPlanBusiness.getUsabaleTaxsys(planuseCode);
	}

	/**
	 * 获取“方案用途”“税制”下可用的“税种”编码集合
	 * 
	 * @param planuseCode
	 *            方案用途编码
	 * 
	 * @param taxsysCode
	 *            税制编码
	 */
	private Collection<String> getUsabaleTaxtype(String planuseCode, String taxsysCode) {
		return ProvisionPlanBusiness.getUsabaleTaxtype(planuseCode, taxsysCode);
	}

	/**
	 * 获取页面“方案用途”“税制”“税种”信息
	 */
	private TaxPlanCfgEnum getTaxPlanCfgEnumFromView() {
		// Any of the three codes may be null when the field is empty. They are passed to
		// TaxPlanCfgEnum.valueOf as they are.
		String planuse = getPlanuseFromView();
		String taxsys = getTaxsysFromView();
		String taxtype = getTaxtypeFromView();
		TaxPlanCfgEnum cfg = TaxPlanCfgEnum.valueOf(planuse, taxsys, taxtype);
		return cfg;
	}

	/**
	 * 设置“是否维度计提”
	 */
	private void settingSisdimprovision() {
		// 页面数据获取
		TaxPlanCfgEnum cfg = getTaxPlanCfgEnumFromView();
		// The array is read as [visible, enabled, value]. The value is written only when the field
		// is locked, so a user's choice stays while the field is editable.
		boolean[] viewCfg = ProvisionPlanBusiness.isdimprovisionCfg(cfg);
		getView().setVisible(viewCfg[0], KEY_ISDIMPROVISION);
		getView().setEnable(viewCfg[1], KEY_ISDIMPROVISION);
		if (!viewCfg[1]) {
			getModel().setValue(KEY_ISDIMPROVISION, viewCfg[2]);
		}
	}

	/**
	 * 设置“计提周期”
	 */
	private void settingCycle() {
		// 页面数据获取
		TaxPlanCfgEnum cfg = getTaxPlanCfgEnumFromView();
		// The array is read as [visible, enabled, mandatory]. The cycle keeps its value here and
		// is cleared only by the tax-type reset.
		boolean[] viewCfg = ProvisionPlanBusiness.cycleCfg(cfg);
		getView().setVisible(viewCfg[0], KEY_CYCLE);
		getView().setEnable(viewCfg[1], KEY_CYCLE);
		FieldEdit ctrl = this.getControl(KEY_CYCLE);
		ctrl.setMustInput(viewCfg[2]);
	}

}
