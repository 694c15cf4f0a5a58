/*
 * Holds constants only; the private constructor prevents instances.
 */
package kd.taxc.tctb.common.constant;

/**
 * 组织相关常量
 */
public class OrgConstant {

    /**
     * 中国税收制度的id
     */
    public static final Long TAX_CHINA = 1L;

    private OrgConstant() {
    }
}
