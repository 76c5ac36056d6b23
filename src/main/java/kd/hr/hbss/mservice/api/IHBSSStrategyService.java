/*
 * Declares calls that switch management scope strategies on by business model id, switch them off
 * by org ids, and resync them after an org change.
 */
package kd.hr.hbss.mservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Management scope strategies.
 */
public interface IHBSSStrategyService {

    void enableStrategy(Long busModelId);

    void disableStrategy(List<Object> orgIdList);

    void synStrategyAfterOrgChangedPassCompany(List<Map<Long, DynamicObject>> objectList);
}
