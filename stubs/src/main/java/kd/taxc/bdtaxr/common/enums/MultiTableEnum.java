// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.enums.MultiTableEnum (written from this project's calls).
package kd.taxc.bdtaxr.common.enums;

/** Declaration main tables (draft headers) that a provision voucher can point back to. */
public enum MultiTableEnum {
    TSD("tpo_declare_main_tsd");

    private final String declareMainTable;

    MultiTableEnum(String declareMainTable) {
        this.declareMainTable = declareMainTable;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }
}
