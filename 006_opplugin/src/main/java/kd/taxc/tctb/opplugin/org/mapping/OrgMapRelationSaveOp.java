/*
 * Runs when a tax organization mapping relation bill is saved. It names the fields to load for the
 * validators, then registers the field check and the uniqueness check. Header, group and entry
 * fields are always requested. The change-bill link fields are added only when the bill entity is
 * named tctb_xorgmaprelation.
 */
package kd.taxc.tctb.opplugin.org.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OrgMapRelationSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The validators read useorg, group.mapobject.id and the entry fields, so a key left out
		// here would not be loaded for them.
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
		// The uniqueness validator uses sourcebillid in change-bill mode to find the source bill
		// it checks.
		if (isChangeBill()) {
			selector.add("entrychangetype");
			selector.add("entrysrcid");
			selector.add("sourcebillid");
		}
		return selector;
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The field check is registered before the uniqueness check.
		e.getValidators().add(new OrgMapRelationSaveValidator());
		e.getValidators().add(new OrgMapRelationUniqueValidator());
	}

	private boolean isChangeBill() {
		// With no bill entity type, the bill is treated as an ordinary bill and the change fields
		// are skipped.
		if(billEntityType!=null) {
			return "tctb_xorgmaprelation".equals(billEntityType.getName());
		}
		return false;
	}
}
