/*
 * Maps a tax card type key to the name of its comparison method. The five keys are the card types
 * that VerificationTaxTypeEnums.getTypeByNumber can return. The names are plain strings, so the
 * compiler does not check them against any method.
 */
package kd.taxc.tctb.business.enums.szyh;

/**
 * 税种卡片与税费种认定信息比对的方法（TaxtypeCardCompareConsumer 中按方法名反射调用）
 */
public enum CompareMethodEnums {

    ZZS("zzs", "compareDataForZzs"),
    QYSDS("qysds", "compareDataForQysds"),
    FJSF("fjsf", "compareDataForFjsf"),
    YHS("yhs", "compareDataForYhs"),
    QTSF("qtsf", "compareDataForQtsf");

    private final String key;

    private final String methodName;

    CompareMethodEnums(String key, String methodName) {
        this.key = key;
        this.methodName = methodName;
    }

    public String getKey() {
        return key;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * 根据税种卡片类型获取比对方法名
     *
     * @param key 税种卡片类型
     * @return 方法名，无则为null
     */
    public static String getMethodNameByKey(String key) {
        // Linear, case-sensitive scan; a null or unknown key returns null.
        for (CompareMethodEnums value : values()) {
            if (value.getKey().equals(key)) {
                return value.getMethodName();
            }
        }
        return null;
    }
}
