/*
 * Declares the data-rule operations of the permission scheme: matching data against rules,
 * building a filter for an entity, and building one for a base-data property of a parent entity,
 * each per user, app and permission item.
 */
package kd.hr.hbss.mservice.api;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Data rules of the permission scheme.
 */
public interface IHBSSDataPermissionService {

    Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNumber, String permItemId, QFilter[] qFilters, Map<String, Object> customParam);

    QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam);

    QFilter getDataRuleForBdProp(long userId, String appId, String parentEntityNumber, String propFullKey, String permItemId, Map<String, Object> customParam);
}
