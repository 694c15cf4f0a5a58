/*
 * Validates an organization tree built in the right-hand tree of a selection dialog and, if it
 * passes, hands it back to the parent form, whose model supplies the tax type and the scheme's
 * effectdate and invaliddate. validate requires exactly one named first-level node that has
 * children and limits the tree depth by tax type. For sljsjj and cwbb it walks every node through
 * verifyOrg and verify, which query tctb_tax_main. For qysds it rejects trees containing an
 * organization whose first category entry is jmqy with hdzs, and goClickValidatorResult applies
 * the same rule to selected ids. Each failure shows a notification and returns false.
 */
package kd.taxc.tctb.formplugin.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.common.plugin.AbstractOrgGroupSelectPlugin;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.taxcmain.TaxcMainBusiness;

public class OrgGroupSelectPlugin extends AbstractOrgGroupSelectPlugin {

    /**
     * Key of the right-hand tree; validate and verifyCit both read the user's selection from it
     * through getRoot.
     */
    private static final String TREE_RIGHT = "tree_right";

    /**
     * Depth-first search for a leaf deeper than maxLevle, where currLevel is the level of the node
     * passed in. Only leaves compare levels, so an inner node's depth is covered by its deepest
     * leaf. Example: called with currLevel 1, a grandchild leaf is checked at level 3, so maxLevle
     * 2 gives 2 < 3, which is true, while maxLevle 3 gives false.
     */
    public boolean exceedLevle(TreeNode node, int maxLevle, int currLevel) {
        if(node.getChildren() == null || node.getChildren().isEmpty()) {
            return maxLevle < currLevel;
        }

        // The first branch that is too deep short-circuits the search, and the remaining siblings
        // are never visited.
        for(TreeNode child : node.getChildren()) {
            boolean result = exceedLevle(child, maxLevle, currLevel + 1);
            if(result) {
                return result;
            }
        }
        return false;
    }

    /**
     * Pre-order walk that calls verify on the node and then on each descendant. It stops at the
     * first false, so only the first failing organization's notification is shown. Node ids must
     * parse as Long.
     */
    public  boolean verifyOrg(String taxType,TreeNode node) {

        if(node.getChildren() == null || node.getChildren().isEmpty()) {
            return verify(Long.valueOf(node.getId()),node.getText(),taxType);
        }else {
            if(!verify(Long.valueOf(node.getId()),node.getText(),taxType)) return false;
            for(TreeNode child : node.getChildren()) {
                boolean result = verifyOrg(taxType,child);
                if(!result) {
                    return result;
                }
            }
            return true;
        }
    }

	/**
	 * Checks one organization's tax main record under the CHN taxation system. The record must
	 * exist and hold a matching category entry that is not disabled: qtsf for sljsjj, or cwbb for
	 * cwbb. For sljsjj the record must also have a water construction fund row whose validity fits
	 * the parent's dates.
	 */
	public boolean verify(Long orgId,String orgName,String taxType) {

	    QFilter orgFilter = new QFilter("orgid", "=", orgId);
	    orgFilter.and(new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId()));
	    DynamicObject taxMainInfo = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "categoryentryentity.taxtype,categoryentryentity.enable", orgFilter.toArray());
        if (taxMainInfo == null) {
            getView()
                    .showTipNotification(ResManager.loadKDString("%s企业请先在“基础设置>税务组织管理>纳税主体信息”中完善税务信息。", "OrgGroupSelectPlugin_0", "taxc-tctb-formplugin", orgName));
            return false;
        }
        DynamicObjectCollection categoryEntryEntitys = taxMainInfo.getDynamicObjectCollection("categoryentryentity");
        // Set to 1 once a matching entry is seen. A matching entry with enable "0" fails
        // immediately. For any other taxType no entry can match, so the check below fails.
        int taxpanel = 0;
        for (DynamicObject categoryEntryEntity : categoryEntryEntitys) {
            if ("sljsjj".equals(taxType) && StringUtil.equalsIgnoreCase(categoryEntryEntity.getString("taxtype"), "qtsf")) {
                taxpanel = 1;
                if (StringUtil.equalsIgnoreCase(categoryEntryEntity.getString("enable"), "0")) {
                    getView().showTipNotification(
                            ResManager.loadKDString("%s企业请先在“基础设置>税务组织管理>纳税主体信息”中完善税务信息。", "OrgGroupSelectPlugin_0", "taxc-tctb-formplugin", orgName));
                    return false;
                }
            }
            if ("cwbb".equals(taxType) && StringUtil.equalsIgnoreCase(categoryEntryEntity.getString("taxtype"), "cwbb")) {
                taxpanel = 1;
                if (StringUtil.equalsIgnoreCase(categoryEntryEntity.getString("enable"), "0")) {
                    getView().showTipNotification(
                            ResManager.loadKDString("%s企业请先在“基础设置>税务组织管理>纳税主体信息”中完善税务信息。", "OrgGroupSelectPlugin_0", "taxc-tctb-formplugin", orgName));
                    return false;
                }
            }
        }
        if (taxpanel == 0) {
            getView()
                    .showTipNotification(ResManager.loadKDString("%s企业请先在“基础设置>税务组织管理>纳税主体信息”中完善税务信息。", "OrgGroupSelectPlugin_0", "taxc-tctb-formplugin", orgName));
            return false;
        }
        // cwbb is complete at this point, and only sljsjj can get past the taxpanel check to the
        // fund checks below.
        if (taxType.equalsIgnoreCase("cwbb")) {
            return true;
        }
        // 水利建设基金判断
        QFilter taxcateFilter = new QFilter("number", "=", "0089");
        // The id of the tpo_zspm item with this number is compared with each other-fees row's
        // collectrate id.
        DynamicObject waterConstructionFund = BusinessDataServiceHelper.loadSingle("tpo_zspm", "id", taxcateFilter.toArray());
        String waterConstructionFundID = waterConstructionFund.getString("id");// 水利建设基金
        // Loads the same tax main record again, because the first load selected only the category
        // entry fields and not the other-fees entry.
        DynamicObject qtsfInfo = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "qtsfentity.collectrate,qtsfentity.effectivestart,qtsfentity.effectiveend", orgFilter.toArray());
        DynamicObjectCollection zspms = qtsfInfo.getDynamicObjectCollection("qtsfentity");
        int contain = 0;
        // Keeps every matching row, since the organization may hold several periods for the fund.
        List<DynamicObject> waterConFundZspm = new ArrayList<>();
        for (DynamicObject zspm : zspms) {
            if (StringUtil.equalsIgnoreCase(zspm.getDynamicObject("collectrate").getString("id"), waterConstructionFundID)) {
                contain = 1;
                waterConFundZspm.add(zspm);
            }
        }
        if (contain == 0) {
            getView().showTipNotification(ResManager.loadKDString("%s需先在“基础设置>税务组织管理>纳税主体信息>其他税费”中维护水利建设基金。", "OrgGroupSelectPlugin_1", "taxc-tctb-formplugin", orgName));
            return false;
        }
        // Becomes 1 when any kept row fits. A row with an end date needs the parent's invaliddate
        // to be set and is then judged by DateUtils.isEffectiveDate. A row without an end date
        // fits when its start is on or before the parent's effectdate, and equal times count
        // through the getTime comparison.
        int valid = 0;
        for (DynamicObject zspm : waterConFundZspm) {
            Date effectivestart = zspm.getDate("effectivestart");
            Date effectiveend = zspm.getDate("effectiveend");
            // The parent dates are read again on each pass, but they are the same for every row.
            Date effectdate = (Date) (this.getView().getParentView().getModel().getValue("effectdate"));
            Date invaliddate = (Date) (this.getView().getParentView().getModel().getValue("invaliddate"));
            if (effectiveend != null && invaliddate != null && DateUtils.isEffectiveDate(effectdate, invaliddate, effectivestart, effectiveend)) {
                valid = 1;
            } else if (effectiveend == null && effectdate != null) {
                if (effectivestart.before(effectdate) || (effectivestart.getTime() == effectdate.getTime())) {
                    valid = 1;
                }
            }
        }
        if (valid == 0) {
            getView().showTipNotification(ResManager.loadKDString(
                    "汇总方案的有效期起止不在“基础设置>税务组织管理>纳税主体信息>申报项信息>其他税费卡片”的“地方水利建设基金”有效期起止时间范围内。",
                    "OrgGroupSelectPlugin_2", "taxc-tctb-formplugin", orgName));
            return false;
        }
		return true;
	}
	
	/**
	 * Runs the checks in order: tree present, single first level, children present, depth,
	 * per-organization registration, then qysds levy type. Only when all pass is the data returned
	 * to the parent.
	 */
	public boolean validate() {
		TreeNode root = getRoot(TREE_RIGHT);
		List<TreeNode> childList = root.getChildren();
		if(childList == null || childList.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请先添加组织。", "OrgGroupSelectPlugin_3", "taxc-tctb-formplugin", new Object[0]));
			return false;
		}
		// Keeps only first-level nodes with non-blank text and long text, and every later check
		// and the returned list use this filtered list. If no node survives, the loop below does
		// nothing.
		childList = childList.stream().filter(x -> StringUtils.isNotBlank(x.getText()) && StringUtils.isNotBlank(x.getLongText())).collect(Collectors.toList());
		if(childList.size() > 1) {
			getView().showTipNotification(ResManager.loadKDString("存在多个1级组织，请调整后再保存", "OrgGroupSelectPlugin_4", "taxc-tctb-formplugin", new Object[0]));
			return false;
		}
		
		String taxType = (String) getView().getParentView().getModel().getValue("taxtype");
		
		// The first-level node counts as level 1. Example: for zzs the limit is 3, so first level,
		// child, grandchild is allowed, but a great-grandchild at level 4 fails.
		int maxlevle = 2;
		if("qysds".equals(taxType) || "zzs".equals(taxType) || "sljsjj".equals(taxType) || "cwbb".equals(taxType)) {
		    maxlevle = 3;
		}
		
		for(TreeNode node : childList) {
		    
		    //判断1级组织下是否存在子级
		    if(node.getChildren() == null || node.getChildren().isEmpty()) {
		        getView().showErrorNotification(ResManager.loadKDString("存在未设置下级机构的组织，请调整后再保存", "OrgGroupSelectPlugin_5", "taxc-tctb-formplugin", new Object[0]));
		        return false;
		    }

		    //判断组织层级是否超出允许的最大级数
		    boolean result = exceedLevle(node, maxlevle, 1);
            if (result) {
                if ("qysds".equals(taxType)) {
                    getView().showErrorNotification(ResManager.loadKDString("企业所得税汇总关系最多允许建立三级，请调整后再保存。", "OrgGroupSelectPlugin_6", "taxc-tctb-formplugin", new Object[0]));
                    return false;
                } else if ("zzs".equals(taxType)) {
                    getView().showErrorNotification(ResManager.loadKDString("增值税汇总关系最多允许建立三级，请调整后再保存。", "OrgGroupSelectPlugin_7", "taxc-tctb-formplugin", new Object[0]));
                    return false;
                }else if ("sljsjj".equals(taxType)) {
                    getView().showErrorNotification(ResManager.loadKDString("水利建设基金汇总关系最多允许建立三级，请调整后再保存。", "OrgGroupSelectPlugin_8", "taxc-tctb-formplugin", new Object[0]));
                    return false;
                }
                else if ("cwbb".equals(taxType)) {
                    getView().showErrorNotification(ResManager.loadKDString("财务报表汇总关系最多允许建立三级，请调整后保存。", "OrgGroupSelectPlugin_10", "taxc-tctb-formplugin", new Object[0]));
                    return false;
                }
            }
            
            // Registration checks run only for these two tax types and cover the first-level node
            // and all of its descendants.
            if(("sljsjj".equals(taxType)||"cwbb".equals(taxType))&&!verifyOrg(taxType,node)){
                return false;
            }
		}
		    
		//验证所属组织中如果存在居民企业核定征收，则不允许增加至汇总方案
		if("qysds".equals(taxType) && !verifyCit()){
            return false;
        }
		
		// The parent receives the filtered first-level nodes, and each node carries its subtree.
		getView().returnDataToParent(childList);
		
		return true;
	}

    @Override
    protected Map<String, String> goClickValidatorResult(List<String> selectIds) {
        String taxType = (String) getView().getParentView().getModel().getValue("taxtype");
        Map<String, String> validatorResult = new HashMap<String, String>(10);
        if ("qysds".equals(taxType)){
            List<Long> orgIds = selectIds.stream().map(v->Long.parseLong(v)).distinct().collect(Collectors.toList());
            DynamicObject[] objects = TaxcMainBusiness
                    .loadTaxcMainQysdsByOrgIds(orgIds, TaxationsysMappingEnum.CHN.getId());
            validatorResult = Stream.of(objects).filter(obj->{
                DynamicObjectCollection taxTypes = obj.getDynamicObjectCollection("categoryentryentity");
                // Only the first category entry is examined, and a record with no entries is never
                // flagged.
                if(taxTypes.size()>0){
                    DynamicObject taxTypeObj = taxTypes.get(0);
                    return "jmqy".equals(taxTypeObj.getString("residenttype")) && "hdzs".equals(taxTypeObj.getString("levytype"));
                }
                return false;
            }).collect(Collectors.toMap(k->k.getString("taxorg.org.id"), v-> v.getString("taxorg.org.name").concat(ResManager.loadKDString("为居民企业核定征收，不允许设置汇总方案。", "OrgGroupSelectPlugin_9", "taxc-tctb-formplugin", new Object[0]))));
        }
        return validatorResult;
    }

    /**
     * 居民企业核定征收判断
     */
    private boolean verifyCit() {

        TreeNode root = getRoot(TREE_RIGHT);
        List<String> orgs = getTreeOrg(root);
        // Blank values from the tree are dropped before the lookup.
        orgs = orgs.stream().filter(x -> StringUtils.isNotBlank(x)).collect(Collectors.toList());
        getTreeOrgMap(root);
        DynamicObject[] objects = TaxcMainBusiness
                .loadTaxcMainQysdsByOrgNums(orgs, TaxationsysMappingEnum.CHN.getId());
        List<String> jmqyhdzsOrgList = Stream.of(objects).filter(obj->{
            DynamicObjectCollection taxTypes = obj.getDynamicObjectCollection("categoryentryentity");
            if(taxTypes.size()>0){
                DynamicObject taxTypeObj = taxTypes.get(0);
                return "jmqy".equals(taxTypeObj.getString("residenttype")) && "hdzs".equals(taxTypeObj.getString("levytype"));
            }
            return false;
        }).map(v->(v.getString("taxorg.org.name"))).collect(Collectors.toList());

        if(jmqyhdzsOrgList.size()>0){
            String message = StringUtils.join(jmqyhdzsOrgList.toArray(), '、').concat(ResManager.loadKDString("为居民企业核定征收，不允许设置汇总方案。", "OrgGroupSelectPlugin_9", "taxc-tctb-formplugin", new Object[0]));
            getView().showErrorNotification(message);
            return false;
        }
        return true;
    }
}
