/*
 * Moves initialization plans, tasks and task items between status values and adds to an item's
 * finished count. Each status change is a compare-and-set: a record changes only if its current
 * status equals the expected one, and the boolean result tells the caller whether any record
 * changed.
 */
package kd.hr.hbss.bussiness.servicehelper.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始化方案、任务与任务项的状态和完成数量
 */
public class InitDataListServiceHelper {

    private static final HRBaseServiceHelper PLAN_HELPER = new HRBaseServiceHelper("hbss_initplan");

    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("hbss_inittask");

    private static final HRBaseServiceHelper ITEM_HELPER = new HRBaseServiceHelper("hbss_inittaskitem");

    /**
     * 只在状态为 from 时改为 to，返回是否修改
     */
    private static boolean cas(HRBaseServiceHelper helper, QFilter filter, String from, String to) {
        // The expected status is added to the filter, so records in any other status are left
        // alone.
        DynamicObject[] objects = helper.loadDynamicObjectArray(filter.and(new QFilter("status", "=", from)).toArray());
        for (DynamicObject object : objects) {
            object.set("status", to);
            helper.saveOne(object);
        }
        // true when at least one record matched and was saved with the new status; a missing
        // record and a wrong status both give false.
        return objects.length > 0;
    }

    private static QFilter itemFilter(Long taskId, long itemId) {
        return new QFilter("id", "=", itemId).and(new QFilter("task", "=", taskId));
    }

    public static boolean casInitTaskItemStatus(Long taskId, long itemId, String from, String to) {
        return cas(ITEM_HELPER, itemFilter(taskId, itemId), from, to);
    }

    public static boolean casInitTaskStatus(Long taskId, String from, String to) {
        return cas(TASK_HELPER, new QFilter("id", "=", taskId), from, to);
    }

    public static boolean casInitPlanStatusByTask(Long taskId, String from, String to) {
        DynamicObject task = TASK_HELPER.loadSingle(taskId);
        // The plan is found through the task's plan field; a missing task returns false and no
        // plan is touched.
        return task != null && cas(PLAN_HELPER, new QFilter("id", "=", task.get("plan")), from, to);
    }

    public static void addInitTaskFinishNum(Long taskId, long itemId, int num) {
        for (DynamicObject item : ITEM_HELPER.loadDynamicObjectArray(itemFilter(taskId, itemId).toArray())) {
            // Adds num to the stored count, e.g. 40 plus 10 saves 50; a negative num lowers it.
            item.set("finishnum", item.getLong("finishnum") + num);
            ITEM_HELPER.saveOne(item);
        }
    }
}
