/*
 * Drives a filter dialog whose grid builds a query condition for the entity passed in the custom
 * parameters. afterBindData caches the allowed invoice types and builds the grid columns. It keeps
 * only fields registered in tctb_datasource_entry and records caption renames in replaceMap. It
 * then restores a saved filter JSON, or a default one for gl_voucher and gl_balance. While the
 * user edits, beforeF7Select narrows each reference lookup and preselects the row's current
 * values. On OK, getConfig adds the voucher and balance defaults, checks typed assgrp values, and
 * returns the JSON plus a readable description. afterBindData must run first, because the later
 * steps read the page-cache keys it writes.
 */
package kd.taxc.common.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.taxc.common.constant.CompareTypeAndValDto;
import kd.taxc.common.json.JsonUtil;
import kd.taxc.common.metadata.MetadataUtil;
import kd.taxc.common.metadata.domain.EntityField;
import kd.taxc.common.metadata.domain.EntityInfo;
import kd.taxc.common.util.StringUtil;
import kd.taxc.enums.InvoiceTypeEnum;

/**
 * Registers itself as the grid's F7 listener, so every reference lookup opened from a filter row
 * passes through beforeF7Select.
 */
public class BillFilterOperPlugin extends AbstractFormPlugin implements BeforeFilterF7SelectListener {
	/**
	 * Custom-parameter key for the entity whose fields become grid columns; afterBindData stops
	 * after caching invoice types when this value is blank.
	 */
	public static final String BillFilter_entityNumber = "entityNumber";
	/**
	 * Custom-parameter key for the entity id, read as a Long and used as the tableid when reading
	 * tctb_datasource_entry.
	 */
	public static final String BillFilter_entityId = "entityId";
	/**
	 * Custom-parameter key for a previously saved filter; setDataFilter deserializes it back into
	 * the grid.
	 */
	public static final String CustParamKey_FilterJson = "filterJson";
	/**
	 * Key of the readable description in the map returned to the parent; getConfig always puts it,
	 * as "" when the grid has no rows.
	 */
	public static final String KEY_FILTERDESCRIPTION = "filterdescription";
	/**
	 * Key of the serialized FilterCondition JSON in the returned map, also "" when no rows exist.
	 */
	public static final String KEY_FILTER_VALUE = "filtervalue";
	private static final String KEY_BTNCANCEL = "btncancel";
	// 确定按钮
	private static final String KEY_BTNOK = "btnok";
	private static final String Key_filtergridap = "filtergridap";
	private static final String BD_INVOICETYPE = "bd_invoicetype";
	private static final String BOS_ORG = "bos_org";
	/**
	 * Reference entities listed here skip the bos_org field scan in beforeF7Select and get the
	 * base-data filter from addExtendFilter instead.
	 */
	private static final Set<String> ref_entity_ids = new HashSet<String>() {
		{
			add("bd_accountview");
		}
	};
	public static final String INVOICE_TYPE = "invoice_type";
	/**
	 * Maps the platform's column caption to the caption shown in the grid; filled in
	 * initFilterCondition, stored in the page cache, and reloaded and applied to the description
	 * in getConfig.
	 */
	private Map<String, String> replaceMap = new HashMap<>();

	/**
	 * packageFilter processes an assgrp row only when its compare type is in this set or in
	 * compareTypes_stay_same; any other type leaves the row untouched.
	 */
	private static final Set<String> compareTypes_need_merge = new HashSet<String>() {
		{
			add("67");
			add("83");
			add("59");
			add("58");
			add("60");
			add("211");
		}
	};

	/**
	 * The two codes also held by IN and NOT_IN; getCompareTypeAndValDtos splits their text values
	 * on ";".
	 */
	private static final Set<String> compareTypes_stay_same = new HashSet<String>() {
		{
			add("17");
			add("34");
		}
	};
	// 序列不能乱,要根据包含子项的长短来匹配
	private static final Map<String, String> cnNameToSymbol = new LinkedHashMap<String, String>() {
		{
			// Keys are localized texts read once, when the class initializes, so the map holds the
			// wording of the language active at that moment; the first key found in a description
			// part wins.
			put(getNotInCn(), "34");
			put(getInCn(), "17");
			put(getNotEqualCn(), "83");
			put(getEqualCn(), "67");
			put(getNotContainCn(), "58");
			put(getContainCn(), "59");
			put(getStartWithCn(), "60");
			put(getEndWithCn(), "211");
		}
	};

	/**
	 * Compare-type codes that getQcp maps to query operators; the same codes are the values of
	 * cnNameToSymbol.
	 */
	private static final String EQUEAL = "67";

	private static final String NOT_EQUEAL = "83";

	private static final String IN = "17";

	private static final String NOT_IN = "34";

	private static final String START_WITH = "60";

	private static final String END_WITH = "211";

	private static final String CONTAIN = "59";

	private static final String NOT_CONTAIN = "58";

	// 常量百分号
	private static final String PERCENT = "%";
	/**
	 * For these two entities, defaults for booktype (and billstatus for vouchers) are added, and
	 * assgrp values get special parsing and restoring.
	 */
	private static final String GL_VOUCHER = "gl_voucher";
	private static final String GL_BALANCE = "gl_balance";
	/**
	 * getMainBookId reads the number of the first row of this entity whose accounttype is "1".
	 */
	private static final String ACCOUNT_TYPE = "bd_accountbookstype";
	private static final String BOOK_TYPE_DEFAULT_VALUE = "1";
	/**
	 * Value of the billstatus row added by default for gl_voucher only.
	 */
	private static final String STATUS_DEFAULT_VALUE = "C";
	/**
	 * Passed as "ptNumbers" to the F7 of the jszjtxlx fields whenever the entity is not
	 * tccit_tax_acce_diff.
	 */
	private static final List<String> jsNumbers = Lists.newArrayList("701020601", "701020602", "701020603",
			"701020604", "701020605", "701020606", "701020607", "701020608", "701020609", "701020610", "701020611",
			"701020612", "701020613");
	/**
	 * Passed as "suzclbNumber" to the F7 of the taxassetstype fields.
	 */
	private static final List<String> suzclbNumber = Lists.newArrayList("701020101", "701020102", "701020103",
			"701020104", "701020105", "701020106", "701020201", "701020202", "701020301", "701020302", "701020303",
			"701020304", "701020305", "701020306", "701020307", "701020308", "701020401", "701020402", "701020403",
			"701020404", "701020405", "701020501", "701020502");


	/**
	 * OK and cancel are routed to click; the grid listener is needed so beforeF7Select runs.
	 */
	@Override
	public void registerListener(EventObject e) {
		addClickListeners(BillFilterOperPlugin.KEY_BTNCANCEL, BillFilterOperPlugin.KEY_BTNOK);
		FilterGrid filterGrid = this.getControl(Key_filtergridap);
		filterGrid.addBeforeF7SelectListener(this);
	}

	/**
	 * Steps run in order: set custom params by field name, swap the account entity for public
	 * rules, restrict invoice types, add organization filters, then preselect the ids already
	 * chosen in the current row.
	 */
	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
		String fieldName = evt.getFieldName();
		Map<String, Object> hashMap = Maps.newHashMap();
		// The three field-name checks below are independent and share one map, so parameters added
		// by an earlier branch stay in the map passed by a later one.
		if ("jszjtxlx.number".equals(fieldName) || "jszjtxlx.name".equals(fieldName)) {
			Object entityNumber = this.getView().getFormShowParameter().getCustomParams().get("entityNumber");
			if ("tccit_tax_acce_diff".equals(entityNumber)) {
				hashMap.put("type", "acce");
			} else {
				hashMap.put("type", "zcajust");
				hashMap.put("ptNumbers", jsNumbers);
				hashMap.put("isSpeed", "yes");
			}
			evt.setCustomParams(hashMap);
		}
		// 所属资产类别
		if ("taxassetstype.number".equals(fieldName) || "taxassetstype.name".equals(fieldName)) {
			hashMap.put("type", "zcajust");
			hashMap.put("suzclbNumber", suzclbNumber);
			evt.setCustomParams(hashMap);
		}
		// 资产减值损失类别明细
		if (fieldName.endsWith("assettype.number") || fieldName.endsWith("assettype.projectname")) {
			hashMap.put("parentNum", "1");
			evt.setCustomParams(hashMap);
		} else if (fieldName.endsWith("investtype.number") || fieldName.endsWith("investtype.projectname")) {
			// 准备金损失类别明细
			hashMap.put("parentNum", "2");
			evt.setCustomParams(hashMap);
		} else if (fieldName.endsWith("transtype.number") || fieldName.endsWith("transtype.projectname")) {
			// 投资资产处置交易类型明细
			hashMap.put("parentNum", "3");
			// 存储数据包含父级
			hashMap.put("containParent", Boolean.TRUE);
			hashMap.put("caption", ResManager.loadKDString("投资资产处置交易类型", "BillFilterOperPlugin_0", "taxc-tctb-common", new Object[0]));
			evt.setCustomParams(hashMap);
		}

		// ruletype comes from the caller's custom parameters; only the value "public" changes the
		// lookup entity.
		Object ruletype = getView().getFormShowParameter().getCustomParams().get("ruletype");
		// 会计科目做处理，单独公共规则调用科目选的是科目汇总数据库中的数据
		if ("public".equals(ruletype) && "tdm_account".equals(evt.getRefEntityId()))
			evt.setRefEntityId("tdm_account_summary");
		if (BD_INVOICETYPE.equals(evt.getRefEntityId())) {
			// Depends on afterBindData having cached the comma-separated invoice-type numbers; the
			// lookup is limited to those numbers.
			QFilter q = new QFilter("number", "in", Arrays.asList(getPageCache().get(INVOICE_TYPE).split(",")));
			String no_special = (String) getView().getFormShowParameter().getCustomParam("NO_SPECIAL");
			// When NO_SPECIAL is "true", numbers "2" and "4" are also excluded on top of the
			// cached list.
			if (Objects.equals(no_special, "true")) {
				q.and("number", "not in", Arrays.asList("2", "4"));
			}
			evt.addCustomQFilter(q);
		}
		addExtendFilter(evt, ruletype);
		FilterGrid filterGrid = this.getControl(Key_filtergridap);
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		List<SimpleFilterRow> filteList = filterCondition.getFilterRow();

		// A row index beyond the list means earlier rows have no data yet; e.g. with 3 configured
		// rows (indexes 0 to 2), a lookup on index 5 cancels and the tip names row 6.
		int rowIndex = evt.getRowIndex();// F7选择的是第几行
		if (rowIndex > filteList.size()) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行之前存在配置行未配置数据的情况，请先配置好。", "BillFilterOperPlugin_1",
					"taxc-tctb-common", new Object[0]), rowIndex + 1));
			evt.setCancel(true);
			return;
		}

		SimpleFilterRow simpleFilterRow = null;
		// When the index equals the list size, get throws; the catch returns without cancelling
		// and without preselecting anything.
		try {
			simpleFilterRow = filteList.get(rowIndex);// 指当前的配置行
		} catch (Exception e) {
			// 行增行减比较频繁,会出现差错
			return;
		}
		List<FilterValue> value = simpleFilterRow.getValue();
		// Limits the lookup to the values already stored in the row, so the query below returns
		// exactly the ids to preselect.
		QFilter q1 = new QFilter(evt.getRefPropKey(), "in",
				value.stream().map(FilterValue::getValue).collect(Collectors.toList()));
		QFilter q2 = null;
		String refEntityId = evt.getRefEntityId();
		// Only the first field that references bos_org gets an equality filter on the orgid
		// parameter, and the loop stops there.
		if (!ref_entity_ids.contains(refEntityId)) {

			EntityInfo entityById = MetadataUtil.getEntityById(refEntityId);
			List<EntityField> fieldList = entityById.getFieldList();

			for (EntityField entityField : fieldList) {
				if (BOS_ORG.equals(entityField.getBaseEntityId())) {
					// orgid must be a numeric string, or Long.parseLong throws.
					String orgid = (String) getView().getFormShowParameter().getCustomParam("orgid");
					q2 = new QFilter(entityField.getFieldId(), "=", Long.parseLong(orgid));
					evt.addCustomQFilter(q2);
					break;
				}
			}
		}
		// q2 stays null when no organization field was found or the entity is in ref_entity_ids.
		DynamicObjectCollection query = QueryServiceHelper.query(refEntityId, "id", new QFilter[] {q1, q2});

		// Marks the current row's values as selected ids in the lookup that opens.
		evt.setSelectedIds(query.stream().map(e1 -> e1.get("id")).toArray());
	}

	/**
	 * Adds the platform base-data filter for bd_accountview under the orgid parameter; ruletype is
	 * not read here.
	 */
	private void addExtendFilter(final BeforeFilterF7SelectEvent evt, final Object ruletype) {
		// 会计科目按组织过滤基础数据
		if (ref_entity_ids.contains(evt.getRefEntityId())) {
			final QFilter userQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
					Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("orgid")));
			evt.getCustomQFilters().add(userQfilter);
		}
	}

	/**
	 * Runs before any F7 or click, so it seeds the page cache that those handlers read.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(BillFilter_entityNumber);

		// Cached before the blank-entity check, so beforeF7Select can always read this key.
		getPageCache().put(INVOICE_TYPE, InvoiceTypeEnum.getEnumByEntityId(entityNumber));
		// The entity id parameter must hold a Long, or the cast throws.
		Long entityid = (Long) this.getView().getFormShowParameter().getCustomParam(BillFilter_entityId);
		if (StringUtils.isBlank(entityNumber))
			return;

		initFilterCondition(entityid, entityNumber);
		String filterJson = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_FilterJson);
		// 凭证或科目余额表未设置过滤条件时,把主账簿类型编码设置为默认过滤条件
		if ((GL_VOUCHER.equals(entityNumber) || GL_BALANCE.equals(entityNumber)) && StringUtils.isBlank(filterJson)) {
			// Builds the default rows that a caller without a saved filter would get:
			// booktype.number equal to the main book number and, for vouchers, a billstatus row
			// with code "105" and value "C".
			FilterCondition filterCondition = new FilterCondition();
			List<SimpleFilterRow> filteList = new ArrayList<>(2);
			FilterValue filterValue = new FilterValue();
			filterValue.setValue(getMainBookId());
			filteList.add(
					new SimpleFilterRow("", EQUEAL, "booktype.number", "", "0", Collections.singletonList(filterValue)));
			if (GL_VOUCHER.equals(entityNumber)){
                FilterValue filterValue1 = new FilterValue();
				filterValue1.setValue(STATUS_DEFAULT_VALUE);
				filteList.add(
						new SimpleFilterRow("", "105", "billstatus", "", "0", Collections.singletonList(filterValue1)));
			}
			// Uses the same binder settings as getConfig, so setDataFilter reads the default
			// exactly like a saved filter.
			String modelType = "DynamicFormModel";
			DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
			DcJsonSerializer ser = new DcJsonSerializer(binder);
			binder.setWriteInheritFlag(true);
			filterCondition.setFilterRow(filteList);
			Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
			filterJson = SerializationUtils.toJsonString(filterConditionMap);
		}

		// When a filter JSON is present, it replaces the empty condition that initFilterCondition
		// set.
		if (!StringUtils.isBlank(filterJson)) {
			setDataFilter(filterJson, entityNumber);
		}

	}

	// 根据实体标识和控制台的绑定字段构造条件过滤
	private void initFilterCondition(final Long entityid, final String entityNumber) {
		// Clears the grid rows, then keeps only the columns whose field matches an enabled
		// (wherestate "1") datasource entry of this table, and rewrites their captions along the
		// way.
		FilterGrid filterGrid = this.getControl(Key_filtergridap);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition fc = filterGridState.getFilterCondition();
		fc.getFilterRow().clear();
		// 实体字段
		EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
		// Reads the entity's metadata for the entity number passed in.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);

		// Sets column aliases on the gl_balance properties before getFilterColumns reads the
		// entity type.
		if (GL_BALANCE.equals(entityNumber)) {
			((DynamicProperty) entityType.getFields().get("org")).setAlias("forgid");
			((DynamicProperty) entityType.getFields().get("booktype")).setAlias("fbooktypeid");
			((DynamicProperty) entityType.getFields().get("period")).setAlias("FPERIODID");
			((DynamicProperty) entityType.getFields().get("endperiod")).setAlias("FENDPERIODID");
			((DynamicProperty) entityType.getFields().get("accounttable")).setAlias("faccounttableid");
			((DynamicProperty) entityType.getFields().get("account")).setAlias("FACCOUNTID");
			((DynamicProperty) entityType.getFields().get("assgrp")).setAlias("fassgrpid");
			((DynamicProperty) entityType.getFields().get("currency")).setAlias("FCURRENCYID");
			((DynamicProperty) entityType.getFields().get("measureunit")).setAlias("FMEASUREUNITID");
		}

		// Each column map carries the keys read below: type, fieldName, fieldCaption, compareTypes
		// and items.
		List<Map<String, Object>> list = entityTypeUtil.getFilterColumns(entityType);
		// tableid ties the datasource entries to the entity id passed by the caller.
		QFilter tableid = new QFilter("tableid", "=", entityid);
		QFilter wherestate = new QFilter("wherestate", "=", "1");
		// 是否是可作为条件的字段
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
				"tctb_datasource_entry", "fieldname,bizsubname", new QFilter[]{tableid, wherestate});
		List<Map<String, Object>> filterColumns = new ArrayList<>();
		// Every column is compared with every datasource entry, so a column is added once for each
		// entry that matches it.
		list.stream().forEach(filterColumn -> {
			String type = (String) filterColumn.get("type");
			String fieldName = (String) filterColumn.get("fieldName");// 主键字段名.子字段名

			dynamicObjects.stream().forEach(dynamicObject -> {
				String bizsubname = dynamicObject.getString("bizsubname");
				// Base-data and enum columns also match on their first path segment; e.g.
				// "booktype.number" matches an entry whose fieldname is "booktype".
				if ("basedata".equals(type) || "enum".equals(type)) {
					if (fieldName.equals(dynamicObject.getString("fieldname"))
							|| (fieldName.split("\\.").length == 2 && fieldName.split("\\.")[0]
							.equals(dynamicObject.getString("fieldname")))) {

						String oldCaption = (String) filterColumn.get("fieldCaption");
						// 投资资产处置
						if (entityNumber.equals("tccit_invest_dispose")) {
							// For tccit_invest_dispose a caption "A.B" becomes A, or B for
							// transtype./assetlosstype. fields; the caption must contain a dot,
							// and duplicates by caption are dropped without a replaceMap entry.
							String newCaption = (!fieldName.startsWith("transtype.")
									&& !fieldName.startsWith("assetlosstype.")) ? oldCaption.split("\\.")[0]
									: oldCaption.split("\\.")[1];
							boolean anyMatch = filterColumns.stream()
									.anyMatch(s -> s.get("fieldCaption").equals(newCaption));
							if (!anyMatch) {
								filterColumn.put("fieldCaption", newCaption);
								filterColumns.add(filterColumn);
							}
						} else {
							// The return leaves only this lambda call, so these two columns are
							// skipped for this entry.
							if ("assetdata.assetclass".equals(filterColumn.get("fieldName"))
									|| "assetdata.assetcode".equals(filterColumn.get("fieldName"))) {
								return;
							}
							// Dots are removed, then a leading three-character 分录体/单据体 prefix;
							// e.g. "单据体.物料" becomes "单据体物料" and then "物料".
							String newCaption1 = oldCaption.replace(".", "");
							if (newCaption1.startsWith(ResManager.loadKDString("分录体", "BillFilterOperPlugin_2", "taxc-tctb-common", new Object[0]))|| newCaption1.startsWith(ResManager.loadKDString("单据体", "BillFilterOperPlugin_3", "taxc-tctb-common", new Object[0])))
								newCaption1 = newCaption1.substring(3);
							// 增值税发票：传入NO_TAXRATE时不显示税率
							if (entityNumber.equals("sim_vatinvoice")
									&& "taxrate".equals(dynamicObject.getString("fieldname"))) {
								// NO_TAXRATE "true" drops the taxrate column; otherwise its
								// caption becomes the localized 税率.
								if (Objects.equals(getView().getFormShowParameter().getCustomParam("NO_TAXRATE"),"true"))
									return;
								newCaption1 = ResManager.loadKDString("税率", "BillFilterOperPlugin_4", "taxc-tctb-common", new Object[0]);
							}
							filterColumn.put("fieldCaption", newCaption1);
							// Records old and new captions so getConfig can rewrite the
							// description the platform builds with the old ones.
							replaceMap.put(oldCaption, newCaption1);
							filterColumns.add(filterColumn);
						}
					}
				} else {
					// Other field types need an exact fieldname match, and their caption becomes
					// the entry's bizsubname.
					if (fieldName.equals(dynamicObject.getString("fieldname"))) {
						replaceMap.put((String) filterColumn.get("fieldCaption"), bizsubname);
						filterColumn.put("fieldCaption", bizsubname);
						// 凭证或科目余额表的核算维度只保留包含和不包含比较符
						if (fieldName.equals("assgrp")
								&& (GL_VOUCHER.equals(entityNumber) || GL_BALANCE.equals(entityNumber))) {
							// removeIf edits the compareTypes list held inside the column map, so
							// only 59 and 58 remain offered.
							List<CompareTypeDto> compareTypes = (List<CompareTypeDto>)filterColumn.get("compareTypes");
							compareTypes.removeIf((CompareTypeDto dto) -> !dto.getId().equals("59") && !dto.getId().equals("58"));
						}
						// For swczsyss, the enum items are cut to value "1" or "2" depending on
						// ruleCode, which must be present in the custom parameters; other rule
						// codes keep all items.
						if (fieldName.equals("swczsyss") && "tccit_invest_dispose".equals(entityNumber)) {
							Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
							if (customParams.get("ruleCode").equals("RULE-CIT-HJ-SRTZ-TZZCCZSY")) {
								List<ValueMapItem> collect = (List<ValueMapItem>) filterColumn.get("items");
								collect.removeIf(s -> !s.getValue().equals("1"));
							} else if (customParams.get("ruleCode").equals("RULE-CIT-HJ-ZCTZ-ZCSS-01")) {
								List<ValueMapItem> collect = (List<ValueMapItem>) filterColumn.get("items");
								collect.removeIf(s -> !s.getValue().equals("2"));
							}
						}
						filterColumns.add(filterColumn);
					}
				}
			});

		});

		// Persists the renames as JSON so getConfig can restore them when OK is clicked.
		getPageCache().put("replaceMap", SerializationUtils.toJsonString(replaceMap));
		filterGrid.setFilterColumns(filterColumns);
		filterGrid.setEntityNumber(entityNumber);
		// 设置查询条件的默认值
		filterGrid.SetValue(fc);
		// fc was cleared above, so the grid shows no rows until setDataFilter runs.
		this.getView().updateView(Key_filtergridap);
	}

	/**
	 * Deserializes the JSON map with the FilterCondition and SimpleFilterRow ORM types; assgrp
	 * rows are then restored from the description before the grid is filled.
	 */
	private void setDataFilter(final String dataFilter, final String entityNumber) {
		Map<String, Object> filterConditionMap = (Map<String, Object>) SerializationUtils.fromJsonString(dataFilter,
				Map.class);

		List<IDataEntityType> dts = new ArrayList<>();
		dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
		dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));

		DcJsonSerializer ser = new DcJsonSerializer(dts);
		FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
		FilterGrid filterGrid = this.getControl(Key_filtergridap);
		updateAssgrpToOrigin(filterCondition, entityNumber);
		filterGrid.SetValue(filterCondition);
	}

	//  核算维度 条件反显时选择从用户改成手录方式
	private void updateAssgrpToOrigin(FilterCondition filterCondition, String entityNumber) {
		// Applies only to gl_voucher and gl_balance; other entities keep the rows exactly as
		// deserialized.
		if (!GL_VOUCHER.equals(entityNumber) && !GL_BALANCE.equals(entityNumber)) {
			return ;
		}
		// The description is the readable text that getConfig returned earlier under
		// filterdescription.
		String description = (String) this.getView().getFormShowParameter().getCustomParam("description");
		List<CompareTypeAndValDto> dtos = getCompareTypeAndValDtos(description, filterCondition.getFilterRow());
		// The nth assgrp row takes the nth parsed entry; extra assgrp rows keep their deserialized
		// values.
		int i = 0;
		for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
			if ("assgrp".equals(filterRow.getFieldName()) && i < dtos.size()) {
				CompareTypeAndValDto dto = dtos.get(i);
				filterRow.setValue(dto.getValue());
				filterRow.setCompareType(dto.getCompareType());
				i++;
			}
		}
	}

	/**
	 * 解析描述信息，构造比较类型及具体值
	 */
	private List<CompareTypeAndValDto> getCompareTypeAndValDtos(String description, List<SimpleFilterRow> filterRows) {
		// A null description yields an empty list, leaving every assgrp row unchanged.
		if (null == description) {
			return new ArrayList<>();
		}
		List<CompareTypeAndValDto> result = new LinkedList<>();
		// The localized "或者|并且" is used as a regular expression, so the text splits on either
		// word; part i is assumed to belong to filter row i.
		String[] filterDescs = description
				.split(ResManager.loadKDString("或者|并且", "BillFilterOperPlugin_5", "taxc-tctb-common", new Object[0]));
		descLoop:
		for (int i = 0; i < filterDescs.length; i++) {
			// Only parts naming 核算维度 or 核算项目 are parsed; other parts are skipped.
			if (filterDescs[i].contains(ResManager.loadKDString("核算维度", "BillFilterOperPlugin_6", "taxc-tctb-common", new Object[0])) || filterDescs[i].contains(ResManager.loadKDString("核算项目", "BillFilterOperPlugin_7", "taxc-tctb-common", new Object[0]))) {
				// e.g. "(核算维度 包含 物料:打印机)" with brackets "(" and ")" becomes "核算维度 包含 物料:打印机".
				String desc = getTrimedDesc(filterDescs[i], filterRows.get(i));
				for (Map.Entry<String, String> entry : cnNameToSymbol.entrySet()) {
					if (desc.contains(entry.getKey())) {
						// With the " 包含" key this gives ["核算维度", "物料:打印机"]; the entry gets compare
						// type 59 and one value "物料:打印机".
						String[] parts = desc.split(entry.getKey());
						if (parts.length == 2) {
							CompareTypeAndValDto dto = new CompareTypeAndValDto();
							dto.setCompareType(entry.getValue());
							List<FilterValue> filterValues = new ArrayList<>();
							dto.setValue(filterValues);
							String input = parts[1].trim();
							// For IN and NOT_IN codes, "a;b" becomes two values; for other codes
							// the whole text stays one value.
							if (input.contains(";")
									&& ((entry.getValue().equals(NOT_IN)) || entry.getValue().equals(IN))) {
								String[] vals = input.split(";");
								for (String val : vals) {
									FilterValue filterValue = new FilterValue();
									filterValue.setValue(val);
									filterValues.add(filterValue);
								}
							} else {
								FilterValue filterValue = new FilterValue();
								filterValue.setValue(input);
								filterValues.add(filterValue);
							}
							result.add(dto);
						}
						// Reached after the first matching key even when the split did not give
						// two parts, so that part adds no entry.
						continue descLoop;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Removes as many characters from each end as the row's bracket strings are long; both
	 * brackets must be non-null.
	 */
	private String getTrimedDesc(String filterDesc, SimpleFilterRow filterRow) {
		String leftBracket = filterRow.getLeftBracket();
		String rightBracket = filterRow.getRightBracket();
		filterDesc = filterDesc.trim();
		return filterDesc.substring(leftBracket.length(), filterDesc.length() - rightBracket.length()).trim();

	}

	/**
	 * Keys are compared without case; other controls only reach the base handler.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equalsIgnoreCase(key)) {
			returnDataToParent();
		} else if ("btncancel".equalsIgnoreCase(key)) {
			this.getView().close();
		}
	}

	/**
	 * Hands the config map to the parent, then closes this dialog.
	 */
	private void returnDataToParent() {
		Map<String, Object> ret = getConfig();
		this.getView().returnDataToParent(ret);
		this.getView().close();
	}

	/**
	 * Order matters: default rows and assgrp checks run first, so the JSON and description include
	 * the rows they add.
	 */
	private Map<String, Object> getConfig() {
		List<String> errors = new ArrayList<>();
		Map<String, Object> data = new HashMap<>();
		data.put(KEY_FILTER_VALUE, "");
		data.put(KEY_FILTERDESCRIPTION, "");
		FilterGrid filterGrid = this.getControl(Key_filtergridap);
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		List<SimpleFilterRow> filteList = filterCondition.getFilterRow();
		// Appends rows to the live grid list and may clear assgrp values; only the first collected
		// error is shown, on the parent view.
		setDefaultFilter(filterGrid, filteList, errors);
		if (errors.size() != 0) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString(errors.get(0).toString(), "BillFilterOperPlugin_2",
					"BillFilterOperPlugin_8", new Object[0]));
		}
		// With no rows, both keys stay "" in the returned map.
		if ((null == filteList || filteList.isEmpty()))
			return data;

		String modelType = "DynamicFormModel";
		DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
		DcJsonSerializer ser = new DcJsonSerializer(binder);
		binder.setWriteInheritFlag(true);
		Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
		String filterJson = SerializationUtils.toJsonString(filterConditionMap);
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(BillFilter_entityNumber);
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
		// Sets the assgrp field type to -9 on this builder's own filter rows before the text is
		// built.
		for (FilterRow f : filterBuilder.getFilterObject().getFilterRows()) {
			if (f.getFilterField().getFieldName().equals("assgrp")) {
				f.getFilterField().setFieldType(-9);
			}
		}
		filterBuilder.setUserService(new UserService());
		filterBuilder.setTimeService(new TimeService());
		filterBuilder.buildFilter(false);

		// The platform-built description still uses the original captions at this point.
		String filter = filterBuilder.getFilterObject().getFilter();
		// 过滤说明语句中 替换
		String replaceJson = getPageCache().get("replaceMap");
		// The cached renames replace the instance field when a cached copy exists.
		if (replaceJson != null)
			replaceMap = (Map<String, String>) SerializationUtils.fromJsonString(replaceJson, Map.class);
		List<Map.Entry<String, String>> entryList = new ArrayList<>(replaceMap.entrySet());
		// Longest captions go first, so "单据体.物料编码" is replaced whole before a shorter key like
		// "物料" can rewrite part of it.
		entryList.sort((e1, e2) -> e2.getKey().length() - e1.getKey().length());
		for (Map.Entry<String, String> entry : entryList) {
			// When the description contains 税务资产类别, only the first (longest) entry is applied and
			// the loop stops.
			String msg = ResManager.loadKDString("税务资产类别", "BillFilterOperPlugin_9", "taxc-tctb-common", new Object[0]);
			if (filter.contains(msg)) {
				filter = filter.replace(entry.getKey(), entry.getValue());
				break;
			}
			filter = filter.replace(entry.getKey(), entry.getValue());
		}
		// Cleared after use; the next OK reloads the map from the page cache.
		replaceMap.clear();
		data.put(KEY_FILTER_VALUE, filterJson);
		data.put(KEY_FILTERDESCRIPTION, filter);

		return data;
	}

	/**
	 * For vouchers and balances, makes sure a booktype row and, for vouchers, a billstatus row
	 * exist, and passes assgrp rows to packageFilter.
	 */
	private void setDefaultFilter(final FilterGrid filterGrid, final List<SimpleFilterRow> filteList,
								  final List<String> errors) {
		if (GL_VOUCHER.equals(filterGrid.getEntityNumber())||GL_BALANCE.equals(filterGrid.getEntityNumber())) {
			boolean isSetBookType = false;
			boolean isSetBillStatus = false;
			for (SimpleFilterRow filterRow : filteList) {
				if (null != filterRow.getFieldName()) {
					// startsWith lets "booktype.number" or any other booktype path count as an
					// existing booktype row.
					if (filterRow.getFieldName().startsWith("booktype")) {
						isSetBookType = true;
					} else if (GL_VOUCHER.equals(filterGrid.getEntityNumber()) && filterRow.getFieldName().startsWith("billstatus")) {
						isSetBillStatus = true;
					}  else if ((GL_BALANCE.equals(filterGrid.getEntityNumber()) || GL_VOUCHER.equals(filterGrid.getEntityNumber())) && filterRow.getFieldName().equals("assgrp")) {
						packageFilter(filterRow, errors);
					}
				}
			}
			// A missing booktype row gets the main book number, which may be null when no book
			// type qualifies.
			if (!isSetBookType) {
				FilterValue filterValue = new FilterValue();
				filterValue.setValue(getMainBookId());
				filteList.add(new SimpleFilterRow("", EQUEAL, "booktype.number", "", "0",
						Collections.singletonList(filterValue)));
			}
			if (!isSetBillStatus && GL_VOUCHER.equals(filterGrid.getEntityNumber())) {
				FilterValue filterValue = new FilterValue();
				filterValue.setValue(STATUS_DEFAULT_VALUE);
				filteList.add(
						new SimpleFilterRow("", "105", "billstatus", "", "0", Collections.singletonList(filterValue)));
			}
		}
	}

	/**
	 * Returns the number of the first bd_accountbookstype row with accounttype "1", or null when
	 * none exists.
	 */
	private String getMainBookId() {
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(ACCOUNT_TYPE, "number",
				new QFilter[]{new QFilter("accounttype", "=", "1")});
		return null == dynamicObject ? null : dynamicObject.getString("number");
	}

	/**
	 * Checks assgrp text of the form "type:detail", where ";" separates several parts. It looks up
	 * the type by name and the detail in the type's value source, and collects matching gl_assist
	 * ids. On any failure it clears the row and adds an error message.
	 */
	private void packageFilter(SimpleFilterRow filterRow, List<String> errors) {
		String compareType = filterRow.getCompareType();
		// Rows with other compare types are not checked and keep their text.
		if (!compareTypes_need_merge.contains(compareType) && !compareTypes_stay_same.contains(compareType)) {
			return;
		}
		List<FilterValue> content = filterRow.getValue();
		// Nothing is added to cache in this method or in upDateCacheByAssgrpIds, so
		// setValue(cache) leaves the row with no values.
		List<FilterValue> cache = new ArrayList<>();
		Set<String> oldCaptionSet = new HashSet<>();

		StringBuilder values = new StringBuilder();
		for (FilterValue filter : content) {
			String inputValue = (String) filter.getValue();
			// e.g. "物料:打印机;客户:A" gives two parts, each resolved separately.
			String[] subAssgrp = inputValue.split(";");// 多个值以分号隔开
			for (int index = 0; index < subAssgrp.length; index++) {
				values.append(subAssgrp[index]).append(";");
				if (subAssgrp[index].contains(":")) {
					String[] assgrpAndDetail = subAssgrp[index].split(":");
					// A part such as "a:b:c" splits into three pieces and is reported as a format
					// error.
					if (assgrpAndDetail.length == 2) {

						String leftAssgrpName = assgrpAndDetail[0];
						String detailName = assgrpAndDetail[1];
						// The type is found by exact name; its flexfield, valuesource, disprops
						// and valuetype drive the detail lookup.
						DynamicObject leftAssgrp = QueryServiceHelper.queryOne("bd_asstacttype",
								"flexfield,valuesource,disprops,valuetype",
								new QFilter[]{new QFilter("name", "=", leftAssgrpName)});
						if (null == leftAssgrp) {
							filterRow.setValue(cache);
							errors.add(ResManager.loadKDString("输入的核算维度冒号左侧条件无匹配值，核算维度过滤条件已置空.",
									"BillFilterOperPlugin_10", "taxc-tctb-common", new Object[0]));
							return;

						}
						DynamicObjectCollection rightAssgrp = null;
						// valuetype "2" always searches bos_assistantdata_detail; other types
						// search their own valuesource entity.
						String valusSource = leftAssgrp.getString("valuetype").equals("2")
								? "bos_assistantdata_detail"
								: leftAssgrp.getString("valuesource");
						// With an empty value source no detail query runs, and rightAssgrp stays
						// null.
						if (!StringUtil.isEmpty(valusSource)) {
							QFilter qFilter = getFilterByDisplayproperty(leftAssgrp.getString("disprops"), detailName);
							try {
								rightAssgrp = QueryServiceHelper.query(valusSource, "id", new QFilter[]{qFilter});
								// Fallbacks when nothing is found: fullname retries by name, and
								// longnumber retries by number, using the text before the comma
								// when exactly one comma exists; e.g. "1001,现金" tries number
								// "1001".
								if (null == rightAssgrp || rightAssgrp.size() == 0) {
									if (qFilter.getProperty().equals("fullname")) {
										qFilter = new QFilter("name", "=", detailName);
										rightAssgrp = QueryServiceHelper.query(valusSource, "id", new QFilter[]{qFilter});
									} else if (qFilter.getProperty().equals("longnumber")) {
										String[] subs = detailName.split(",");
										if (subs.length == 2) {
											// 只取逗号前的编码查询
											qFilter = new QFilter("number", "=", subs[0]);
											rightAssgrp = QueryServiceHelper.query(valusSource, "id", new QFilter[]{qFilter});
										} else {
											qFilter = new QFilter("number", "=", detailName);
											rightAssgrp = QueryServiceHelper.query(valusSource, "id", new QFilter[]{qFilter});
										}
									}
								}
							} catch (Throwable e) {
								// A failing query gets the same fallbacks; for any other property
								// the row is cleared with the left-side message.
								if (qFilter.getProperty().equals("fullname")) {
									qFilter = new QFilter("name", "=", detailName);
									rightAssgrp = QueryServiceHelper.query(valusSource, "id", new QFilter[]{qFilter});
								} else if (qFilter.getProperty().equals("longnumber")) {
									String[] subs = detailName.split(",");
									if (subs.length == 2) {
										// 只取逗号前的编码查询
										qFilter = new QFilter("number", "=", subs[0]);
										rightAssgrp = QueryServiceHelper.query(valusSource, "id", new QFilter[]{qFilter});
									} else {
										qFilter = new QFilter("number", "=", detailName);
										rightAssgrp = QueryServiceHelper.query(valusSource, "id", new QFilter[]{qFilter});
									}
								} else {
									filterRow.setValue(cache);
									errors.add(ResManager.loadKDString("输入的核算维度冒号左侧条件无匹配值，核算维度过滤条件已置空.",
											"BillFilterOperPlugin_10", "taxc-tctb-common", new Object[0]));
									return;
								}
							}

							// Still no detail rows after the fallbacks, so the row is cleared with
							// the right-side message.
							if (null == rightAssgrp || rightAssgrp.size() == 0) {
								filterRow.setValue(cache);
								errors.add(ResManager.loadKDString("输入的核算维度冒号右侧条件无匹配值，核算维度过滤条件已置空。",
										"BillFilterOperPlugin_11", "taxc-tctb-common", new Object[0]));
								return;
							}
						}

						// Code 59 is passed whatever the row's own compare type, so the search
						// uses like with a %-wrapped JSON fragment.
						upDateCacheByAssgrpIds(rightAssgrp, leftAssgrp, "59", filterRow, detailName, oldCaptionSet,
								cache, index);
					} else {
						filterRow.setValue(cache);
						errors.add(ResManager.loadKDString("输入的核算维度条件格式不正确，核算维度过滤条件已置空，正确格式如:物料:打印机.",
								"BillFilterOperPlugin_12", "taxc-tctb-common", new Object[0]));
						return;
					}
				} else {
					filterRow.setValue(cache);
					errors.add(ResManager.loadKDString("输入的核算维度条件格式不正确，核算维度过滤条件已置空，正确格式如:物料:打印机.",
							"BillFilterOperPlugin_12", "taxc-tctb-common", new Object[0]));
					return;
				}
			}

		}
		// Empty when no part found assist records or the intersection removed them all; the row is
		// then cleared.
		if (oldCaptionSet.size() == 0) {
			filterRow.setValue(cache);
			errors.add(ResManager.loadKDString("输入的核算维度条件无匹配值，核算维度过滤条件已置空。", "BillFilterOperPlugin_13", "taxc-tctb-common", new Object[0]));
		}
	}

	/**
	 * Finds the gl_assist or gl_assist_txt ids matching one resolved part and merges them into
	 * oldCaptionSet.
	 */
	private void upDateCacheByAssgrpIds(DynamicObjectCollection rightAssgrp, DynamicObject leftAssgrp,
										String compareType, SimpleFilterRow filterRow, String detailName, Set<String> oldCaptionSet,
										List<FilterValue> cache, int index) {
		DynamicObjectCollection assgrpAssists;
		// With code 59 this is "like".
		String Qcp = getQcp(filterRow, compareType);
		switch (leftAssgrp.getString("valuetype")) {
			// For valuetype "1" or "2", one assvals condition per detail id is OR-ed together,
			// e.g. the JSON of {flexfield: 100} with braces stripped and wrapped in %.
			case "1":
			case "2":
				// 核算项目
				Map<String, Long> queryJson = new LinkedHashMap<>();
				QFilter qFilter = null;
				if (null == rightAssgrp) {
					return;
				}
				for (DynamicObject dynamicObject : rightAssgrp) {
					queryJson.put(leftAssgrp.getString("flexfield"), dynamicObject.getLong("id"));
					String tempJson = packageQueryJson(queryJson, compareType);
					if (null == qFilter) {
						qFilter = new QFilter("assvals", Qcp, tempJson);
					} else {
						qFilter.or(new QFilter("assvals", Qcp, tempJson));
					}
					queryJson.clear();
				}
				String propertyName = "id,assvals";
				assgrpAssists = QueryServiceHelper.query("gl_assist", propertyName, new QFilter[]{qFilter});
				// 按rightAssgrp的id列表筛选assgrpAssists
				List<String> idList = rightAssgrp.stream().map(d -> d.getString("id")).collect(Collectors.toList());
				// The like match can hit ids that only share a prefix, so each assvals is parsed
				// again: e.g. {"f1":100,"f2":7} yields "100" and "7", and the record is kept only
				// if one of them is a detail id.
				assgrpAssists = assgrpAssists.parallelStream().filter(a -> {
					String assvals = a.getString("assvals");

					// Assumes assvals is a brace-wrapped list of comma-separated key:value pairs.
					String[] kvArray = assvals.substring(1, assvals.length() - 1).split(",");
					for (int i = 0; i < kvArray.length; i++) {
						String s = kvArray[i].split(":")[1];
						if (idList.contains(s)) {
							return true;
						}
					}
					return false;
				}).collect(Collectors.toCollection(DynamicObjectCollection::new));

				break;
			case "3":
				// 文本类型
				QFilter nameFilter = new QFilter("asstype", Qcp, leftAssgrp.getString("flexfield"));
				// detailName is not wrapped in %, so the like match compares the whole stored
				// text.
				QFilter valFilter = new QFilter("assval", Qcp, detailName);
				propertyName = "hg as id";
				// The hg column is read under the alias id, so the id collection below reads it
				// the same way as for gl_assist.
				assgrpAssists = QueryServiceHelper.query("gl_assist_txt", propertyName,
						new QFilter[]{nameFilter, valFilter});
				break;
			default:
				return;
		}
		if (null == assgrpAssists || assgrpAssists.size() == 0) {
			return;
		}
		// Ids from the first part of a value are added; later parts keep only shared ids. When a
		// later part finds nothing, the method returns first, so the set is left as it was.
		Set<String> currentIds = new HashSet<>();
		for (DynamicObject dynamicObject : assgrpAssists) {
			currentIds.add(String.valueOf(dynamicObject.getLong("id")));

		}
		// 后续条件与已有结果取交集
		if (index > 0)
			oldCaptionSet.retainAll(currentIds);
		else
			oldCaptionSet.addAll(currentIds);


	}

	/**
	 * Chooses the detail lookup column from the type's disprops JSON ({"disp":{"dispprop":...}}),
	 * defaulting to fullname when it is empty or lacks that path.
	 */
	private QFilter getFilterByDisplayproperty(String displayproperty, String value) {
		QFilter qFilter = new QFilter("fullname", "=", value);
		// 默认按全名匹配
		if (StringUtil.isEmpty(displayproperty))
			return qFilter;
		Map map = (Map<String, Object>)SerializationUtils.fromJsonString(displayproperty, Map.class);
		if (!(null != map && null != map.get("disp") && null != ((Map) map.get("disp")).get("dispprop"))) {
			return qFilter;
		}
		String disprop = (String) ((Map) map.get("disp")).get("dispprop");
		// Code "1" matches longnumber, "2" fullname, and "3" the text before the comma as
		// longnumber; with no comma or several commas, code "3" keeps the fullname filter.
		switch (disprop) {
			case "1":
				qFilter = new QFilter("longnumber", "=", value);
				break;
			case "2":
				qFilter = new QFilter("fullname", "=", value);
				break;
			case "3":
				String[] subs = value.split(",");
				if (subs.length == 2) {
					qFilter = new QFilter("longnumber", "=", subs[0]);
				}

				break;
			default:
				break;
		}
		return qFilter;
	}

	/**
	 * Turns the JSON of one key-value pair into a like pattern that matches inside the stored
	 * assvals text.
	 */
	private String packageQueryJson(Map<String, Long> map, String compareType) {
		String json = JsonUtil.toJson(map);
		// e.g. a JSON text {X} becomes {X% for 60, %X} for 211, and %X% for 59 or 58; other codes
		// return the full JSON.
		if ("60".equals(compareType)) {
			// 去掉} 右侧添加%
			json = json.substring(0, json.length() - 1);
			return json + PERCENT;
		} else if ("211".equals(compareType)) {
			// 去掉{ 左侧添加%
			json = json.substring(1);
			return PERCENT + json;
		} else if ("59".equals(compareType) || "58".equals(compareType)) {
			// 去掉 首尾多余的花括号,包裹%
			json = json.substring(1, json.length() - 1);
			return PERCENT + json + PERCENT;
		} else {
			return JsonUtil.toJson(map);
		}

	}

	/**
	 * IN, NOT_IN, EQUEAL and NOT_EQUEAL all map to "="; the text-matching codes map to like or not
	 * like, and unknown codes give null.
	 */
	private String getQcp(SimpleFilterRow filterRow, String compareType) {
		switch (compareType) {
			case IN:
				return "=";
			case NOT_IN:
				return "=";
			case EQUEAL:
				return "=";
			case NOT_EQUEAL:
				return "=";
			case NOT_CONTAIN:
				return "not like";
			case CONTAIN:
				return "like";
			case START_WITH:
				return "like";
			case END_WITH:
				return "like";
			default:
				return null;
		}
	}

	/**
	 * These localized texts start with a space, so in a description a key only matches when a
	 * space comes right before it.
	 */
	private static String getEqualCn() {
		return ResManager.loadKDString(" 等于", "BillFilterOperPlugin_14", "taxc-tctb-common", new Object[0]);
	}

	private static String getNotEqualCn() {
		return ResManager.loadKDString(" 不等于", "BillFilterOperPlugin_15", "taxc-tctb-common", new Object[0]);
	}

	private static String getContainCn() {
		return ResManager.loadKDString(" 包含", "BillFilterOperPlugin_16", "taxc-tctb-common", new Object[0]);
	}

	private static String getNotContainCn() {
		return ResManager.loadKDString(" 不包含", "BillFilterOperPlugin_17", "taxc-tctb-common", new Object[0]);
	}

	private static String getStartWithCn() {
		return ResManager.loadKDString(" 以……开始", "BillFilterOperPlugin_18", "taxc-tctb-common", new Object[0]);
	}

	private static String getEndWithCn() {
		return ResManager.loadKDString(" 以……结束", "BillFilterOperPlugin_19", "taxc-tctb-common", new Object[0]);
	}

	private static String getInCn() {
		return ResManager.loadKDString(" 在……中", "BillFilterOperPlugin_20", "taxc-tctb-common", new Object[0]);
	}

	/**
	 * Read only by the static initializer of cnNameToSymbol, where it is the first key tried.
	 */
	private static String getNotInCn() {
		return ResManager.loadKDString(" 不在……中", "BillFilterOperPlugin_21", "taxc-tctb-common", new Object[0]);
	}


}
