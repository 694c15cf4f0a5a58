/*
 * Prepares a save operation for an organization group bill. Before loading, it appends the header,
 * org-tree entry and ratio entry field keys to the event's list, adding change-tracking keys only
 * for the change bill entity. It then registers a save validator followed by a uniqueness
 * validator.
 */
package kd.taxc.tctb.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OrgGroupSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		// The event's own list is changed in place, so every key appended by addKeys stays in the
		// event afterwards.
		List<String> keys = e.getFieldKeys();
		addKeys(keys);	
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The base call runs first, and the two validators are appended after whatever it adds.
		super.onAddValidators(e);

		e.getValidators().add(new OrgGroupSaveValidator());
		e.getValidators().add(new OrgGroupUniqueValidator());
	}
	/**
	 * 加载保存所需字段，变更单额外加载变更相关字段
	 */
	private void addKeys(List<String> keys) {
		keys.add("taxtype");
		keys.add("effectdate");
		keys.add("invaliddate");
		keys.add("summaryorgtype");
		keys.add("summaryway");
		keys.add("participation");

		keys.add("orgrow");
		keys.add("orgrow.orgid");
		keys.add("orgrow.parentid");
		keys.add("orgrow.level");
		keys.add("orgrow.orgcode");
		keys.add("orgrow.orgname");
		keys.add("orgrow.declaration");
		keys.add("orgrow.shareid");
		keys.add("orgrow.kdqjyqylx");
		keys.add("orgrow.issuesbb");
		keys.add("orgrow.seq");
		keys.add("orgrow.pid");
		keys.add("orgrow.remark");
		keys.add("orgrow.collectorg");
		keys.add("orgrow.levelname");

		keys.add("fpxssrfw");
		keys.add("ybtsehffs");
		keys.add("zfjgsefpfs");
		keys.add("zjggdbl");

		keys.add("entryentity");
		keys.add("entryentity.seq");
		keys.add("entryentity.org");
		keys.add("entryentity.declare");
		keys.add("entryentity.ybxmhwbl");
		keys.add("entryentity.jzjthwbl");
		keys.add("entryentity.ybxmysbl");
		keys.add("entryentity.jzjtysbl");

		keys.add("prelevyrate");
		keys.add("fixedratio");

		// Only a change bill gets these change-reason and source-id keys; ordinary group bills
		// never request them.
		if(isChangeBill()){
			keys.add("changereason");
			keys.add("sourcebillid");
			keys.add("orgrow.entrychangetype");
			keys.add("orgrow.entrysrcid");
			keys.add("entryentity.entrychangetype1");
			keys.add("entryentity.entrysrcid1");
		}

	}
	private boolean isChangeBill(){
		// A null entity type returns false instead of throwing, so only the common keys are added;
		// the name check ignores case.
		if(this.billEntityType==null){
			return false;
		}
		//是否是变更单
		return "tctb_xorg_group".equalsIgnoreCase(this.billEntityType.getName());
	}
}
