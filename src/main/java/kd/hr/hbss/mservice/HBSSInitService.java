/*
 * Handles the completion callback of a data-initialization batch: it moves the task item, task and
 * plan from status "A" to "B" by compare-and-set, records the notified ids, then adds the recorded
 * count to the item's finished number, turning any exception into a logged error result.
 */
package kd.hr.hbss.mservice;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.InitApiResult;
import kd.hr.hbss.bussiness.servicehelper.init.HBSSInitServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.init.InitDataListServiceHelper;
import kd.hr.hbss.mservice.api.IHBSSInitService;

/**
 * @description:new 版初始化回调逻辑实现类
 */
public class HBSSInitService implements IHBSSInitService {

    private static final Log LOG = LogFactory.getLog(HBSSInitService.class);

    public InitApiResult notifyInitComplete(String entityName, String batchId, long itemId, List<String> idList)  {
        try {
            // 修改导入状态，使用 CAS 方式更新
            InitDataListServiceHelper.casInitTaskItemStatus(Long.valueOf(batchId), itemId, "A", "B");
            InitDataListServiceHelper.casInitTaskStatus(Long.valueOf(batchId), "A", "B");
            InitDataListServiceHelper.casInitPlanStatusByTask(Long.valueOf(batchId), "A", "B");
            // 记录导入回调数据
            int recordSuccData = HBSSInitServiceHelper.recordNotifyData(entityName, batchId, itemId, idList);
            // 设置完成数量
            InitDataListServiceHelper.addInitTaskFinishNum(Long.valueOf(batchId), itemId, recordSuccData);
        } catch (Exception e) {
            LOG.error(e);
            return InitApiResult.error("Failed to complete initialization: " + e.getMessage());
        }

        return InitApiResult.success();
    }

}
