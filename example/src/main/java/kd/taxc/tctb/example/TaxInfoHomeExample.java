/*
 * Drives the tax-info home page end to end in a single process. seed writes a taxation system with
 * id 1, and writes the org through both entity saves and direct basedata SQL. It also adds a tax
 * org sharing the org's id with one entry row, and three permission rows for the current user.
 * main then opens the home form, finds the embedded bill view through the page cache, fills three
 * fields and clicks save on the home page. It prints messages, tabs, toolbar state and the stored
 * records; nothing is returned or asserted.
 */
package kd.taxc.tctb.example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.Store;

/**
 * 纳税主体信息主页的起步示例：准备一个组织及其税务组织和用户权限，打开主页，填写内嵌的纳税主体信息并保存，
 * 打印页面所示与库中所存。
 */
public final class TaxInfoHomeExample {
    /**
     * Used as the bos_org id, the bastax_taxorg id, the request org and the filter for the printed
     * records, so loadSingle(ORG, ...) at the end finds the seeded tax org.
     */
    private static final long ORG = 1_000_000_000_001L;
    /**
     * Set as the current user and as the user on each seeded permission row.
     */
    private static final long USER = 1_000_000_000_900L;

    private TaxInfoHomeExample() {
    }

    public static void main(String[] args) {
        // Seeding comes first so that the records the home page reads already exist when it opens.
        seed();
        BaseView home = FormHost.open("tctb_tax_info_home");
        // When the page refuses to open, the refusal is printed and nothing is filled or saved.
        if (!home.isOpened()) {
            System.out.println("主页未打开：" + home.getOpenRefusal());
            return;
        }
        // The embedded bill is reached through the view id that the home page keeps under pageid
        // in its page cache.
        BaseView bill = (BaseView) home.getView(home.getPageCache().get("pageid"));
        System.out.println("== 打开主页：组织 " + home.getPageCache().get("CURRENT_ORG") + "，内嵌 " + bill.getFormId()
                + "（" + bill.getFormShowParameter().getStatus() + "）");
        printToolbar(home);

        // 填写纳税主体信息：税收制度、法定代表人、注册地址，然后点“保存”
        bill.f7Select("taxationsys", 1L);
        bill.getModel().setValue("legalpeople", "张三");
        bill.getModel().setValue("registeraddress", "广东省深圳市南山区");
        // Save is clicked on the home page's toolbar, not on the embedded bill.
        home.itemClick("save");

        // The cache is read again after saving, so the printout uses whatever view pageid names at
        // that point.
        BaseView saved = (BaseView) home.getView(home.getPageCache().get("pageid"));
        System.out.println("== 保存后页面所示");
        home.getMessages().forEach(m -> System.out.println("  消息 " + m));
        // The tab whose id equals the active item id is marked as current.
        Listbox tabs = home.getControl("listboxap");
        for (ListboxItem item : tabs.getItems()) {
            System.out.println("  页签 " + item.getId() + " " + item.getName() + (item.getId().equals(tabs.getActiveItemId()) ? "（当前）" : ""));
        }
        printToolbar(home);
        System.out.println("  单据 id=" + saved.getModel().getValue("id") + " 编码=" + saved.getModel().getValue("number")
                + " 状态=" + saved.getModel().getValue("billstatus") + " 纳税人识别号=" + saved.getModel().getValue("unifiedsocialcode2")
                + " 法定代表人=" + saved.getModel().getValue("legalpeople"));

        System.out.println("== 库中所存 tctb_tax_main");
        // Only records whose orgid is ORG are loaded, and the entry count shows how many category
        // rows the save left.
        for (DynamicObject m : BusinessDataServiceHelper.load("tctb_tax_main",
                "id,number,billstatus,isinitial,orgid,taxationsys,legalpeople,registeraddress,categoryentryentity",
                new QFilter[]{new QFilter("orgid", "=", ORG)})) {
            System.out.println("  id=" + m.getPkValue() + " 编码=" + m.getString("number") + " 状态=" + m.getString("billstatus")
                    + " 组织=" + m.getString("orgid.name") + " 税收制度=" + m.getString("taxationsys.name")
                    + " 法定代表人=" + m.getString("legalpeople") + " 注册地址=" + m.getString("registeraddress")
                    + " 税种卡片=" + m.getDynamicObjectCollection("categoryentryentity").size());
        }
        DynamicObject taxorg = BusinessDataServiceHelper.loadSingle(ORG, "bastax_taxorg");
        // Shows the tax org's taxpayerdetail field as stored after the save.
        System.out.println("  税务组织 " + taxorg.getString("name") + " 已维护纳税主体=" + taxorg.getString("taxpayerdetail"));
    }

    private static void printToolbar(BaseView home) {
        StringBuilder sb = new StringBuilder("  工具栏");
        for (String key : new String[]{"tblnew", "save", "submit", "unsubmit", "audit", "unaudit", "delete"}) {
            Boolean visible = home.isVisible(key);
            Boolean enabled = home.isEnabled(key);
            // Hidden wins over disabled: a key both invisible and disabled shows only (隐藏). A null
            // from either getter counts as neither, since Boolean.FALSE.equals(null) is false.
            sb.append(' ').append(key).append(Boolean.FALSE.equals(visible) ? "(隐藏)" : Boolean.FALSE.equals(enabled) ? "(不可用)" : "");
        }
        System.out.println(sb);
    }

    /** One org with its tax org for China, the current user and the user's tax-main permissions. */
    private static void seed() {
        Store.reset();
        RequestContext ctx = RequestContext.get();
        ctx.setCurrUserId(USER);
        // setUserId parses the text into the same current user id, so this repeats the value set
        // just above.
        ctx.setUserId(String.valueOf(USER));
        ctx.setUserName("示例用户");
        ctx.setOrgId(ORG);

        // The id is fixed at 1 so that f7Select and the tax org entry can refer to it.
        DynamicObject chn = BusinessDataServiceHelper.newDynamicObject("bd_taxationsys");
        chn.set("id", 1L);
        chn.set("number", "001");
        chn.set("name", "中国");
        chn.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{chn});

        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", ORG);
        org.set("number", "SZ001");
        org.set("name", "深圳示例科技有限公司");
        org.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{org});
        // Besides the entity save, the org is written straight into t_org_org, its zh_CN name row
        // and t_org_structure on the basedata route, with view 40 and parent 0 as given.
        DB.execute(DBRoute.basedata, "insert into t_org_org (fid, fnumber, fenable) values (?, ?, '1')", new Object[]{ORG, "SZ001"});
        DB.execute(DBRoute.basedata, "insert into t_org_org_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)",
                new Object[]{ORG, ORG, "深圳示例科技有限公司"});
        DB.execute(DBRoute.basedata, "insert into t_org_structure (fid, fviewid, forgid, fparentid, flongnumber) values (?, 40, ?, 0, ?)",
                new Object[]{ORG, ORG, "SZ001"});

        // The tax org reuses ORG as its id, starts as not a taxpayer, and has one entry row for
        // the seeded taxation system with status '1'.
        DynamicObject taxorg = BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
        taxorg.set("id", ORG);
        taxorg.set("org", org);
        taxorg.set("name", "深圳示例科技有限公司");
        taxorg.set("taxpayer", "深圳示例科技有限公司");
        taxorg.set("unifiedsocialcode", "91440300MA5EXAMPLE");
        taxorg.set("istaxpayer", false);
        DynamicObject row = taxorg.getDynamicObjectCollection("entryentity").addNew();
        row.set("entry_taxationsys", chn);
        row.set("entry_status", "1");
        row.set("entry_istaxpayer", false);
        row.set("entry_unifiedsocialcode", "91440300MA5EXAMPLE");
        SaveServiceHelper.save(new DynamicObject[]{taxorg});

        // Writes one perm_userpermdetail row per permission item id for tctb_tax_main, each with
        // org 0 and an empty bizappid.
        for (String item : new String[]{"47150e89000000ac", "47156aff000000ac", "4715a0df000000ac"}) {
            DynamicObject p = BusinessDataServiceHelper.newDynamicObject("perm_userpermdetail");
            p.set("userid", USER);
            p.set("orgid", 0L);
            p.set("bizappid", "");
            p.set("entitytypeid", "tctb_tax_main");
            p.set("permitemid", item);
            SaveServiceHelper.save(new DynamicObject[]{p});
        }
    }
}
