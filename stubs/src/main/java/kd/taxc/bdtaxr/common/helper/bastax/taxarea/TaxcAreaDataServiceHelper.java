// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.helper.bastax.taxarea.TaxcAreaDataServiceHelper (written from this project's calls).
package kd.taxc.bdtaxr.common.helper.bastax.taxarea;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Tax areas from the store. Entity "bastax_taxarea": number, name, country (bd_country), group (the tax-area group,
 * the base data a provision plan's taxarea names), enable ("1" in use).
 */
public class TaxcAreaDataServiceHelper {

    public static final String ENTITY = "bastax_taxarea";

    /** Tax areas in use of a country, ordered by number. */
    public static TaxResult<List<DynamicObject>> loadTaxcAreaByCountryId(long countryId) {
        QFilter filter = new QFilter("country.id", "=", countryId).and(new QFilter("enable", "=", "1"));
        DynamicObject[] areas = BusinessDataServiceHelper.load(ENTITY, "id,number,name,country,group,enable",
                new QFilter[]{filter}, "number");
        return TaxResult.ok(Arrays.asList(areas));
    }
}
