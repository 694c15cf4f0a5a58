// Stand-in for the Kingdee tax module class kd.taxc.enums.ParamEnum (written from this project's calls).
package kd.taxc.enums;

import kd.bos.dataentity.resource.ResManager;

/** Display names of tax application parameters, by application number and parameter key. */
public enum ParamEnum {
    TCTB_BDAUDITTYPE("tctb", "bdaudittype", "申报审核方式", "ParamEnum_0"),
    TCTB_ENABLEOVERSEASTAX("tctb", "enableoverseastax", "启用境外税务", "ParamEnum_1");

    private final String app;
    private final String key;
    private final String name;
    private final String resKey;

    ParamEnum(String app, String key, String name, String resKey) {
        this.app = app;
        this.key = key;
        this.name = name;
        this.resKey = resKey;
    }

    /** The parameter's display name; null when it has none here (the caller then uses the field's caption). */
    public static String getParamName(String app, String key) {
        for (ParamEnum e : values()) {
            if (e.app.equalsIgnoreCase(app) && e.key.equalsIgnoreCase(key)) {
                return ResManager.loadKDString(e.name, e.resKey, "taxc-enums");
            }
        }
        return null;
    }
}
