/*
 * Decides whether an application parameter is group-controlled, meaning only the root org may
 * change it.
 */
package kd.taxc.common.param;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 应用参数工具类
 */
public class ParamUtil {

    /**
     * 集团管控参数：只能由根组织修改（如启用海外税）
     */
    private static final Set<String> GROUP_CONTROL_PARAMS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "enableoverseastax")));

    private ParamUtil() {
    }

    /**
     * 参数是否为集团管控参数
     *
     * @param pageKey  参数页面标识
     * @param paramKey 参数标识
     */
    public static boolean isGroupControl(String pageKey, String paramKey) {
        // Only paramKey is consulted: pageKey does not change the result, a null key gives false,
        // and matching is case-sensitive.
        return paramKey != null && GROUP_CONTROL_PARAMS.contains(paramKey);
    }
}
