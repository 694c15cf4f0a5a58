// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.helper.bd.taxationsys.TaxAtionsysDataServiceHelper (written from this project's calls).
package kd.taxc.bdtaxr.common.helper.bd.taxationsys;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Taxation systems (entity "bd_taxationsys": number, name, countryid, enable) from the store. */
public class TaxAtionsysDataServiceHelper {

    public static final String ENTITY = "bd_taxationsys";

    /** Taxation systems with the given numbers (rows: id, number, name), ordered by number. */
    public static TaxResult<List<DynamicObject>> queryTaxAtionsysByNums(List<String> nums) {
        if (nums == null || nums.isEmpty()) {
            return TaxResult.ok(new ArrayList<>(0));
        }
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(ENTITY, "id,number,name",
                new QFilter[]{new QFilter("number", "in", nums)}, "number"));
        return TaxResult.ok(rows);
    }
}
