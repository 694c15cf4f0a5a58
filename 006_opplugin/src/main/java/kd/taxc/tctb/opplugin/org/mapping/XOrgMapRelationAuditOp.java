/*
 * Runs when a tax organization mapping change bill is audited. It loads the header, group, entry
 * and change-link fields, then registers only the uniqueness check. The save-time checks on use
 * org and business numbers, and the business id fill-in, are not registered here.
 */
package kd.taxc.tctb.opplugin.org.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 税务组织映射关系改单审核
 */
public class XOrgMapRelationAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys are the fields the uniqueness validator reads, so a key left out here would
		// not be loaded for it.
		e.getFieldKeys().addAll(getSelector());
	}

	public List getSelector() {
		List<String> selector = new ArrayList<String>(16);
		selector.add("id");
		selector.add("number");
		selector.add("name");
		selector.add("useorg");
		selector.add("group");
		selector.add("group.mapobject.id");
		selector.add("group.mapobject.number");
		selector.add("entryentity");
		selector.add("entryentity.seq");
		selector.add("entryentity.businessid");
		selector.add("entryentity.businessnumber");
		selector.add("entryentity.businessname");
		selector.add("entryentity.startdate");
		selector.add("entryentity.enddate");
		selector.add("entryentity.taxcategory");
		selector.add("entryentity.isdefault");
		// These change-link fields are always requested here. In change-bill mode the uniqueness
		// validator uses sourcebillid to find the source bill it checks.
		selector.add("entrychangetype");
		selector.add("entrysrcid");
		selector.add("sourcebillid");
		return selector;
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 同一组别下的业务对象在同一有效期内且税种相同时不能对应多个税务组织
		e.getValidators().add(new OrgMapRelationUniqueValidator());
	}

}
