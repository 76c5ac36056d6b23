/*
 * Decides which records of an HR entity a user may see, either by marking record ids allowed or
 * denied (matchDataRule) or by building a QFilter to restrict queries (getDataRule,
 * getDataRuleForBdProp). Each public method first reads the global permission scheme and returns
 * null when it is "1". It then loads a permission config map whose keys isauthconfig, filterscope,
 * adminorgfilterfield, empgrpfilterfield, bufilterfield and isadminorgfilterenabled decide which
 * of three restrictions apply: administrative organization, employee group and HR business
 * organization. Organization and group sets come from HRPermServiceHelper, business organizations
 * from the platform permission helpers, and the restrictions are combined with AND. No state is
 * kept between calls.
 */
package kd.hr.hbss.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hbss.mservice.api.IHBSSDataPermissionService;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据规则业务服务实现
 */
public class HBSSDataPermissionService implements IHBSSDataPermissionService {
    
    /**
     * QFilter转List
     * 
     * @param qfilter
     *            类型为in/not in的qfilter
     * @return qfilter值组成的列表
     */
    private List<Object> qfilterValue2List(QFilter qfilter) {
        // The value of an in/not in filter may be an array, a List or a single object, and each
        // form is flattened into one list; only arrays and List are unpacked, so any other value,
        // including other collection types, becomes a single element.
        Object value = qfilter.getValue();
        List<Object> resultList = Lists.newArrayListWithExpectedSize(16);
        // 数组
        if (value.getClass().isArray()) {
            Object[] valueArr = (Object[])value;
            for (Object val : valueArr) {
                resultList.add(val);
            }
        }
        // 集合
        else if (value instanceof List) {
            List<Object> valueList = (List<Object>)value;
            resultList.addAll(valueList);
        }
        // 单一对象
        else {
            resultList.add(value);
        }
        return resultList;
    }
    
    /**
     * 判断是否需要进行数据权限校验 1、业务实体没有标识为非权限控制实体 2、非超级管理员
     * 
     * @return true-需要，false-不需要
     */
    private boolean needCheckDataPerm(final long userId, final Map<String, Object> permConfig) {
        // 校验业务实体是否标识为权限控制实体
        boolean isAuthConfig = (boolean)permConfig.get("isauthconfig");
        // An entity not marked as permission-controlled needs no check for any user.
        if (!isAuthConfig) {
            return false;
        }
        
        // 校验是否超级管理员
        boolean isSuper = PermissionServiceHelper.isSuperUser(userId);
        // Super users bypass every data restriction, so the caller treats the data as fully
        // visible.
        if (isSuper) {
            return false;
        }
        return true;
    }
    
    @Override
    public Map<Object, Boolean> matchDataRule(final long userId, final String appId, final String entityNumber,
        final String permItemId, final QFilter[] qFilters, final Map<String, Object> customParam) {
        // Keyed by the raw id objects taken from the filter; every id starts as TRUE and each
        // configured check can only turn entries to FALSE, never back.
        Map<Object, Boolean> result = Maps.newHashMapWithExpectedSize(16);
        String scheme = HRPermServiceHelper.queryPermScheme();
        // 1-按无限制管控
        if (HRStringUtils.equals(scheme, "1")) {
            // Null, unlike the all-TRUE map returned further down, gives the caller no per-id
            // verdict when the scheme is unrestricted or no filter was passed.
            return null;
        }
        if (ArrayUtils.isEmpty(qFilters)) {
            return null;
        }
        // Only the first filter's values are used as the candidate ids, e.g. id in [101, 102]
        // gives {101=TRUE, 102=TRUE}.
        List<Object> idList = qfilterValue2List(qFilters[0]);
        for (Object id : idList) {
            result.put(id, Boolean.TRUE);
        }
        
        // The query-entity config is tried first; if it is not marked as controlled, the config of
        // the ordinary entity with the same number is used.
        Map<String, Object> permConfig = HRPermServiceHelper.queryPermConfigByQueryEntity(entityNumber);
        // 非查询实体，查询普通实体
        if (!(boolean)permConfig.get("isauthconfig")) {
            permConfig = HRPermServiceHelper.queryPermConfig(entityNumber);
        }
        // 数据范围，2-按全部数据
        String filterScope = (String)permConfig.get("filterscope");
        // 全部数据
        if (HRStringUtils.equals(filterScope, "2")) {
            // The all-data scope returns null before the user is checked at all.
            return null;
        }
        // 判断是否需要进行数据权限过滤
        boolean needCheckDataPerm = needCheckDataPerm(userId, permConfig);
        // 不需要
        if (!needCheckDataPerm) {
            // Entity not controlled or super user: every id stays TRUE.
            return result;
        }
        
        // 行政组织过滤字段
        String adminOrgFieldName = (String)permConfig.get("adminorgfilterfield");
        // 人员组过滤字段
        String empgrpFieldName = (String)permConfig.get("empgrpfilterfield");
        // 人力业务组织过滤字段
        String buFieldName = (String)permConfig.get("bufilterfield");
        
        boolean isCheckAdminOrg = HRStringUtils.isNotEmpty(adminOrgFieldName);
        boolean isCheckEmpgrp = HRStringUtils.isNotEmpty(empgrpFieldName);
        boolean isCheckBu = HRStringUtils.isNotEmpty(buFieldName);
        // 未配置任何过滤字段
        if (!isCheckAdminOrg && !isCheckEmpgrp && !isCheckBu) {
            // Controlled entity but no filter field configured: nothing can be checked, so every
            // id stays TRUE.
            return result;
        }
        
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // Selects id plus each configured field once; the contains checks keep a field out of the
        // select list twice when two settings name the same field.
        List<String> selectPropertyList = Lists.newArrayListWithExpectedSize(3);
        selectPropertyList.add("id");
        
        if (isCheckAdminOrg && !selectPropertyList.contains(adminOrgFieldName)) {
            selectPropertyList.add(adminOrgFieldName);
        }
        if (isCheckEmpgrp && !selectPropertyList.contains(empgrpFieldName)) {
            selectPropertyList.add(empgrpFieldName);
        }
        if (isCheckBu && !selectPropertyList.contains(buFieldName)) {
            selectPropertyList.add(buFieldName);
        }
        String selectPropertyStr = StringUtils.join(selectPropertyList, ",");
        // Records are re-read by id; an id the query does not return gets no entry in the maps
        // built below and is therefore set to FALSE by every active check.
        DynamicObject[] items = helper.queryOriginalArray(selectPropertyStr, new QFilter("id", "in", idList).toArray());
        // 按行政组织过滤
        if (isCheckAdminOrg) {
            // key 数据Id，value 行政组织ID
            Map<String, Long> selectedMap = Maps.newHashMapWithExpectedSize(items.length);
            for (DynamicObject dyno : items) {
                // Keys are the string form of the id so that the lookup, which calls toString on
                // the result key, matches whatever id type the filter held, e.g. Long 101 and
                // "101" both map to "101".
                selectedMap.put(dyno.getString("id"), dyno.getLong(adminOrgFieldName));
            }
            // 行政组织过滤范围是否包括下级，true-包括，false-不包括
            boolean isAdminOrgEnabled = (boolean)permConfig.get("isadminorgfilterenabled");
            // The flag decides whether subordinate organizations of each granted one are included;
            // the last argument is false here.
            Set<Long> authedOrgSet =
                HRPermServiceHelper.queryUserOrgSet(userId, appId, entityNumber, permItemId, isAdminOrgEnabled, false);
            for (Map.Entry<Object, Boolean> entry : result.entrySet()) {
                Long adminOrgId = selectedMap.get(entry.getKey().toString());
                // A null lookup means the record was not found in the query result.
                if (adminOrgId == null || !authedOrgSet.contains(adminOrgId)) {
                    entry.setValue(Boolean.FALSE);
                }
            }
        }
        
        // 按人员组过滤
        if (isCheckEmpgrp) {
            // key 数据Id，value 人员组ID
            Map<String, Long> selectedMap = Maps.newHashMapWithExpectedSize(items.length);
            for (DynamicObject dyno : items) {
                selectedMap.put(dyno.getString("id"), dyno.getLong(empgrpFieldName));
            }
            // Same pattern as the organization check, against the user's employee groups for this
            // app, entity and permission item.
            Set<Long> authedEmpGroupSet = HRPermServiceHelper.queryUserEmpGroupSet(userId, appId, entityNumber,
                permItemId, false);
            for (Map.Entry<Object, Boolean> entry : result.entrySet()) {
                Long empgrpId = selectedMap.get(entry.getKey().toString());
                if (empgrpId == null || !authedEmpGroupSet.contains(empgrpId)) {
                    entry.setValue(Boolean.FALSE);
                }
            }
        }
        
        // 按人力业务组织过滤
        if (isCheckBu) {
            // key 数据Id，value 人力业务组织ID
            Map<String, Long> selectedMap = Maps.newHashMapWithExpectedSize(items.length);
            for (DynamicObject dyno : items) {
                selectedMap.put(dyno.getString("id"), dyno.getLong(buFieldName));
            }
            // If the platform reports permission on all organizations, the business-organization
            // check is skipped and the entries keep their current values.
            HasPermOrgResult buResult = PermissionServiceHelper.getAllPermOrgs(userId, "11",
                appId,entityNumber, permItemId);
            if (!buResult.hasAllOrgPerm()) {
                List<Long> authedBuList = buResult.getHasPermOrgs();
                for (Map.Entry<Object, Boolean> entry : result.entrySet()) {
                    Long buId = selectedMap.get(entry.getKey().toString());
                    // authedBuList is a List, so each contains call scans it.
                    if (buId == null || !authedBuList.contains(buId)) {
                        entry.setValue(Boolean.FALSE);
                    }
                }
            }
        }
        // An id ends TRUE only if it passed every configured check, e.g. allowed organization but
        // denied employee group gives FALSE.
        return result;
    }
    
    /**
     * 拼接多个QFilter
     * 
     * @param filter1
     * @param filter2
     * @return 拼接后的QFilter
     */
    private QFilter qfilterAnd(QFilter filter1, QFilter filter2) {
        // A null first filter lets the first restriction start the chain; filter2 is returned
        // unchanged.
        if (filter1 == null) {
            return filter2;
        }
        return filter1.and(filter2);
    }
    
    @Override
    public QFilter getDataRule(final long userId, final String appId, final String entityNumber,
        final String permItemId, final Map<String, Object> customParam) {
        // Returns null for "no restriction" on every early exit and when no filter field is
        // configured.
        String scheme = HRPermServiceHelper.queryPermScheme();
        // 1-按无限制管控
        if (HRStringUtils.equals(scheme, "1")) {
            return null;
        }
        
        // A true isLookUp entry skips all data filtering; customParam must not be null here, since
        // get is called on it directly.
        if(customParam.get("isLookUp") != null && (boolean)customParam.get("isLookUp")){
            return null;
        }
        
        Map<String, Object> permConfig = HRPermServiceHelper.queryPermConfigByQueryEntity(entityNumber);
        // 非查询实体，查询普通实体
        if (!(boolean)permConfig.get("isauthconfig")) {
            permConfig = HRPermServiceHelper.queryPermConfig(entityNumber);
        }
        
        // 判断是否需要进行数据权限过滤，true-需要，false-不需要
        boolean needCheckDataPerm = needCheckDataPerm(userId, permConfig);
        // Here the user check runs before the filterscope check, the reverse of matchDataRule, but
        // both paths give null.
        if (!needCheckDataPerm) {
            return null;
        }
        
        // 数据范围，2-按全部数据
        String filterScope = (String)permConfig.get("filterscope");
        // 全部数据
        if (HRStringUtils.equals(filterScope, "2")) {
            return null;
        }
        
        // Stays null unless at least one filter field is configured.
        QFilter resultQFilter = null;
        
        // 行政组织范围是否包括下级，true-包括，false-不包括
        boolean isAdminOrgEnabled = (boolean)permConfig.get("isadminorgfilterenabled");
        // 行政组织过滤字段名称
        String adminOrgFilterField = (String)permConfig.get("adminorgfilterfield");
        if (!HRStringUtils.isEmpty(adminOrgFilterField)) {
            // Includes subordinate organizations when isadminorgfilterenabled is true; the last
            // argument false matches matchDataRule.
            Set<Long> userOrgSet =
                HRPermServiceHelper.queryUserOrgSet(userId, appId, entityNumber, permItemId, isAdminOrgEnabled, false);
            // 按行政组织过滤
            QFilter adminOrgQfilter = new QFilter(adminOrgFilterField, "in", userOrgSet);
            // 拼接过滤对象
            resultQFilter = qfilterAnd(resultQFilter, adminOrgQfilter);
        }
        
        // 人员组过滤字段名称
        String empgrpFilterField = (String)permConfig.get("empgrpfilterfield");
        if (!HRStringUtils.isEmpty(empgrpFilterField)) {
            // Group membership is resolved for the same app, entity and permission item, with the
            // last argument false.
            Set<Long> userEmpgrpSet = HRPermServiceHelper.queryUserEmpGroupSet(userId, appId, entityNumber, permItemId, false);
            // 按人员组过滤
            QFilter empgrpQfilter = new QFilter(empgrpFilterField, "in", userEmpgrpSet);
            // 拼接过滤对象
            resultQFilter = qfilterAnd(resultQFilter, empgrpQfilter);
        }
        
        // 人力业务组织字段
        String buField = (String)permConfig.get("bufilterfield");
        if (!HRStringUtils.isEmpty(buField)) {
            // The business-organization list is looked up by app and entity only; userId and
            // permItemId are not passed to it.
            List<Long> permHROrgs = HRPermissionServiceHelper.getPermHROrgs(appId, entityNumber);
            QFilter buFilter = new QFilter(buField, "in", permHROrgs);
            resultQFilter = qfilterAnd(resultQFilter, buFilter);
        }
        
        // With organization and group fields configured the result is (orgField in orgs) AND
        // (groupField in groups); each configured field adds one more AND term.
        return resultQFilter;
    }
    
    /**
     * 获取实体中基础资料属性对应的基础资料实体标识
     * 
     * @param entityNumber 实体标识
     * @param propKey 属性标识
     * @return 基础资料实体标识，非基础资料属性返回null
     */
    private String getBaseEntityId(final String entityNumber, final String propKey) {
        // Looks the property up by key among the entity's fields and returns the referenced entity
        // for single or multi basedata properties; a missing key or any other property type gives
        // null.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 根据Key获得属性
        Map<String, IDataEntityProperty> entityMap = entityType.getFields();
        IDataEntityProperty property = entityMap.get(propKey);
        if (property instanceof BasedataProp) {
            BasedataProp bdProp = (BasedataProp)property;
            return bdProp.getBaseEntityId();
        }
        if (property instanceof MulBasedataProp) {
            MulBasedataProp mulBdProp = (MulBasedataProp)property;
            return mulBdProp.getBaseEntityId();
        }
        return null;
    }
    
    @Override
    public QFilter getDataRuleForBdProp(final long userId, final String appId, final String parentEntityNumber,
        final String propFullKey, final String permItemId, final Map<String, Object> customParam) {
        String scheme = HRPermServiceHelper.queryPermScheme();
        // 1-按无限制管控
        if (HRStringUtils.equals(scheme, "1")) {
            return null;
        }
        // Super users get no filter before any metadata or config is read.
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return null;
        }
        
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(parentEntityNumber);
        boolean isMultiEntity = mainType instanceof QueryEntityType;
        String propEntityNumber = null;
        String propKey = null;
        // Splitting on dots decides whose field is meant: one or two segments (e.g. "org" or
        // "org.id") name a field of the parent entity itself; three segments name, for a query
        // entity, the entity and then its field, and for an ordinary entity a basedata field of
        // the parent and then a field of its referenced entity; four or more segments give null.
        String[] propKeyArr = propFullKey.split("\\.");
        // 非多实体
        if (propKeyArr.length <= 2) {
            propEntityNumber = parentEntityNumber;
            propKey = propKeyArr[0];
        }
        // 多实体 FullKey可能为entry.field，基础资料
        else if (propKeyArr.length == 3) {
            if (isMultiEntity) {
                propEntityNumber = propKeyArr[0];
                propKey = propKeyArr[1];
            } else {
                propEntityNumber = getBaseEntityId(parentEntityNumber, propKeyArr[0]);
                propKey = propKeyArr[1];
            }
        } else {
            return null;
        }
        
        // Null when the first segment of a three-part key is not a basedata property of the
        // parent.
        if (propEntityNumber == null) {
            return null;
        }
        // The filter is built for the entity that the property references, so that entity's
        // permission config decides the restriction.
        String targetEntityNumber = getBaseEntityId(propEntityNumber, propKey);
        // Only the ordinary entity config is read here, with no query-entity lookup first.
        Map<String, Object> targetPermConfig = HRPermServiceHelper.queryPermConfig(targetEntityNumber);
        
        // As in getDataRule, an uncontrolled entity or the all-data scope (2) gives no filter.
        boolean isAuthConfig = (boolean)targetPermConfig.get("isauthconfig");
        if (!isAuthConfig) {
            return null;
        }
        // Mirrors getDataRule: an uncontrolled target or the all-data scope gives no filter.
        if (HRStringUtils.equals((String)targetPermConfig.get("filterscope"), "2")) {
            return null;
        }
        QFilter resultQFilter = null;
        
        // 行政组织范围是否包括下级，true-包括，false-不包括
        boolean isAdminOrgEnabled = (boolean)targetPermConfig.get("isadminorgfilterenabled");
        // 行政组织过滤字段名称
        String adminOrgFilterField = (String)targetPermConfig.get("adminorgfilterfield");
        if (!HRStringUtils.isEmpty(adminOrgFilterField)) {
            // Organization permission is resolved against the parent entity, not the target, with
            // the last argument true, unlike getDataRule.
            Set<Long> userOrgSet = HRPermServiceHelper.queryUserOrgSet(userId, appId, parentEntityNumber, permItemId,
                isAdminOrgEnabled, true);
            // 按行政组织过滤
            QFilter adminOrgQfilter = new QFilter(adminOrgFilterField, "in", userOrgSet);
            // 拼接过滤对象
            resultQFilter = qfilterAnd(resultQFilter, adminOrgQfilter);
        }
        
        // 人员组过滤字段名称
        String empgrpFilterField = (String)targetPermConfig.get("empgrpfilterfield");
        if (!HRStringUtils.isEmpty(empgrpFilterField)) {
            // Employee groups are also resolved against the parent entity with the last argument
            // true.
            Set<Long> userEmpgrpSet = HRPermServiceHelper.queryUserEmpGroupSet(userId, appId, parentEntityNumber, permItemId, true);
         // 按人员组过滤
            QFilter empgrpQfilter = new QFilter(empgrpFilterField, "in", userEmpgrpSet);
            // 拼接过滤对象
            resultQFilter = qfilterAnd(resultQFilter, empgrpQfilter);
        }
        
        // 人力业务组织字段
        String buField = (String)targetPermConfig.get("bufilterfield");
        if (!HRStringUtils.isEmpty(buField)) {
            // Business organizations are likewise looked up for the parent entity.
            List<Long> permHROrgs = HRPermissionServiceHelper.getPermHROrgs(appId, parentEntityNumber);
            QFilter buFilter = new QFilter(buField, "in", permHROrgs);
            resultQFilter = qfilterAnd(resultQFilter, buFilter);
        }
        
        // The field names come from the target entity's config, so the filter applies to records
        // of the referenced entity.
        return resultQFilter;
    }
}
