/*
 * Gives the test classes a shared base. Each test starts from an emptied store, and small helpers
 * save or load records by entity name and invoke a named service method under "hr" and "hbss".
 */
package kd.hr.hbss.mservice;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Calls services the way the host does, on an emptied store. */
abstract class ServiceTestBase {

    @BeforeEach
    void clearStore() {
        HRBaseServiceHelper.clearAll();
    }

    static <T> T call(String service, String method, Object... args) {
        // The result is cast to whatever type the caller expects, so a wrong type shows up as a
        // ClassCastException at the call site.
        return DispatchServiceHelper.invokeBizService("hr", "hbss", service, method, args);
    }

    static <T> T hbss(String method, Object... args) {
        return call("IHBSSService", method, args);
    }

    static DynamicObject save(String entity, Object... fieldsAndValues) {
        // Fields come as alternating names and values. The result of saveOne is returned so that
        // tests can compare it with later loads.
        DynamicObject object = new DynamicObject();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return new HRBaseServiceHelper(entity).saveOne(object);
    }

    static DynamicObject load(String entity, Object id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }
}
