// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.helper.bos.param.SystemParamDataServiceHelper (written from this project's calls).
package kd.taxc.bdtaxr.common.helper.bos.param;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Application parameters of an org, read through the platform's parameter service. */
public class SystemParamDataServiceHelper {

    /**
     * Value of one application parameter of an org (data null when it is not set).
     *
     * @param app the application's number (e.g. "tctb"); it is turned into the application's id
     *            (bos_devportal_bizapp) when that record exists, else used as it is
     */
    public static TaxResult<Object> getAppParameter(String app, String key, Long orgId) {
        AppParam param = new AppParam();
        param.setAppId(appId(app));
        param.setOrgId(orgId);
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(param);
        return TaxResult.ok(params == null ? null : params.get(key));
    }

    public static TaxResult<Object> getAppParameter(String app, String key, long orgId) {
        return getAppParameter(app, key, Long.valueOf(orgId));
    }

    private static String appId(String app) {
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("number", "=", app)});
        return bizApp == null ? app : bizApp.getString("id");
    }
}
