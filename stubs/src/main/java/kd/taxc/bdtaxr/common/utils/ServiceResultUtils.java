// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.utils.ServiceResultUtils (written from this project's calls).
package kd.taxc.bdtaxr.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the result map every micro-service method returns: keys "success" (Boolean), "code" (String),
 * "message" (String), "data" (the payload). TaxResult.of reads the same keys back.
 */
public class ServiceResultUtils {

    public static final String KEY_SUCCESS = "success";
    public static final String KEY_CODE = "code";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_DATA = "data";

    public static final String SUCCESS_CODE = "0";
    public static final String ERROR_CODE = "1";

    public static Map<String, Object> returnResultHandler(Object data) {
        return returnResultHandler(Boolean.TRUE, SUCCESS_CODE, "", data);
    }

    public static Map<String, Object> returnResultHandler(Boolean success, String code, String message, Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put(KEY_SUCCESS, success == null ? Boolean.FALSE : success);
        result.put(KEY_CODE, code);
        result.put(KEY_MESSAGE, message);
        result.put(KEY_DATA, data);
        return result;
    }
}
