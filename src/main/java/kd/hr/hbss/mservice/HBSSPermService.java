/*
 * Checks one or many records against a user's administrative-organization and employee-group
 * permissions and builds the matching QFilters or id sets. The check methods read flags from
 * configMap and ids from idMap under the keys adminOrgId and empgrpId, and return the codes
 * NO_PERM and HAVE_PERM. Super users are always allowed; the filter methods give them null, while
 * the set methods give them every organization or group. Overloads with isF7 forward that flag to
 * HRPermServiceHelper, and the others pass false. Business organizations are not checked here.
 */
package kd.hr.hbss.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hbss.mservice.api.IHBSSPermService;

public class HBSSPermService implements IHBSSPermService {
    
    /**
     * Verdict codes returned by the check methods: 0 denied, 1 allowed.
     */
    private static final int NO_PERM = 0;
    
    private static final int HAVE_PERM = 1;
    
    @Override
    public int checkDataPerm(final Long userId, final String appId, final String entityNumber, final String permItemId,
        final Map<String, Boolean> configMap, final Map<String, Long> idMap) {
        // Super users are allowed before configMap or idMap is read.
        boolean isSuper = PermissionServiceHelper.isSuperUser(userId);
        
        if (isSuper) {
            return HAVE_PERM;
        }
        
        // Missing keys mean the check is off; the subordinate flag instead defaults to true.
        Boolean isCheckAdminOrg = isCheckAdminOrg(configMap);
        Boolean isCheckEmpgrp = isCheckEmpgrp(configMap);
        Boolean isAdminOrgFilterEnable = isAdminOrgFilterEnable(configMap);
        
        // Neither check configured means allowed.
        if (!isCheckAdminOrg && !isCheckEmpgrp) {
            return HAVE_PERM;
        }
        // 按行政组织过滤
        if (isCheckAdminOrg) {
            Set<Long> adminOrgSet = getAdminOrgSetByPermItem(userId, appId, entityNumber, permItemId, isAdminOrgFilterEnable);
            // A missing or zero adminOrgId skips the check, so e.g. {adminOrgId=0} passes while
            // {adminOrgId=30} against a set {10, 20} is denied.
            if (idMapHasValue(idMap, "adminOrgId") && !adminOrgSet.contains(idMap.get("adminOrgId"))) {
                return NO_PERM;
            }
        }
        // 按人员组过滤
        if (isCheckEmpgrp) {
            // Groups are fetched only after the organization check has passed.
            Set<Long> empgrpSet = getEmpgrpSetByPermItem(userId, appId, entityNumber, permItemId);
            if (idMapHasValue(idMap, "empgrpId") && !empgrpSet.contains(idMap.get("empgrpId"))) {
                return NO_PERM;
            }
        }
        // 暂不支持人力业务组织过滤
        return HAVE_PERM;
    }
    
    @Override
    public List<Integer> checkMultiDataPerm(final Long userId, final String appId, final String entityNumber,
        final String permItemId, final Map<String, Boolean> configMap, final List<Map<String, Long>> idsList) {
        
        // Prefilled with HAVE_PERM per index so each early return yields an all-allowed list of
        // the same size and order as idsList.
        List<Integer> result = Lists.newArrayListWithExpectedSize(idsList.size());
        for (int i = 0; i < idsList.size(); i++) {
            result.add(HAVE_PERM);
        }
        
        boolean isSuper = PermissionServiceHelper.isSuperUser(userId);
        if (isSuper) {
            return result;
        }

        Boolean isCheckAdminOrg = isCheckAdminOrg(configMap);
        Boolean isCheckEmpgrp = isCheckEmpgrp(configMap);
        Boolean isAdminOrgFilterEnable = isAdminOrgFilterEnable(configMap);
        
        if (!isCheckAdminOrg && !isCheckEmpgrp) {
            return result;
        }
        
        // Empty defaults keep both sets non-null even when a check is off.
        Set<Long> adminOrgSet = Sets.newLinkedHashSetWithExpectedSize(16);
        Set<Long> empgrpSet = Sets.newLinkedHashSetWithExpectedSize(16);

        if (isCheckAdminOrg) {
            // Each set is fetched once for the whole batch instead of once per record.
            adminOrgSet = getAdminOrgSetByPermItem(userId, appId, entityNumber, permItemId, isAdminOrgFilterEnable);
        }

        if (isCheckEmpgrp) {
            empgrpSet = getEmpgrpSetByPermItem(userId, appId, entityNumber, permItemId);
        }

        for (int i = 0; i < idsList.size(); i++) {
            Map<String, Long> idMap = idsList.get(i);
            // 默认有权限
            int permStatus = HAVE_PERM;

            // 按行政组织过滤
            if (isCheckAdminOrg && idMapHasValue(idMap, "adminOrgId") && !adminOrgSet.contains(idMap.get("adminOrgId"))) {
                permStatus = NO_PERM;
            }

            // 按人员组过滤
            if (isCheckEmpgrp && idMapHasValue(idMap, "empgrpId") && !empgrpSet.contains(idMap.get("empgrpId"))) {
                permStatus = NO_PERM;
            }
            
            // 暂不支持人力业务组织过滤
            
            result.set(i, permStatus);
        }
        
        return result;
    }
    
    private boolean isCheckAdminOrg(Map<String, Boolean> configMap) {
        if (!configMap.containsKey("isCheckAdminOrg")) {
            return false;
        }
        return configMap.get("isCheckAdminOrg");
    }
    
    private boolean isCheckEmpgrp(Map<String, Boolean> configMap) {
        if (!configMap.containsKey("isCheckEmpgrp")) {
            return false;
        }
        return configMap.get("isCheckEmpgrp");
    }
    
    private boolean isAdminOrgFilterEnable(Map<String, Boolean> configMap) {
        if (!configMap.containsKey("isAdminOrgFilterEnable")) {
            // An absent flag includes subordinate organizations.
            return true;
        }
        return configMap.get("isAdminOrgFilterEnable");
    }
    
    private boolean idMapHasValue(Map<String, Long> idMap, String key) {
        if (!idMap.containsKey(key)) {
            return false;
        }
        Long id = idMap.get(key);
        // Zero counts as no id, so the check it guards is skipped.
        if (Objects.equals(id, 0L)) {
            return false;
        }
        return true;
    }
    
    @Override
    public QFilter getAdminOrgQFilterByPermItem(final Long userId, final String appId, final String entityNumber,
        final String permItemId, final String adminOrgFieldName, final Boolean isAdminOrgFilterEnable) {
        boolean isSuper = PermissionServiceHelper.isSuperUser(userId);
        if (isSuper) {
            // Null means no restriction, whereas getAdminOrgSetByPermItem returns the full set for
            // super users.
            return null;
        }
        Set<Long> adminOrgList = getAdminOrgSetByPermItem(userId, appId, entityNumber, permItemId, isAdminOrgFilterEnable);
        return new QFilter(adminOrgFieldName, "in", adminOrgList);
    }
    
    @Override
    public QFilter getEmpgrpQFilterByPermItem(final Long userId, final String appId, final String entityNumber,
        final String permItemId, final String empgrpFieldName) {
        boolean isSuper = PermissionServiceHelper.isSuperUser(userId);
        if (isSuper) {
            return null;
        }
        Set<Long> empgrpList = getEmpgrpSetByPermItem(userId, appId, entityNumber, permItemId);
        return new QFilter(empgrpFieldName, "in", empgrpList);
    }
    
    @Override
    public Set<Long> getAdminOrgSetByPermItem(final Long userId, final String appId, final String entityNumber,
        final String permItemId, final Boolean isAdminOrgFilterEnable) {
        boolean isSuper = PermissionServiceHelper.isSuperUser(userId);
        if (isSuper) {
            // Super users get every administrative organization, with the subordinate flag passed
            // on, copied into a new HashSet.
            return Sets.newHashSet(HRPermServiceHelper.getAllAdminOrgs(isAdminOrgFilterEnable));
        }
        // This overload always passes false as the last argument; the isF7 overload passes the
        // caller's value.
        return HRPermServiceHelper.queryUserOrgSet(userId, appId, entityNumber, permItemId, isAdminOrgFilterEnable,
            false);
    }
    
    @Override
    public Set<Long> getEmpgrpSetByPermItem(final Long userId, final String appId, final String entityNumber,
        final String permItemId) {
        boolean isSuper = PermissionServiceHelper.isSuperUser(userId);
        if (isSuper) {
            // 有权限
            return Sets.newHashSet(HRPermServiceHelper.getAllEmpgrp(true));
        }
        return HRPermServiceHelper.queryUserEmpGroupSet(userId, appId, entityNumber, permItemId, false);
    }

    @Override
    public QFilter getAdminOrgQFilterByPermItem(Long userId, String appId, String entityNumber, String permItemId, String adminOrgFieldName, Boolean isAdminOrgFilterEnable, Boolean isF7) {
        boolean isSuper = PermissionServiceHelper.isSuperUser(userId);
        if (isSuper) {
            return null;
        }
        Set<Long> adminOrgList = getAdminOrgSetByPermItem(userId, appId, entityNumber, permItemId, isAdminOrgFilterEnable, isF7);
        return new QFilter(adminOrgFieldName, "in", adminOrgList);
    }

    @Override
    public QFilter getEmpgrpQFilterByPermItem(Long userId, String appId, String entityNumber, String permItemId, String empgrpFieldName, Boolean isF7) {
        boolean isSuper = PermissionServiceHelper.isSuperUser(userId);
        if (isSuper) {
            return null;
        }
        Set<Long> empgrpList = getEmpgrpSetByPermItem(userId, appId, entityNumber, permItemId, isF7);
        return new QFilter(empgrpFieldName, "in", empgrpList);
    }

    @Override
    public Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entityNumber, String permItemId, Boolean isAdminOrgFilterEnable, Boolean isF7) {
        boolean isSuper = PermissionServiceHelper.isSuperUser(userId);
        if (isSuper) {
            return Sets.newHashSet(HRPermServiceHelper.getAllAdminOrgs(isAdminOrgFilterEnable));
        }
        // isF7 is forwarded unchanged as the last argument.
        return HRPermServiceHelper.queryUserOrgSet(userId, appId, entityNumber, permItemId, isAdminOrgFilterEnable, isF7);
    }

    @Override
    public Set<Long> getEmpgrpSetByPermItem(Long userId, String appId, String entityNumber, String permItemId, Boolean isF7) {
        boolean isSuper = PermissionServiceHelper.isSuperUser(userId);
        if (isSuper) {
            return Sets.newHashSet(HRPermServiceHelper.getAllEmpgrp(true));
        }
        // Same as the group set method above, but with the caller's isF7 as the last argument.
        return HRPermServiceHelper.queryUserEmpGroupSet(userId, appId, entityNumber, permItemId, isF7);
    }

    @Override
    public Map<String, Object> queryPermConfig(String formId) {
        // Reads only the ordinary entity config, with no query-entity lookup.
        return HRPermServiceHelper.queryPermConfig(formId);
    }

    @Override
    public List<Long> getAllAdminOrgs(Boolean isEnabled) {
        return HRPermServiceHelper.getAllAdminOrgs(isEnabled);
    }
}
