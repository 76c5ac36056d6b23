/*
 * Declares the callback through which an initialization run reports the data ids finished for a
 * task item.
 */
package kd.hr.hbss.mservice.api;

import java.util.List;

import kd.hr.hbp.common.model.InitApiResult;

/**
 * Initialization callbacks.
 */
public interface IHBSSInitService {

    InitApiResult notifyInitComplete(String entityName, String batchId, long itemId, List<String> idList);
}
