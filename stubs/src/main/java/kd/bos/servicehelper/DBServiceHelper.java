// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.DBServiceHelper (written from this project's calls).
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableOrEntity, int count) {
        return DB.genLongIds(tableOrEntity, count);
    }
}
