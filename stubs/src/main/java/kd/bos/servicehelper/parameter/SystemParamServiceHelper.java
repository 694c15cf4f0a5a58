// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper (written from this project's calls).
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Application parameters from the store. Entity {@value #ENTITY}, one record per parameter value:
 * appid (text, the application id), orgid (long, the organisation), paramkey (text), paramvalue (any).
 */
public class SystemParamServiceHelper {
    public static final String ENTITY = "bos_appparameter";

    private SystemParamServiceHelper() {
    }

    /** The parameters (key -&gt; value) of the application for the organisation; empty when none are set. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> map = new LinkedHashMap<>();
        QFilter f = new QFilter("appid", "=", param.getAppId());
        f.and(new QFilter("orgid", "=", param.getOrgId() == null ? 0L : param.getOrgId()));
        for (DynamicObject r : QueryServiceHelper.query(ENTITY, "paramkey,paramvalue", new QFilter[]{f})) {
            map.put(r.getString("paramkey"), r.get("paramvalue"));
        }
        return map;
    }
}
