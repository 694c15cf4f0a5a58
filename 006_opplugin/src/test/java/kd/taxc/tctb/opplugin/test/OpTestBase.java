/*
 * Shared base for the operation tests, running against the stub platform store. Each test starts
 * with an emptied store and a fixed current user. Helpers build records, save them, run named
 * operations and reload results. The reset runs first, so data seeded by a subclass is not visible
 * to other tests.
 */
package kd.taxc.tctb.opplugin.test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** Seeding and running operations the way the platform runs them for the tests of this module. */
abstract class OpTestBase {

    @BeforeEach
    void resetStore() {
        Store.reset();
        // Operations read the current user from the request context, so one fixed id is set before
        // every test.
        RequestContext.get().setCurrUserId(1_000_000_000_001L);
    }

    static DynamicObject newObj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * keyValues alternates field name and value, so record("bos_org", "number", "HQ01", "name",
     * "总部") sets two fields and saves. An odd count fails with ArrayIndexOutOfBoundsException, and
     * a non-String key fails with ClassCastException.
     */
    static DynamicObject record(String entity, Object... keyValues) {
        DynamicObject obj = newObj(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            // Each key is set on the object before the single save, so the stored record holds all
            // pairs at once.
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return save(obj);
    }

    /**
     * Every org built here is stored with enable "1".
     */
    static DynamicObject org(String number, String name) {
        return record("bos_org", "number", number, "name", name, "enable", "1");
    }

    /**
     * Runs the operation with default options on all objs in one call, so a test can check how a
     * batch of bills is judged together.
     */
    static OperationResult run(String opKey, String entity, DynamicObject... objs) {
        return OperationServiceHelper.executeOperate(opKey, entity, objs, OperateOption.create());
    }

    static OperationResult run(String opKey, String entity, OperateOption option, DynamicObject... objs) {
        return OperationServiceHelper.executeOperate(opKey, entity, objs, option);
    }

    static DynamicObject load(String entity, Object pk) {
        // loadSingle takes the primary key first and the entity name second, the reverse of this
        // helper's argument order.
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /**
     * Parses a yyyy-MM-dd text to a Date in the default time zone. A bad text is rethrown
     * unchecked with the text as the message, so test setup needs no try block.
     */
    static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
