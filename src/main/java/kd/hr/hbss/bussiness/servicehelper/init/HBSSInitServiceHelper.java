/*
 * Records which data ids a task item has reported for an entity, skips ids already stored for the
 * same entity and item, and counts only the rows it adds.
 */
package kd.hr.hbss.bussiness.servicehelper.init;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始化回调数据
 */
public class HBSSInitServiceHelper {

    private static final HRBaseServiceHelper NOTIFY_HELPER = new HRBaseServiceHelper("hbss_initnotifydata");

    /**
     * 记录任务项尚未记录的数据Id，返回新记录的数量
     */
    public static int recordNotifyData(String entityName, String batchId, long itemId, List<String> idList) {
        int count = 0;
        for (String dataId : idList) {
            QFilter filter = new QFilter("entity", "=", entityName).and(new QFilter("item", "=", itemId))
                .and(new QFilter("dataid", "=", dataId));
            // Runs one query per id. Repeats inside idList are caught too, because each save
            // happens before the next check; e.g. [a, a, b] with nothing stored returns 2.
            if (NOTIFY_HELPER.loadDynamicObjectArray(filter.toArray()).length == 0) {
                DynamicObject data = NOTIFY_HELPER.generateEmptyDynamicObject();
                data.set("entity", entityName);
                // batchId must parse as a long, otherwise Long.valueOf throws.
                data.set("task", Long.valueOf(batchId));
                data.set("item", itemId);
                data.set("dataid", dataId);
                NOTIFY_HELPER.saveOne(data);
                count++;
            }
        }
        return count;
    }
}
