// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.dto.TaxResult (written from this project's calls).
package kd.taxc.bdtaxr.common.dto;

import java.util.Map;

import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;

/**
 * Result of a tax-data helper call. Built from a service result map (keys success/code/message/data, the keys
 * {@link ServiceResultUtils} writes) or directly from data.
 */
public class TaxResult<T> {

    private boolean success;
    private String code;
    private String message;
    private T data;

    public TaxResult(boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> TaxResult<T> ok(T data) {
        return new TaxResult<>(true, ServiceResultUtils.SUCCESS_CODE, null, data);
    }

    public static <T> TaxResult<T> fail(String code, String message) {
        return new TaxResult<>(false, code, message, null);
    }

    /** Reads back a service result map written by ServiceResultUtils. */
    @SuppressWarnings("unchecked")
    public static <T> TaxResult<T> of(Object serviceResult) {
        if (!(serviceResult instanceof Map)) {
            return fail(ServiceResultUtils.ERROR_CODE, "no service result");
        }
        Map<String, Object> map = (Map<String, Object>) serviceResult;
        Object ok = map.get(ServiceResultUtils.KEY_SUCCESS);
        boolean success = ok instanceof Boolean ? (Boolean) ok : Boolean.parseBoolean(String.valueOf(ok));
        Object code = map.get(ServiceResultUtils.KEY_CODE);
        Object message = map.get(ServiceResultUtils.KEY_MESSAGE);
        return new TaxResult<>(success, code == null ? null : code.toString(), message == null ? null : message.toString(),
                (T) map.get(ServiceResultUtils.KEY_DATA));
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
