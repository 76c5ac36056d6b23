/*
 * Checks the init-complete callback of IHBSSInitService against a plan, a task and a task item,
 * all saved with status "A" before each test. notify sends a batch id, the item id and a list of
 * record ids. state reads back the three statuses and the item's finish count, and the assertions
 * compare them as one list.
 */
package kd.hr.hbss.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.InitApiResult;

class InitServiceTest extends ServiceTestBase {

    private DynamicObject plan;

    private DynamicObject task;

    private DynamicObject item;

    @BeforeEach
    void setUp() {
        plan = save("hbss_initplan", "status", "A");
        task = save("hbss_inittask", "plan", plan, "status", "A");
        item = save("hbss_inittaskitem", "task", task, "status", "A", "finishnum", 0L);
    }

    /**
     * The batch id is passed as a string. The tests pass the task id, and a value that is not a
     * number makes the call fail.
     */
    private InitApiResult notify(String batchId, String... ids) {
        return call("IHBSSInitService", "notifyInitComplete", "hrpi_person", batchId, item.getLong("id"),
            List.of(ids));
    }

    private List<Object> state() {
        return List.of(plan.get("status"), task.get("status"), item.get("status"), item.getLong("finishnum"));
    }

    @Test
    void callbackMovesStatesAndCountsRecordedIds() {
        // The ids "1", "2", "2" count as two because the duplicate is recorded once. Plan, task
        // and item all move to "B", and two notify-data rows are stored.
        assertTrue(notify(task.getString("id"), "1", "2", "2").isSuccess());
        assertEquals(List.of("B", "B", "B", 2L), state());
        assertEquals(2, new HRBaseServiceHelper("hbss_initnotifydata").loadDynamicObjectArray(null).length);
    }

    @Test
    void repeatedCallbackRecordsOnlyNewIds() {
        notify(task.getString("id"), "1", "2");
        // The plan is set to "C" between the two callbacks, and the second call leaves it at "C".
        plan.set("status", "C");
        assertTrue(notify(task.getString("id"), "2", "3").isSuccess());
        // The finish count grows from 2 to 3 because only "3" is new.
        assertEquals(List.of("C", "B", "B", 3L), state());
    }

    @Test
    void batchIdThatIsNotANumberIsAnError() {
        // A batch id that is not a number gives an unsuccessful result whose message names that
        // id. No status or count changes.
        InitApiResult result = notify("batch-1", "1");
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("batch-1"));
        assertEquals(List.of("A", "A", "A", 0L), state());
    }
}
