/*
 * Maps a tax card type key to the name of the method that converts levy assessment data into that
 * card. The keys match those of CompareMethodEnums. The method names are plain strings that the
 * compiler does not check against any method.
 */
package kd.taxc.tctb.business.enums.szyh;

/**
 * 税费种认定信息转换到税种卡片的方法（TaxtypeCardConvertConsumer 中按方法名反射调用）
 */
public enum CovertMethodEnums {

    ZZS("zzs", "convertDataForZzs"),
    QYSDS("qysds", "convertDataForQysds"),
    FJSF("fjsf", "convertDataForFjsf"),
    YHS("yhs", "convertDataForYhs"),
    QTSF("qtsf", "convertDataForQtsf");

    private final String key;

    private final String methodName;

    CovertMethodEnums(String key, String methodName) {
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
     * 根据税种卡片类型获取转换方法名
     *
     * @param key 税种卡片类型
     * @return 方法名，无则为null
     */
    public static String getMethodNameByKey(String key) {
        // Exact, case-sensitive match; a null or unknown key returns null.
        for (CovertMethodEnums value : values()) {
            if (value.getKey().equals(key)) {
                return value.getMethodName();
            }
        }
        return null;
    }
}
