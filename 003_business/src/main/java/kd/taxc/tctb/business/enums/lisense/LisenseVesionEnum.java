/*
 * Lists license versions, each paired with an immutable one-element list of authorization group
 * ids. getGroup returns that list itself, so calling add or remove on it throws
 * UnsupportedOperationException.
 */
package kd.taxc.tctb.business.enums.lisense;

import java.util.Collections;
import java.util.List;

/**
 * 许可版本及其按组织分配的授权组
 * 税务云各版本按组织分配的许可都在授权组38（纳税主体许可）下
 */
public enum LisenseVesionEnum {

    V3("3.0", Collections.singletonList(38L)),
    V4("4.0", Collections.singletonList(38L)),
    V5("5.0", Collections.singletonList(38L)),
    V6("6.0", Collections.singletonList(38L));

    private final String version;

    private final List<Long> group;

    LisenseVesionEnum(String version, List<Long> group) {
        this.version = version;
        this.group = group;
    }

    public String getVersion() {
        return version;
    }

    public List<Long> getGroup() {
        return group;
    }
}
