/*
 * Creates and saves platform records for the tests. obj builds an entity from alternating field
 * names and values and saves it at once, and org builds an enabled organisation. date and monthEnd
 * build midnight dates from calendar numbers.
 */
package kd.taxc.tctb.business.test;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeding through the platform API, shared by the tests of this module. */
final class Seed {
    private Seed() {
    }

    static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * kv alternates name and value. An odd length fails on kv[i + 1], and a name that is not a
     * String fails the cast. The object is saved before it is returned, so later changes need
     * another save.
     */
    static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return save(o);
    }

    static DynamicObject org(String number, String name) {
        return obj("bos_org", "number", number, "name", name, "enable", "1");
    }

    static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the time fields, so dates of the same day compare equal. The month is
        // 1-based here and shifted for Calendar.
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    static Date monthEnd(int year, int month) {
        Calendar c = Calendar.getInstance();
        // This is the first of the next month minus one day: for 2023 and 2, March 1 gives
        // February 28.
        c.setTime(date(year, month, 1));
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }
}
