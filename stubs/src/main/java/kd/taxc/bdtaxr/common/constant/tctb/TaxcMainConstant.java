// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant (written from this project's calls).
package kd.taxc.bdtaxr.common.constant.tctb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

/**
 * Entity, field lists and filters of the tax-main record tctb_tax_main. The record's tax org is "taxorg" (a
 * bastax_taxorg, whose id is the org's id and whose "org" is the bos_org); "orgid" is the same org as bos_org.
 */
public class TaxcMainConstant {

    private static final String PROJECT = "taxc-bdtaxr-common";

    public static final String ENTITYNAME = "tctb_tax_main";
    public static final String ID = "id";

    /** The tax org, its taxation-system rows and the bill states: enough to tell whether a record is in use. */
    public static final String BASE_FILEDS = "id,number,billstatus,orgid,taxationsys,taxorg,taxorg.org,taxorg.entryentity,"
            + "taxorg.entryentity.entry_taxationsys,taxorg.entryentity.entry_status,taxorg.entryentity.entry_istaxpayer";

    /** Header, bank, shareholder, overseas-tax and qualification rows of the record. */
    public static final String TAXC_MAIN_BASE_INFO_FILED = BASE_FILEDS + ",name,taxpayer,unifiedsocialcode,istaxpayer,taxoffice,"
            + "orgattr,accountingstandards,registertype,registertime,codeandname,registeraddress,actualaddress,registerplace,"
            + "financialstatement,tras,qhclique,taxorg.entryentity.entry_taxpayer,taxorg.entryentity.entry_unifiedsocialcode,"
            + "entryentity,entryentity.bankacct,entryentity.acctname,entryentity.bankname,entryentity.opendate,"
            + "entryentity.taxacct,entryentity.tripleaggrement,entryentity1,entryentity1.name,entryentity1.fidtype,"
            + "entryentity1.idnumber,entryentity1.investrate,entryentity1.nationality,hwsentryentity,hwsentryentity.hwstaxtype,"
            + "hwsentryentity.hwstaxarea,hwsentryentity.hwsdeadline,hwsentryentity.hwsenable,apitudeentryentity";

    /** Base fields with the tax-category (card) rows. */
    public static final String TAXC_MAIN_CARD_FILED = BASE_FILEDS + ",registerplace,financialstatement,tras,qhclique,"
            + "categoryentryentity,categoryentryentity.taxtype,categoryentryentity.enable,categoryentryentity.taxpayertype,"
            + "categoryentryentity.deadline,categoryentryentity.taxenddate,categoryentryentity.fcsenable,"
            + "categoryentryentity.cztdsysenable,categoryentryentity.cswhjssenable,categoryentryentity.jyffjenable,"
            + "categoryentryentity.dfjyffjenable";

    /** Base fields with the overseas tax rows. */
    public static final String TAXC_MAIN_CARD_FILED_HWS = BASE_FILEDS + ",hwsentryentity,hwsentryentity.hwstaxtype,"
            + "hwsentryentity.hwstaxarea,hwsentryentity.hwsdeadline,hwsentryentity.hwsenable";

    public static final String TAXC_MAIN_CARD_FILED_YHS = TAXC_MAIN_CARD_FILED + ",yhsentity";
    public static final String TAXC_MAIN_CARD_FILED_XFS = TAXC_MAIN_CARD_FILED + ",xfsentity";
    public static final String TAXC_MAIN_CARD_FILED_HJBHS = TAXC_MAIN_CARD_FILED + ",hjbhsentity";
    public static final String TAXC_MAIN_CARD_FILED_QTSF = TAXC_MAIN_CARD_FILED + ",qtsfentity";

    /** What the must-input check of a tax payer reads. */
    public static final String TAXC_MAIN_TAXPAYER_MUST_INPUT = TAXC_MAIN_BASE_INFO_FILED;

    public static final String TAXTYPE_ZZS = "zzs";
    public static final String TAXTYPE_QYSDS = "qysds";
    public static final String TAXTYPE_SZYS = "szys";
    public static final String TAXTYPE_YHS = "yhs";
    public static final String TAXTYPE_XFS = "xfs";
    public static final String TAXTYPE_HJBHS = "hjbhs";
    public static final String TAXTYPE_QTSF = "qtsf";
    public static final String TAXTYPE_FJSF = "fjsf";
    public static final String TAXTYPE_FCSCZTDSYS = "fcscztdsys";
    public static final String TAXTYPE_TDZZS = "tdzzs";
    public static final String TAXTYPE_FCS = "fcs";
    public static final String TAXTYPE_CZTDSYS = "cztdsys";
    public static final String TAXTYPE_ADDCSWHJSS = "addcswhjss";
    public static final String TAXTYPE_ADDJYFFJ = "addjyffj";
    public static final String TAXTYPE_ADDDFJYFFJ = "adddfjyffj";

    /** Header fields a tax payer must fill: field -> caption. */
    public static final Map<String, String> isEntityRelateFields = new LinkedHashMap<>();
    /** The same field names, in order. */
    public static final List<String> allEntityRelateFields;
    /** Overseas tax rows (hwsentryentity) a tax payer must fill: field -> caption. */
    public static final Map<String, String> hwsEntityFields = new LinkedHashMap<>();
    /** Bank rows (entryentity): field -> caption. */
    public static final Map<String, String> bankInfoFields = new LinkedHashMap<>();
    /** Shareholder rows (entryentity1): field -> caption. */
    public static final Map<String, String> shareHolderFields = new LinkedHashMap<>();

    static {
        isEntityRelateFields.put("taxationsys", ResManager.loadKDString("税收制度", "TaxcMainConstant_0", PROJECT));
        isEntityRelateFields.put("accountingstandards", ResManager.loadKDString("适用会计准则或会计制度", "TaxcMainConstant_1", PROJECT));
        isEntityRelateFields.put("registertype", ResManager.loadKDString("登记注册类型", "TaxcMainConstant_2", PROJECT));
        isEntityRelateFields.put("registertime", ResManager.loadKDString("企业登记时间", "TaxcMainConstant_3", PROJECT));
        isEntityRelateFields.put("codeandname", ResManager.loadKDString("所属行业代码及名称", "TaxcMainConstant_4", PROJECT));
        isEntityRelateFields.put("registeraddress", ResManager.loadKDString("注册登记区域", "TaxcMainConstant_5", PROJECT));
        isEntityRelateFields.put("actualaddress", ResManager.loadKDString("企业实际经营区域", "TaxcMainConstant_6", PROJECT));
        isEntityRelateFields.put("taxoffice", ResManager.loadKDString("主管税务机关", "TaxcMainConstant_7", PROJECT));
        allEntityRelateFields = Collections.unmodifiableList(new ArrayList<>(isEntityRelateFields.keySet()));

        hwsEntityFields.put("hwstaxtype", ResManager.loadKDString("税种", "TaxcMainConstant_8", PROJECT));
        hwsEntityFields.put("hwsdeadline", ResManager.loadKDString("缴纳期限", "TaxcMainConstant_9", PROJECT));
        hwsEntityFields.put("hwsenable", ResManager.loadKDString("使用状态", "TaxcMainConstant_10", PROJECT));

        bankInfoFields.put("bankacct", ResManager.loadKDString("银行账号", "TaxcMainConstant_11", PROJECT));
        bankInfoFields.put("acctname", ResManager.loadKDString("账号名称", "TaxcMainConstant_12", PROJECT));
        bankInfoFields.put("bankname", ResManager.loadKDString("开户银行", "TaxcMainConstant_13", PROJECT));
        bankInfoFields.put("opendate", ResManager.loadKDString("开户时间", "TaxcMainConstant_14", PROJECT));
        bankInfoFields.put("tripleaggrement", ResManager.loadKDString("三方协议号", "TaxcMainConstant_15", PROJECT));

        shareHolderFields.put("name", ResManager.loadKDString("股东名称", "TaxcMainConstant_16", PROJECT));
        shareHolderFields.put("fidtype", ResManager.loadKDString("证件类型", "TaxcMainConstant_17", PROJECT));
        shareHolderFields.put("idnumber", ResManager.loadKDString("证件号码", "TaxcMainConstant_18", PROJECT));
        shareHolderFields.put("investrate", ResManager.loadKDString("投资比例(%)", "TaxcMainConstant_19", PROJECT));
        shareHolderFields.put("nationality", ResManager.loadKDString("国籍", "TaxcMainConstant_20", PROJECT));
    }

    public static QFilter taxOrgQFilter(Long orgId) {
        return new QFilter("taxorg.org.id", "=", orgId);
    }

    public static QFilter taxOrgQFilter(List<Long> orgIds) {
        return new QFilter("taxorg.org.id", "in", orgIds);
    }

    public static QFilter taxpayerQFilter(String taxpayer) {
        return new QFilter("taxpayer", "=", taxpayer);
    }

    public static QFilter orgNameQfillter(String orgName) {
        return new QFilter("taxorg.org.name", "=", orgName);
    }

    public static QFilter orgNumQFilter(String orgNum) {
        return new QFilter("taxorg.org.number", "=", orgNum);
    }

    public static QFilter orgNumQFilter(List<String> orgNums) {
        return new QFilter("taxorg.org.number", "in", orgNums);
    }

    public static QFilter orgattrQFilter(Long orgAttrId) {
        return new QFilter("orgattr.fbasedataid.id", "=", orgAttrId);
    }

    public static QFilter orgattrQFilter(List<Long> orgAttrIds) {
        return new QFilter("orgattr.fbasedataid.id", "in", orgAttrIds);
    }

    public static QFilter unifiedsocialcodeQFilter(String unifiedsocialcode) {
        return new QFilter("unifiedsocialcode", "=", unifiedsocialcode);
    }

    public static QFilter unifiedsocialcodeQFilter(List<String> unifiedsocialcodes) {
        return new QFilter("unifiedsocialcode", "in", unifiedsocialcodes);
    }

    public static QFilter taxOfficeQFilter(Long taxofficeId) {
        return new QFilter("taxoffice.id", "=", taxofficeId);
    }

    public static QFilter taxOfficeQFilter(List<Long> taxofficeIds) {
        return new QFilter("taxoffice.id", "in", taxofficeIds);
    }
}
