/*
 * Defines string codes for tax return and financial report templates, and builds four static
 * lookup tables over them when the class is initialized. The static block fills MAP with display
 * labels, FINANCE_MAP with a second identifier string for each financial statement code,
 * NSRTYPEMAP with an alternate label set, and TYPE_MAP with groups of codes under a category key.
 * All four are LinkedHashMaps, so iteration follows the order of the put calls. The getters return
 * these same shared instances, and get returns null for a code that was never put into a map.
 */
package kd.taxc.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds only static members, and every table is filled once in the static block at the end. Each
 * table field must be declared above that block, because Java runs static initializers in textual
 * order. If the block were moved above them, its first put would hit a null map.
 */
public class TemplateTypeConstant {
	/*模板类型*/
	public static final String ZZSYBNSR = "zzsybnsr";//增值税一般纳税申报表（一般纳税人）
	/**
	 * 增值税一般纳税申报表(一般纳税人)(底稿)
	 */
    public static final String DRAFT_ZZSYBNSR = "draft_zzsybnsr";
    /**
	 * 增值税小规模纳税申报表(小规模纳税人)(底稿)
	 */
    public static final String DRAFT_ZZSXGMNSR = "draft_zzsxgmnsr";
	/**
	 * 增值税一般纳税申报表（一般汇总）(底稿)
	 */
    public static final String DRAFT_ZZSYBNSR_YBHZ = "draft_zzsybnsr_ybhz";
	/**
	 * 增值税一般纳税申报表（一般纳税人）（总机构）
	 */
    public static final String ZZSYBNSR_ZJG = "zzsybnsr_zjg";
	/**
	 * 增值税一般纳税申报表（一般汇总）
	 */
    public static final String ZZSYBNSR_YBHZ = "zzsybnsr_ybhz";
	/**
	 * 增值税一般纳税申报表（一般纳税人）（分支机构）
	 */
    public static final String ZZSYBNSR_YBFZ = "zzsybnsr_ybfz";
	/**
	 * 增值税一般纳税申报表（汇总）（分支机构）
	 */
    public static final String ZZSYBNSR_FZJG = "zzsybnsr_fzjg";
    /**
	 * 增值税小规模纳税申报表(小规模纳税人)
	 */
    public static final String ZZSXGMNSR = "zzsxgmnsr";
    /**
     * 小规模纳税申报表季度
     */
    public static final String ZZSXGMNSRJIDU = "zzsxgmnsrjidu";
    /**
	 * 增值税纳税申报季度台账
	 */
    public static final String ZZSACCOUNT = "zzsaccount";
    /**
	 * 增值税纳税申报月度台账
	 */
    public static final String ZZSACCOUNTMONTH = "zzsaccountmonth";
	/**
	 * 增值税预交税款表
	 */
	public static final String ZZSYJSKB = "zzsyjskb";
	/**
	 * 核定征收(月报)
	 */
	public static final String QYSDS_HDZS_YB = "qysds_hdzs_yb";
	/**
	 * 核定征收(季报)
	 */
	public static final String QYSDS_HDZS_JB = "qysds_hdzs_jb";
	/**
	 * 核定征收(年报)
	 */
	public static final String QYSDS_HDZS_NB = "qysds_hdzs_nb";
	/**
	 * 企业所得税月报
	 */
	public static final String QYSDSYB = "qysdsyb";
	/**
	 * 企业所得税预缴
	 */
	public static final String QYSDSJB = "qysdsjb";
	/**
	 * 企业所得税预缴
	 */
	public static final String DRAFT_QYSDSJB = "draft_qysdsjb";
	/**
	 * 企业所得税年报A
	 */
	public static final String QYSDSNB = "qysdsnb";
	/**
	 * 企业所得税年报A
	 */
	public static final String DRAFT_QYSDSNB = "draft_qysdsnb";
	/**
	 * 分支机构企业所得税年报
	 */
	public static final String QYSDSNB_FZJG = "qysdsnb_fzjg";
	/**
	 * 企业所得税年报（底稿）
	 */
	public static final String QYSDSNB_DG = "qysdsnb_dg";
	/**
	 * 现金流量表
	 */
	public static final String XJLLB = "xjllb";
	/**
	 * 资产负债表
	 */
	public static final String ZCFZB = "zcfzb";
	/**
	 * 利润表
	 */
	public static final String LRB = "lrb";
	/**
	 * 所有者权益变动表
	 */
	public static final String SYZQYBDB = "syzqybdb";
	/**
	 * 合并现金流量表
	 */
	public static final String HBXJLLB = "hbxjllb";
	/**
	 * 合并资产负债表
	 */
	public static final String HBZCFZB = "hbzcfzb";
	/**
	 * 合并利润表
	 */
	public static final String HBLRB = "hblrb";
	/**
	 * 合并所有者权益变动表
	 */
	public static final String HBSYZQYBDB = "hbsyzqybdb";
	/**
	 * 千户集团个别财务报表
	 */
	public static final String QHJTBS_GBCW = "gbcw";
	/**
	 * 千户集团合并财务报表
	 */
	public static final String QHJTBS_HBCW = "hbcw";
	/**
	 * 千户集团名册信息表
	 */
	public static final String QHJTBS_MCXXB = "mcxxb";
	/**
	 * 重点税源企业基本信息表
	 */
	public static final String ZDSYBS_QYXXB = "zdsybsqyxxb";

    /**
	 * 执行会计准则
	 */
    public static final String FR0001 = "FR0001";
    /**
     * Like FR0001, these codes carry their labels only in the static block: FR0002 is 一般企业_已执行,
     * FR0003 is 小企业会计准则 and FR0004 is 企业会计制度. TYPE_MAP lists all four under the private category
     * key CWBS.
     */
    public static final String FR0002 = "FR0002";
    public static final String FR0003 = "FR0003";
    public static final String FR0004 = "FR0004";
    /**
	 * 附加税费申报表
	 */
    public static final String FJSF = "fjsf";
    /**
	 * 消费税纳税申报表
	 */
    public static final String XFS = "xfs";
    /**
	 * 消费税纳税申报表(底稿)
	 */
    public static final String DRAFT_XFS = "draft_xfs";

    /**
	 * 烟类批发消费税纳税申报表
	 */
    public static final String XFSJYPF = "xfsjypf";
    /**
	 * 烟类批发消费税纳税申报表(底稿)
	 */
    public static final String DRAFT_XFSJYPF = "draft_xfsjypf";

    /**
	 * 纳税人基本信息表
	 */
    public static final String XFSJL = "xfsjl";
    /**
	 * 消费税生产环节纳税人情况
	 */
    public static final String XFSCPY = "xfscpy";
    /**
	 * 消费税纳税人应纳税额情况
	 */
    public static final String XFSXQC = "xfsxqc";
    /**
	 * 消费税纳税人调整抵减税额情况
	 */
    public static final String XFSDC = "xfsdc";
    /**
	 * 消费税纳税人授权清单
	 */
    public static final String XFSTL = "xfstl";
    /**
	 * 消费税纳税人其他信息
	 */
    public static final String XFSQT = "xfsqt";


    /**
	 * 环境保护税纳税申报表
	 */
    public static final String TCEPT = "tcept";
    /**
	 * 车船税纳税申报表
	 */
    public static final String TCVVT = "tcvvt";
    /**
	 * 烟叶税纳税申报表
	 */
    public static final String YYS = "yys";

    /**
     * 资源税
     */
    public static final String TCRT = "tcrt";


    /**
	 * 印花税票购销报表
	 */
    public static final String YHS = "yhs";
    /**
	 * 印花税票购销(底稿)
	 */
    public static final String DRAFT_YHS = "draft_yhs";
    
    
    /**
	 * 房产税纳税申报表
	 */
    public static final String FCS = "fcs";
    /**
	 * 房产：从价分类统计数据表
	 */
    public static final String FCS_PRICE = "fcsprice";
    /**
	 * 房产税（从租分类统计）
	 */
    public static final String FCS_HIRE = "fcshire";
    /**
	 * 土地使用税纳税申报表
	 */
    public static final String CZTDSYS = "cztdsys";
    /*
     * 房产和土地使用税纳税申报表
     */
    public static final String FCSCZTDSYS = "fcscztdsys";
    
    
    /**
	 * 财务-财务报表的类型
	 */
    private static final String CWBB = "cwbb";
    /**
	 * 财务-财务报送的类型
	 */
    private static final String CWBS = "cwbs";

    /**
	 * 千户集团报送
	 */
    public static final String QHJTBS = "qhjtbs";
    /**
	 * 重点税源业务
	 */
    private static final String ZDSYBS = "zdsybs";
    /**
	 * 财产行为税
	 */
    public static final String CCXWS = "ccxws";
    /**
	 * 水资源税
	 */
    public static final String TCWAT = "tcwat";
    /**
	 * 水资源税纳税申报表A
	 */
    public static final String TCWAT_DECLARE_A = "szys_a";
    /**
	 * 水资源税纳税申报表B
	 */
    public static final String TCWAT_DECLARE_B = "szys_b";

	/**
	 * 模板名称
	 */
	private static final Map<String,String> MAP = new LinkedHashMap<>();
	/**
	 * 财务模板名称
	 */
	private static final Map<String,String> FINANCE_MAP = new LinkedHashMap<>();
	/**
	 * 模板名称(纳税人类型转换)
	 */
	private static final Map<String,String> NSRTYPEMAP = new LinkedHashMap<>();


	/**
	 * Maps a category key to the template codes it covers. The keys are a mix of template
	 * constants, the literals "zzs" and "qysds", and the private constants CWBB, CWBS and ZDSYBS,
	 * which are used nowhere else. One code can sit in more than one group.
	 */
	private static final Map<String, String[]> TYPE_MAP = new LinkedHashMap<>();

	/**
	 * Returns the live shared map rather than a copy, so a put or remove by any caller changes the
	 * labels every other caller sees.
	 */
	public static Map<String, String> getMap(){
		return MAP;
	}
	/**
	 * Returns the shared map itself. Only the eight financial statement codes are keys, so any
	 * other code gives null.
	 */
	public static Map<String, String> getFinanceMap(){
		return FINANCE_MAP;
	}
	/**
	 * Returns the shared alternate-label map itself, not a copy. Its key set overlaps with getMap
	 * but differs from it, so the two cannot be swapped for each other without checking each code.
	 */
	public static Map<String, String> getNsrtypemap() {
		return NSRTYPEMAP;
	}
	/**
	 * Returns the shared map, and the String arrays inside it are the same arrays the static block
	 * built. Writing into an array changes the group for every caller.
	 */
	public static Map<String, String[]> getTypeMap() {
		return TYPE_MAP;
	}
	static {
		// Each label comes from loadKDString, passing a default Chinese text, a resource key and
		// the resource project "taxc-tctb-common". The String it returns is stored once, so later
		// get calls return that stored text and do not look it up again.
		MAP.put(ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税及附加税费","TemplateTypeConstant_0", "taxc-tctb-common", new Object[0]));
		MAP.put(DRAFT_ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税底稿","TemplateTypeConstant_1", "taxc-tctb-common", new Object[0]));
		MAP.put(DRAFT_ZZSXGMNSR, ResManager.loadKDString("小规模纳税人增值税底稿","TemplateTypeConstant_2", "taxc-tctb-common", new Object[0]));
		MAP.put(ZZSYBNSR_ZJG, ResManager.loadKDString("一般纳税人总机构汇总申报","TemplateTypeConstant_3", "taxc-tctb-common", new Object[0]));
		MAP.put(ZZSYBNSR_YBHZ, ResManager.loadKDString("一般纳税人总机构一般企业汇总申报","TemplateTypeConstant_4", "taxc-tctb-common", new Object[0]));
		MAP.put(ZZSYBNSR_FZJG, ResManager.loadKDString("一般纳税人分支机构汇总申报","TemplateTypeConstant_5", "taxc-tctb-common", new Object[0]));

		// The small-scale VAT codes come next. The put order here fixes where each entry appears
		// when MAP is iterated.
		MAP.put(ZZSXGMNSR, ResManager.loadKDString("小规模增值税及附加税费","TemplateTypeConstant_6", "taxc-tctb-common", new Object[0]));
		MAP.put(ZZSXGMNSRJIDU, ResManager.loadKDString("小规模增值税季度","TemplateTypeConstant_7", "taxc-tctb-common", new Object[0]));

		// MAP labels QYSDSYB and QYSDS_HDZS_YB, but NSRTYPEMAP has no entry for either of them.
		MAP.put(QYSDSYB, ResManager.loadKDString("企业所得税月报","TemplateTypeConstant_8", "taxc-tctb-common", new Object[0]));
		MAP.put(QYSDSJB, ResManager.loadKDString("企业所得税预缴","TemplateTypeConstant_9", "taxc-tctb-common", new Object[0]));
		MAP.put(QYSDSNB, ResManager.loadKDString("企业所得税年报","TemplateTypeConstant_10", "taxc-tctb-common", new Object[0]));
		MAP.put(QYSDS_HDZS_YB, ResManager.loadKDString("核定所得税月报","TemplateTypeConstant_11", "taxc-tctb-common", new Object[0]));
		MAP.put(QYSDS_HDZS_JB, ResManager.loadKDString("核定所得税预缴","TemplateTypeConstant_12", "taxc-tctb-common", new Object[0]));
		MAP.put(QYSDS_HDZS_NB, ResManager.loadKDString("核定所得税年报","TemplateTypeConstant_13", "taxc-tctb-common", new Object[0]));
		MAP.put(QYSDSNB_FZJG, ResManager.loadKDString("分支机构企业所得税年报","TemplateTypeConstant_14", "taxc-tctb-common", new Object[0]));
		MAP.put(QYSDSNB_DG, ResManager.loadKDString("企业所得税年报底稿","TemplateTypeConstant_15", "taxc-tctb-common", new Object[0]));

		// The labels for these smaller taxes are built with the same resource keys that NSRTYPEMAP
		// uses further down, so both maps show the same text for these codes.
		MAP.put(FJSF, ResManager.loadKDString("附加税费","TemplateTypeConstant_16", "taxc-tctb-common", new Object[0]));
		MAP.put(TCVVT, ResManager.loadKDString("车船税","TemplateTypeConstant_17", "taxc-tctb-common", new Object[0]));
		MAP.put(TCRT, ResManager.loadKDString("资源税","TemplateTypeConstant_18", "taxc-tctb-common", new Object[0]));
		MAP.put(TCEPT, ResManager.loadKDString("环保税","TemplateTypeConstant_19", "taxc-tctb-common", new Object[0]));
		MAP.put(YYS, ResManager.loadKDString("烟叶税","TemplateTypeConstant_20", "taxc-tctb-common", new Object[0]));
		MAP.put(YHS, ResManager.loadKDString("印花税","TemplateTypeConstant_21", "taxc-tctb-common", new Object[0]));
		MAP.put(FCS, ResManager.loadKDString("房产税","TemplateTypeConstant_22", "taxc-tctb-common", new Object[0]));
		MAP.put(CZTDSYS, ResManager.loadKDString("城镇土地使用税","TemplateTypeConstant_23", "taxc-tctb-common", new Object[0]));

		// The combined property and land use code gets its own label here, separate from the FCS
		// and CZTDSYS entries. In TYPE_MAP it sits inside the FCS group and also in a group of its
		// own.
		MAP.put(FCSCZTDSYS, ResManager.loadKDString("房产和城镇土地使用税","TemplateTypeConstant_24", "taxc-tctb-common", new Object[0]));


		// These four single-entity statement codes are also keys in FINANCE_MAP and members of the
		// CWBB group. A new statement type needs entries in all three places to behave like these.
		MAP.put(XJLLB, ResManager.loadKDString("现金流量表","TemplateTypeConstant_25", "taxc-tctb-common", new Object[0]));
		MAP.put(ZCFZB, ResManager.loadKDString("资产负债表","TemplateTypeConstant_26", "taxc-tctb-common", new Object[0]));
		MAP.put(LRB, ResManager.loadKDString("利润表","TemplateTypeConstant_27", "taxc-tctb-common", new Object[0]));
		MAP.put(SYZQYBDB, ResManager.loadKDString("所有者权益变动表","TemplateTypeConstant_28", "taxc-tctb-common", new Object[0]));

		MAP.put(ZZSACCOUNT, ResManager.loadKDString("增值税纳税申报季度台账","TemplateTypeConstant_29", "taxc-tctb-common", new Object[0]));
		MAP.put(ZZSACCOUNTMONTH, ResManager.loadKDString("增值税纳税申报月度台账","TemplateTypeConstant_30", "taxc-tctb-common", new Object[0]));

		// XFS and DRAFT_XFS share resource key TemplateTypeConstant_31, so both always show the
		// same label. XFSJYPF and its draft code share key _32 in the same way.
		MAP.put(XFS, ResManager.loadKDString("烟类消费税","TemplateTypeConstant_31", "taxc-tctb-common", new Object[0]));
		MAP.put(DRAFT_XFS, ResManager.loadKDString("烟类消费税","TemplateTypeConstant_31", "taxc-tctb-common", new Object[0]));
		MAP.put(XFSJYPF, ResManager.loadKDString("卷烟批发消费税","TemplateTypeConstant_32", "taxc-tctb-common", new Object[0]));
		MAP.put(DRAFT_XFSJYPF, ResManager.loadKDString("卷烟批发消费税","TemplateTypeConstant_32", "taxc-tctb-common", new Object[0]));

		// The accounting-standard codes are put into the label map next to the report codes. Code
		// that iterates MAP therefore meets them among the template types.
		MAP.put(FR0001, ResManager.loadKDString("一般企业_未执行","TemplateTypeConstant_33", "taxc-tctb-common", new Object[0]));
		MAP.put(FR0002, ResManager.loadKDString("一般企业_已执行","TemplateTypeConstant_34", "taxc-tctb-common", new Object[0]));
		MAP.put(FR0003, ResManager.loadKDString("小企业会计准则","TemplateTypeConstant_35", "taxc-tctb-common", new Object[0]));
		MAP.put(FR0004, ResManager.loadKDString("企业会计制度","TemplateTypeConstant_36", "taxc-tctb-common", new Object[0]));
		MAP.put(HBXJLLB, ResManager.loadKDString("合并现金流量表","TemplateTypeConstant_37", "taxc-tctb-common", new Object[0]));
		MAP.put(HBZCFZB, ResManager.loadKDString("合并资产负债表","TemplateTypeConstant_38", "taxc-tctb-common", new Object[0]));
		MAP.put(HBLRB, ResManager.loadKDString("合并利润表","TemplateTypeConstant_39", "taxc-tctb-common", new Object[0]));
		MAP.put(HBSYZQYBDB, ResManager.loadKDString("合并所有者权益变动表","TemplateTypeConstant_40", "taxc-tctb-common", new Object[0]));
		MAP.put(QHJTBS_GBCW, ResManager.loadKDString("千户报表-个别财务报表","TemplateTypeConstant_41", "taxc-tctb-common", new Object[0]));
		MAP.put(QHJTBS_HBCW, ResManager.loadKDString("千户报表-合并财务报表","TemplateTypeConstant_42", "taxc-tctb-common", new Object[0]));
		MAP.put(QHJTBS_MCXXB, ResManager.loadKDString("千户集团名册信息表","TemplateTypeConstant_43", "taxc-tctb-common", new Object[0]));
		// QHJTBS is both a labelled entry and the category key of its own TYPE_MAP group. That
		// group also lists QHJTBS as a member.
		MAP.put(QHJTBS, ResManager.loadKDString("千户集团报送","TemplateTypeConstant_44", "taxc-tctb-common", new Object[0]));
		MAP.put(ZDSYBS_QYXXB, ResManager.loadKDString("重点税源企业基本信息表","TemplateTypeConstant_45", "taxc-tctb-common", new Object[0]));
		MAP.put(ZZSYJSKB, ResManager.loadKDString("增值税预缴税款表","TemplateTypeConstant_46", "taxc-tctb-common", new Object[0]));
		// The draft summary VAT code is put last among the VAT entries. Its place in iteration
		// order is near the end of the map, not beside the other VAT drafts.
		MAP.put(DRAFT_ZZSYBNSR_YBHZ,ResManager.loadKDString("汇总一般企业增值税底稿","TemplateTypeConstant_47", "taxc-tctb-common", new Object[0]));

		// This code is a key in MAP, NSRTYPEMAP and TYPE_MAP. In TYPE_MAP its group contains only
		// itself.
		MAP.put(CCXWS, ResManager.loadKDString("财产行为税","TemplateTypeConstant_48", "taxc-tctb-common", new Object[0]));

		// The water resource category gets its own label, and each of its two returns also has
		// one. In TYPE_MAP, though, the TCWAT group lists only the A and B returns.
		MAP.put(TCWAT, ResManager.loadKDString("水资源税","TemplateTypeConstant_49", "taxc-tctb-common", new Object[0]));
		MAP.put(TCWAT_DECLARE_A, ResManager.loadKDString("水资源税纳税申报表A","TemplateTypeConstant_50", "taxc-tctb-common", new Object[0]));
		MAP.put(TCWAT_DECLARE_B, ResManager.loadKDString("水资源税纳税申报表B","TemplateTypeConstant_51", "taxc-tctb-common", new Object[0]));


		//财务报表
		FINANCE_MAP.put(XJLLB, "tdm_finance_xjllb");
		// The values are plain strings paired with each statement code. SYZQYBDB and HBSYZQYBDB
		// map to values that start with tdm_fanance rather than tdm_finance, and callers receive
		// them exactly as written.
		FINANCE_MAP.put(ZCFZB, "tdm_finance_zcfzb");
		FINANCE_MAP.put(LRB, "tdm_finance_lrb");
		FINANCE_MAP.put(SYZQYBDB, "tdm_fanance_qybdb");
		FINANCE_MAP.put(HBXJLLB, "tdm_finance_hbxjllb");
		FINANCE_MAP.put(HBZCFZB, "tdm_finance_hbzcfzb");
		FINANCE_MAP.put(HBLRB, "tdm_finance_hblrb");
		FINANCE_MAP.put(HBSYZQYBDB, "tdm_fanance_hbqybdb");

		//纳税人转为新的类型
		NSRTYPEMAP.put(DRAFT_ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税","TemplateTypeConstant_52", "taxc-tctb-common", new Object[0]));
		// The draft VAT codes get shorter labels here than in MAP. For example, DRAFT_ZZSYBNSR
		// reads 一般纳税人增值税 here but 一般纳税人增值税底稿 in MAP.
		NSRTYPEMAP.put(DRAFT_ZZSXGMNSR, ResManager.loadKDString("小规模纳税人增值税","TemplateTypeConstant_53", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(DRAFT_ZZSYBNSR_YBHZ, ResManager.loadKDString("汇总一般企业增值税","TemplateTypeConstant_54", "taxc-tctb-common", new Object[0]));
		// DRAFT_QYSDSJB and DRAFT_QYSDSNB appear only in this map. They reuse resource keys _9 and
		// _10, so they show the same text that MAP gives QYSDSJB and QYSDSNB.
		NSRTYPEMAP.put(DRAFT_QYSDSJB, ResManager.loadKDString("企业所得税预缴","TemplateTypeConstant_9", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(DRAFT_QYSDSNB, ResManager.loadKDString("企业所得税年报","TemplateTypeConstant_10", "taxc-tctb-common", new Object[0]));
		// For ZZSYBNSR, ZZSYBNSR_ZJG and ZZSYBNSR_FZJG, the labels repeat MAP's resource keys
		// exactly. ZZSYBNSR_YBHZ instead uses key _55, so its label differs between the two maps.
		NSRTYPEMAP.put(ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税及附加税费","TemplateTypeConstant_0", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(ZZSYBNSR_ZJG, ResManager.loadKDString("一般纳税人总机构汇总申报","TemplateTypeConstant_3", "taxc-tctb-common", new Object[0]));
		// ZZSYBNSR_YBHZ uses resource key _55 here instead of _4, so its label differs from the
		// one in MAP.
		NSRTYPEMAP.put(ZZSYBNSR_YBHZ, ResManager.loadKDString("一般企业汇总申报（一般纳税人总机构）","TemplateTypeConstant_55", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(ZZSYBNSR_FZJG, ResManager.loadKDString("一般纳税人分支机构汇总申报","TemplateTypeConstant_5", "taxc-tctb-common", new Object[0]));

		NSRTYPEMAP.put(ZZSXGMNSR, ResManager.loadKDString("小规模增值税及附加税费","TemplateTypeConstant_6", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(ZZSXGMNSRJIDU, ResManager.loadKDString("小规模增值税季度","TemplateTypeConstant_7", "taxc-tctb-common", new Object[0]));

		// The income tax codes are labelled by filing stage here rather than by tax name. QYSDSJB
		// reads 预缴申报 here but 企业所得税预缴 in MAP, and QYSDSNB reads 汇算清缴 here but 企业所得税年报 in MAP.
		NSRTYPEMAP.put(QYSDSJB, ResManager.loadKDString("预缴申报","TemplateTypeConstant_56", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(QYSDSNB, ResManager.loadKDString("汇算清缴","TemplateTypeConstant_57", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(QYSDSNB_FZJG, ResManager.loadKDString("分支机构汇算清缴","TemplateTypeConstant_58", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(QYSDS_HDZS_JB, ResManager.loadKDString("核定预缴申报","TemplateTypeConstant_59", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(QYSDS_HDZS_NB, ResManager.loadKDString("核定汇算清缴","TemplateTypeConstant_60", "taxc-tctb-common", new Object[0]));
		// Each draft excise code has the same label as its matching filed code, because both use
		// the same resource key.
		NSRTYPEMAP.put(XFS, ResManager.loadKDString("烟类消费税","TemplateTypeConstant_31", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(DRAFT_XFS, ResManager.loadKDString("烟类消费税","TemplateTypeConstant_31", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(XFSJYPF, ResManager.loadKDString("卷烟批发消费税","TemplateTypeConstant_32", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(DRAFT_XFSJYPF, ResManager.loadKDString("卷烟批发消费税","TemplateTypeConstant_32", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(FJSF, ResManager.loadKDString("附加税费","TemplateTypeConstant_16", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(TCVVT, ResManager.loadKDString("车船税","TemplateTypeConstant_17", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(TCRT, ResManager.loadKDString("资源税","TemplateTypeConstant_18", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(TCEPT, ResManager.loadKDString("环保税","TemplateTypeConstant_19", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(YYS, ResManager.loadKDString("烟叶税","TemplateTypeConstant_20", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(YHS, ResManager.loadKDString("印花税","TemplateTypeConstant_21", "taxc-tctb-common", new Object[0]));
		// DRAFT_YHS has a label only in this map, and it reuses key _21, so it reads the same as
		// YHS.
		NSRTYPEMAP.put(DRAFT_YHS, ResManager.loadKDString("印花税","TemplateTypeConstant_21", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(FCS, ResManager.loadKDString("房产税","TemplateTypeConstant_22", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(CZTDSYS, ResManager.loadKDString("城镇土地使用税","TemplateTypeConstant_23", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(FCSCZTDSYS, ResManager.loadKDString("房产和城镇土地使用税","TemplateTypeConstant_24", "taxc-tctb-common", new Object[0]));

		// The two property tax breakdown codes, FCS_PRICE and FCS_HIRE, are labelled only here.
		// Neither code is a key in MAP or in TYPE_MAP.
		NSRTYPEMAP.put(FCS_PRICE, ResManager.loadKDString("从价计征房产税","TemplateTypeConstant_61", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(FCS_HIRE, ResManager.loadKDString("从租计征房产税","TemplateTypeConstant_62", "taxc-tctb-common", new Object[0]));

		NSRTYPEMAP.put(XJLLB, ResManager.loadKDString("现金流量表","TemplateTypeConstant_25", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(ZCFZB, ResManager.loadKDString("资产负债表","TemplateTypeConstant_26", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(LRB, ResManager.loadKDString("利润表","TemplateTypeConstant_27", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(SYZQYBDB, ResManager.loadKDString("所有者权益变动表","TemplateTypeConstant_28", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(HBXJLLB, ResManager.loadKDString("合并现金流量表","TemplateTypeConstant_37", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(HBZCFZB, ResManager.loadKDString("合并资产负债表","TemplateTypeConstant_38", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(HBLRB, ResManager.loadKDString("合并利润表","TemplateTypeConstant_39", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(HBSYZQYBDB, ResManager.loadKDString("合并所有者权益变动表","TemplateTypeConstant_40", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(QHJTBS_GBCW, ResManager.loadKDString("千户报表-个别财务报表","TemplateTypeConstant_41", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(QHJTBS_HBCW, ResManager.loadKDString("千户报表-合并财务报表","TemplateTypeConstant_42", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(QHJTBS_MCXXB, ResManager.loadKDString("千户集团名册信息表","TemplateTypeConstant_43", "taxc-tctb-common", new Object[0]));
		// The labels for QHJTBS and ZDSYBS_QYXXB use keys _63 and _64 and are shorter than their
		// MAP labels. For example, QHJTBS reads 千户集团 here but 千户集团报送 in MAP.
		NSRTYPEMAP.put(QHJTBS, ResManager.loadKDString("千户集团","TemplateTypeConstant_63", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(ZDSYBS_QYXXB, ResManager.loadKDString("重点税源","TemplateTypeConstant_64", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(CCXWS, ResManager.loadKDString("财产行为税","TemplateTypeConstant_48", "taxc-tctb-common", new Object[0]));

		NSRTYPEMAP.put(TCWAT, ResManager.loadKDString("水资源税","TemplateTypeConstant_49", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(TCWAT_DECLARE_A, ResManager.loadKDString("水资源税纳税申报表A","TemplateTypeConstant_50", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(TCWAT_DECLARE_B, ResManager.loadKDString("水资源税纳税申报表B","TemplateTypeConstant_51", "taxc-tctb-common", new Object[0]));


		// The accounting-standard entries close the map, so they come last in iteration order.
		// Their labels match MAP, with keys _33 to _36.
		NSRTYPEMAP.put(FR0001, ResManager.loadKDString("一般企业_未执行","TemplateTypeConstant_33", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(FR0002, ResManager.loadKDString("一般企业_已执行","TemplateTypeConstant_34", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(FR0003, ResManager.loadKDString("小企业会计准则","TemplateTypeConstant_35", "taxc-tctb-common", new Object[0]));
		NSRTYPEMAP.put(FR0004, ResManager.loadKDString("企业会计制度","TemplateTypeConstant_36", "taxc-tctb-common", new Object[0]));


		//纳税人申报表
		TYPE_MAP.put("zzs", new String[] {ZZSYBNSR, DRAFT_ZZSYBNSR, DRAFT_ZZSXGMNSR, DRAFT_ZZSYBNSR_YBHZ, ZZSXGMNSR, ZZSXGMNSRJIDU, ZZSACCOUNT, ZZSACCOUNTMONTH, ZZSYJSKB, ZZSYBNSR_ZJG, ZZSYBNSR_YBHZ, ZZSYBNSR_FZJG});
		// The income tax group leaves out QYSDSYB and QYSDS_HDZS_YB, even though both are labelled
		// in MAP. A lookup for those codes through this group does not find them.
		TYPE_MAP.put("qysds", new String[] {QYSDSJB, QYSDSNB, QYSDSNB_FZJG, QYSDSNB_DG, QYSDS_HDZS_JB, QYSDS_HDZS_NB});
		TYPE_MAP.put(YHS, new String[] {YHS});
		TYPE_MAP.put(FJSF, new String[] {FJSF});
		// FCS is both the name of this three-code group and one of its members. CZTDSYS and
		// FCSCZTDSYS also key single-member groups below, so each of those two codes belongs to
		// two groups.
		TYPE_MAP.put(FCS, new String[] {FCS, CZTDSYS, FCSCZTDSYS});
		TYPE_MAP.put(FCSCZTDSYS, new String[] {FCSCZTDSYS});
		TYPE_MAP.put(CZTDSYS, new String[] {CZTDSYS});
		// The excise group lists only the filed codes XFS and XFSJYPF. DRAFT_XFS and DRAFT_XFSJYPF
		// are not members of any group.
		TYPE_MAP.put(XFS, new String[] {XFS, XFSJYPF});
		TYPE_MAP.put(TCEPT, new String[] {TCEPT});
		TYPE_MAP.put(TCRT, new String[] {TCRT});
		TYPE_MAP.put(YYS, new String[] {YYS});
		TYPE_MAP.put(TCVVT, new String[] {TCVVT});
		//财务报表
		TYPE_MAP.put(CWBB, new String[] {XJLLB, ZCFZB, LRB, SYZQYBDB, HBXJLLB, HBZCFZB, HBLRB, HBSYZQYBDB});
		// The category key CWBS is a private constant, so outside code can reach this group only
		// by its literal string. It holds the four FR accounting-standard codes.
		TYPE_MAP.put(CWBS, new String[] {FR0001, FR0002, FR0003, FR0004});
		//千户集团
		TYPE_MAP.put(QHJTBS, new String[] {QHJTBS, QHJTBS_GBCW, QHJTBS_HBCW, QHJTBS_MCXXB});
		//重点税源业务
		TYPE_MAP.put(ZDSYBS, new String[] {ZDSYBS_QYXXB});
		// The property-and-behaviour tax code names a group containing only itself, the same
		// pattern as the single-tax groups above.
		TYPE_MAP.put(CCXWS, new String[] {CCXWS});
		// Unlike QHJTBS, the TCWAT group does not include its own key code, so the group's members
		// are only the A and B returns.
		TYPE_MAP.put(TCWAT, new String[] {TCWAT_DECLARE_A, TCWAT_DECLARE_B});
	}
}
