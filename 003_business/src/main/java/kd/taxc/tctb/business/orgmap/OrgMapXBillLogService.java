/*
 * Extends the bill log service so that the taxcategory field is logged with tax category names and
 * a localized label instead of the raw stored value. The constructor loads a tax category map once
 * and keeps it in cacheMap, and displayFieldValue reads it back on each call. Every instance
 * therefore runs that load when it is created.
 */
package kd.taxc.tctb.business.orgmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.business.changemodel.service.impl.BillLogService;
import kd.taxc.common.util.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class OrgMapXBillLogService extends BillLogService {
    private Map<String, Object> cacheMap = new HashMap<>(100);

    public OrgMapXBillLogService() {
        init();
    }

    private void init(){
        // The map is looked up with the id strings split from the field value, so its keys are
        // expected to be those ids.
        Map<String, DynamicObject> taxcategoryMap = OrgMapRelationBusiness.getTaxCategoryMap("id",true);
        cacheMap.put("taxcategoryMap",taxcategoryMap);
    }

    @Override
    public String displayFieldValue(DynamicObject obj, String field, Object value, DynamicProperty property) {
        String displayFieldValue = super.displayFieldValue(obj, field, value, property);
        if ("taxcategory".equals(field)) {
            Map<String, DynamicObject> taxcategoryMap = (Map<String, DynamicObject>) cacheMap.get("taxcategoryMap");
            //id - name
            if(ObjectUtils.isNotEmpty(value) && taxcategoryMap != null){
                // The value is treated as comma-separated ids. For example, with "11,22,99" where
                // only 11 and 22 are in the map, the result is their two names joined by a comma
                // and 99 is skipped.
                String[] ids = value.toString().split(",");
                List<String> numberList = new ArrayList<>(10);
                List<String> nameList = new ArrayList<>(10);
                Arrays.stream(ids).filter(id -> !ObjectUtils.isEmpty(taxcategoryMap.get(id))).forEach(id -> {
                    numberList.add(taxcategoryMap.get(id).getString("number"));
                    nameList.add(taxcategoryMap.get(id).getString("name"));
                });
                displayFieldValue = StringUtil.join(nameList,",");
            }
        }
        return displayFieldValue;
    }
    @Override
    protected String displayFieldAlias(DynamicObject obj, String entryName, String field) {
        String displayFieldAlias = super.displayFieldAlias(obj, entryName, field);
        if("taxcategory".equals(field)){
            // The label comes from resource key OrgMapXBillLogService_0 in taxc-tctb-business and
            // replaces whatever alias the parent gave this field.
            displayFieldAlias = ResManager.loadKDString("适用税种","OrgMapXBillLogService_0","taxc-tctb-business",new Object[0]);
        }
        return displayFieldAlias;
    }
}
