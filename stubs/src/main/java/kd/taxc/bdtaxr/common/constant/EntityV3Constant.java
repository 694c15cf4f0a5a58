// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.constant.EntityV3Constant (written from this project's calls).
package kd.taxc.bdtaxr.common.constant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entities of the third-generation tax data model: entity number -> caption. A data source over one of them must
 * name its report type (bblx) and takes its date from the period field skssqz.
 */
public class EntityV3Constant {

    public static final Map<String, String> ENTITY_V3;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("tpo_declare_main_tsd", "计提底稿");
        ENTITY_V3 = Collections.unmodifiableMap(map);
    }
}
