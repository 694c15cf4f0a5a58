// Stand-in for the Kingdee tax module class kd.taxc.enums.InvoiceTypeEnum (written from this project's calls).
package kd.taxc.enums;

import java.util.stream.Collectors;

import kd.bos.servicehelper.QueryServiceHelper;

/** Invoice types (bd_invoicetype numbers) a rule entity's filter may offer. */
public enum InvoiceTypeEnum {
    ;

    /** Comma-separated numbers of the invoice types in use (enable "1") in the store, ordered by number. */
    public static String getEnumByEntityId(String entityId) {
        return QueryServiceHelper.query("bd_invoicetype", "number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("enable", "=", "1")}, "number").stream()
                .map(row -> row.getString("number")).collect(Collectors.joining(","));
    }
}
