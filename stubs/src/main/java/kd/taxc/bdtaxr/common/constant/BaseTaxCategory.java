// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.constant.BaseTaxCategory (written from this project's calls).
package kd.taxc.bdtaxr.common.constant;

/** Ids of the preset tax categories (bd_taxcategory) the project names. */
public class BaseTaxCategory {
    /** 增值税 */
    public static final Long ZZS = 1L;
    /** 城市维护建设税 */
    public static final Long CSWHJSS = 2L;
    /** 教育费附加 */
    public static final Long JYFFJ = 3L;
    /** 地方教育附加 */
    public static final Long DFJYFFJ = 4L;
}
