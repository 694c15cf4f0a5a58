/*
 * List-view behaviour for provision plans: it rewrites the plan-use list filter, limits and fills
 * the tax-system filter choices, and runs the "specified_sharing" action. That action takes three
 * steps. beforeDoOperation blocks it unless every selected plan is enabled. afterDoOperation then
 * opens the share-plan list with a close callback. closedCallBack pairs the returned share-plan
 * ids with the rows still selected in this list and passes both to
 * ProvisionPlanBusiness.specifiedSharing.
 */
package kd.taxc.tctb.formplugin.baseinfo.plan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bd.taxationsys.TaxAtionsysDataServiceHelper;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.enums.provision.TaxPlanCfgEnum;
import kd.taxc.tctb.business.provision.ProvisionPlanBusiness;
import kd.taxc.util.TaxValidGetUtils;

public class ProvistonPlanListPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		// Plan-use conditions can sit at the top level or inside nested filters, so both levels
		// are checked and rewritten in place on the same QFilter objects the event carries.
		List<QFilter> filters = e.getQFilters();
		for (QFilter q : filters) {
			if (q.getProperty().equals("planuse")) {
				rewritePlanUseFilter(q);
			}
			
			List<QFilter.QFilterNest> l = q.getNests(true);
			for (QFilter.QFilterNest nest : l) {
				QFilter nestQ = nest.getFilter();
				if (nestQ.getProperty().equals("planuse")) {
					rewritePlanUseFilter(nestQ);
				}
			}
		}
	}

	/**
	 * 重新组装方案用途的过滤
	 */
	private void rewritePlanUseFilter(QFilter q) {
		// Plan use is stored as a comma-wrapped code list. An exact match on two orders is needed
		// when both codes are chosen. For example, v ",1,2," becomes planuse = ",1,2," OR planuse
		// = ",2,1,". For a single code, v ",1," becomes planuse like "%1%".
		String v = (String) q.getValue();
		if (v.contains("1") && v.contains("2")) {
			q.__setCP("=");
			q.__setValue(",1,2,");
			q.or("planuse", "=", ",2,1,");
		} else if (v.contains("1")) {
			q.__setCP("like");
			q.__setValue("%1%");
		} else if (v.contains("2")) {
			q.__setCP("like");
			q.__setValue("%2%");
		} else {
			// With neither code present, the condition is replaced by property "1" equal to 1,
			// which no longer depends on planuse.
			q.__setProperty("1");
			q.__setCP("=");
			q.__setValue(1);
		}
	}

	/**
	 * 税制限定范围
	 * 
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		// Only the tax-system F7 in the filter panel is narrowed, to the tax-system codes that
		// appear in TaxPlanCfgEnum.
		if ("taxsystem.id".equals(args.getFieldName())) {
			Set<String> supportTaxsysNumber = getSupportTaxsysNumber();
			args.getQfilters().add(new QFilter("number", "in", supportTaxsysNumber));
		}
	}

	/**
	 * 获取支持的税制
	 */
	private Set<String> getSupportTaxsysNumber() {
		// Collecting into a set removes duplicate codes, since several enum constants can share
		// one tax system.
		Set<String> supportTaxsysNumber = Arrays.stream(TaxPlanCfgEnum.values()).map(item -> item.getTaxsysCode())
				.collect(Collectors.toSet());
		return supportTaxsysNumber;
	}

	/**
	 * 获取方案的税制
	 */
	private List<Object[]> getSupportTaxsysName() {
		// Each returned row is {id, name, number} of a tax system whose code is in TaxPlanCfgEnum.
		// A failed query yields an empty list, so the combo ends up with no items rather than an
		// error.
		Set<String> supportTaxsysNumber = getSupportTaxsysNumber();
		List<String> nums = new ArrayList<>(10);
		nums.addAll(supportTaxsysNumber);
		TaxResult<List<DynamicObject>> r = TaxAtionsysDataServiceHelper.queryTaxAtionsysByNums(nums);
		if (r.isSuccess()) {
			List<Object[]> list = new ArrayList<>(10);
			for (DynamicObject dyn : r.getData()) {
				Object[] info = new Object[3];
				info[0] = dyn.getLong("id");
				info[1] = dyn.getString("name");
				info[2] = dyn.getString("number");
				list.add(info);
			}
			return list;
		} else {
			return new ArrayList<>(0);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn column : filterColumnList) {
			String fieldName = column.getFieldName();
			if ("taxsystem.name".equals(fieldName)) {
				CommonFilterColumn typeColumn = (CommonFilterColumn) column;
				// The designed combo items are cleared first, so only the supported tax systems
				// remain. The caption is the name and the value is the id as a string.
				typeColumn.getComboItems().clear();
				List<Object[]> taxsysInfos = getSupportTaxsysName();
				taxsysInfos.forEach(info -> {
					typeColumn.getComboItems().add(new ComboItem(new LocaleString((String) info[1]), info[0] + ""));
				});

				String formId = this.getView().getFormShowParameter().getFormId();
				// The default China tax system is applied only when this list is not shown as an
				// F7 picker ("bos_listf7"), so picker lists open unfiltered by tax system.
				if (!"bos_listf7".equals(formId)) {
					String chinaTaxSystem = TaxValidGetUtils.getChinaTaxSystem();
					typeColumn.setDefaultValue(chinaTaxSystem);
				}

			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate opt = (FormOperate) args.getSource();
		String operateKey = opt.getOperateKey();
		if ("specified_sharing".equalsIgnoreCase(operateKey)) {
			// Primary keys are converted through toString into Long so they can be passed to the
			// plan query.
			List<Long> ids = Stream.of(args.getListSelectedData().getPrimaryKeyValues())
					.map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
			DynamicObject[] plans = ProvisionPlanBusiness.queryProvisionPlanByIds(ids);
			for (DynamicObject plan : plans) {
				// The first plan whose "enable" is not "1" shows a tip and cancels the whole
				// operation, so no partial sharing happens.
				if (!StringUtil.equalsIgnoreCase(plan.getString("enable"), "1")) {
					this.getView().showTipNotification(ResManager.loadKDString("只有可用的数据才能指定共享方案，请重新选择。",
							"ProvistonPlanListPlugin_2", "taxc-tctb-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}

		}
	}

	/**
	 * Blank messages are ignored. A single-line message becomes an error notification. Text
	 * spanning several lines is shown in a failed OperationResult, with the form's show type set
	 * to modal.
	 */
	private void dealMessage(StringBuilder message) {
		if (StringUtils.isNotBlank(message.toString())) {
			String[] messages = message.toString().split(System.getProperty("line.separator"));
			if (messages.length == 1) {
				getView().showErrorNotification(message.toString());
			} else {
				getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
				OperationResult operationResult = new OperationResult();
				operationResult.setSuccess(false);
				operationResult.setMessage(message.toString());
				getView().showOperationResult(operationResult);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		// The share-plan picker opens only after the operation has succeeded. The
		// "specified_sharing" action id ties its close back to closedCallBack.
		if ("specified_sharing".equalsIgnoreCase(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tctb_jtfa_shareplan", true);
			listShowParameter.setCloseCallBack(new CloseCallBack(this, "specified_sharing"));// callBack标识
			this.getView().showForm(listShowParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(),
				"specified_sharing")) {
			Object returnData = closedCallBackEvent.getReturnData();
			// Any other return type, including null when the picker is closed without choosing,
			// ends the flow silently.
			if (returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection) returnData;
				List<Long> sharePlanIds = returnDataRows.stream()
						.map(v -> Long.valueOf(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
				// The plans to update are read from the current list selection when the picker
				// closes, not from the operation arguments.
				List<Long> ids = getSelectedRows().stream().map(v -> Long.valueOf(v.getPrimaryKeyValue().toString()))
						.collect(Collectors.toList());
				OperationResult operationResult = ProvisionPlanBusiness.specifiedSharing(sharePlanIds, ids);
				if (operationResult.isSuccess()) {
					this.getView()
							.showSuccessNotification(ResManager.loadKDString("指定共享方案成功。", "ProvistonPlanListPlugin_3",
									"taxc-tctb-formplugin", new Object[0]));
				} else {
					String operName = ResManager.loadKDString("指定共享方案", "ProvistonPlanListPlugin_4",
							"taxc-tctb-formplugin", new Object[0]);
					this.getView().showOperationResult(operationResult, operName);
				}
			}
		}
	}

}
