// Stand-in for the Kingdee Cosmic platform class kd.bos.db.tx.TX (written from this project's calls).
package kd.bos.db.tx;

public class TX {
    private TX() {
    }

    /** Joins the open transaction or starts one. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
