/*
 * Exposes management-scope strategy operations by handing the caller's org id list or changed-org
 * maps to StrategyServiceHelper, keeping no state of its own.
 */
package kd.hr.hbss.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbss.bussiness.servicehelper.StrategyServiceHelper;
import kd.hr.hbss.mservice.api.IHBSSStrategyService;

/**
 * 管理范围策略服务
 *
 */
public class HBSSStrategyService implements IHBSSStrategyService {
    @Override
    public void enableStrategy(Long busModelId) {

    }

    @Override
    public void disableStrategy(List<Object> orgIdList) {
        StrategyServiceHelper.disableStrategyByOrg(orgIdList);
    }

    @Override
    public void synStrategyAfterOrgChangedPassCompany(List<Map<Long, DynamicObject>> objectList) {
        // The list of maps keyed by Long ids is forwarded unchanged in one call.
        StrategyServiceHelper.synStrategyAfterOrgChangedPassCompany(objectList);
    }

}
