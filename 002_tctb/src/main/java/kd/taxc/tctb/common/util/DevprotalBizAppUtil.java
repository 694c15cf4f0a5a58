/*
 * Looks up a business application's id by its number, but only among apps whose business cloud
 * number is TAXC. A missing app yields null rather than an exception.
 */
package kd.taxc.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 开发平台业务应用工具类
 */
public class DevprotalBizAppUtil {

    private DevprotalBizAppUtil() {
    }

    /**
     * 按编码取税务云（TAXC）下业务应用的id，不存在返回null
     */
    public static String getTaxcAppByNumber(String number) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("bizcloud.number", "=", "TAXC")});
        return app == null ? null : app.getString("id");
    }
}
