/*
 * Answers data-permission queries from stored configuration: the admin orgs and employee groups in
 * a user's permission files, the permission config of an entity, and the permission scheme. Org
 * and group sets start from PermFilesServiceHelper and are optionally widened to all descendants
 * or narrowed to enabled records. Config and scheme lookups read only the first matching record
 * and flatten it into plain values.
 */
package kd.hr.hbss.bussiness.servicehelper.perm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.PermFilesServiceHelper;

/**
 * 数据权限：用户权限档案中的行政组织与人员组、权限配置和权限方案
 */
public class HRPermServiceHelper {

    private static final HRBaseServiceHelper ADMINORG_HELPER = new HRBaseServiceHelper("haos_adminorghr");

    private static final HRBaseServiceHelper EMPGROUP_HELPER = new HRBaseServiceHelper("hbss_empgroup");

    private static final HRBaseServiceHelper PERMCONFIG_HELPER = new HRBaseServiceHelper("hbss_permconfig");

    private static final HRBaseServiceHelper PERMSCHEME_HELPER = new HRBaseServiceHelper("hbss_permscheme");

    private static List<Long> getIds(HRBaseServiceHelper helper, boolean isEnabled) {
        // When isEnabled is false no filter is passed, so every record is loaded, enabled or not.
        QFilter[] filters = isEnabled ? new QFilter("enable", "=", "1").toArray() : null;
        return Arrays.stream(helper.loadDynamicObjectArray(filters)).map(o -> o.getLong("id"))
            .collect(Collectors.toList());
    }

    public static List<Long> getAllAdminOrgs(Boolean isEnabled) {
        return getIds(ADMINORG_HELPER, isEnabled);
    }

    public static List<Long> getAllEmpgrp(boolean isEnabled) {
        return getIds(EMPGROUP_HELPER, isEnabled);
    }

    /**
     * 用户权限档案中的行政组织；includeSub 含全部下级，isF7 只取启用的
     */
    public static Set<Long> queryUserOrgSet(Long userId, String appId, String entityNumber, String permItemId,
        boolean includeSub, boolean isF7) {
        Set<Long> orgIds = new LinkedHashSet<>(PermFilesServiceHelper.getIdsFromPermFiles(userId, "adminorgs"));
        DynamicObject[] allOrgs = ADMINORG_HELPER.loadDynamicObjectArray(null);
        // size starts at -1 so that the first pass always runs when includeSub is true.
        int size = -1;
        // Repeats passes over all orgs, adding any whose parent is already in the set, until a
        // pass adds nothing; e.g. org A with child B and grandchild C ends with A, B and C, then
        // one more pass finds nothing new and stops.
        while (includeSub && size != orgIds.size()) {
            size = orgIds.size();
            for (DynamicObject org : allOrgs) {
                if (orgIds.contains(org.getLong("parent"))) {
                    orgIds.add(org.getLong("id"));
                }
            }
        }
        // Applied after the expansion, so disabled orgs reached only through it are removed as
        // well; the remaining ids keep their insertion order.
        if (isF7) {
            orgIds.retainAll(getAllAdminOrgs(true));
        }
        return orgIds;
    }

    public static Set<Long> queryUserEmpGroupSet(Long userId, String appId, String entityNumber, String permItemId,
        boolean isF7) {
        Set<Long> empgroupIds = new LinkedHashSet<>(PermFilesServiceHelper.getIdsFromPermFiles(userId, "empgroups"));
        if (isF7) {
            empgroupIds.retainAll(getAllEmpgrp(true));
        }
        return empgroupIds;
    }

    private static Map<String, Object> queryPermConfigBy(String field, String entityNumber) {
        DynamicObject[] configs = PERMCONFIG_HELPER.loadDynamicObjectArray(
            new QFilter(field, "=", entityNumber).toArray());
        Map<String, Object> permConfig = new HashMap<>();
        // No config means the entity is treated as not permission-controlled, and the map holds
        // only isauthconfig.
        if (configs.length == 0) {
            permConfig.put("isauthconfig", Boolean.FALSE);
            return permConfig;
        }
        // With several configs for one entity, only the first is read.
        DynamicObject config = configs[0];
        permConfig.put("isauthconfig", config.getBoolean("isauthconfig"));
        permConfig.put("isadminorgfilterenabled", config.getBoolean("isadminorgfilterenabled"));
        for (String key : new String[] {"filterscope", "adminorgfilterfield", "empgrpfilterfield", "bufilterfield"}) {
            permConfig.put(key, config.getString(key));
        }
        return permConfig;
    }

    public static Map<String, Object> queryPermConfig(String entityNumber) {
        return queryPermConfigBy("entity", entityNumber);
    }

    public static Map<String, Object> queryPermConfigByQueryEntity(String entityNumber) {
        return queryPermConfigBy("queryentity", entityNumber);
    }

    /**
     * 权限方案，1-按无限制管控；未配置返回null
     */
    public static String queryPermScheme() {
        // Loads every scheme without a filter and returns the scheme value of the first one.
        DynamicObject[] schemes = PERMSCHEME_HELPER.loadDynamicObjectArray(null);
        return schemes.length == 0 ? null : schemes[0].getString("scheme");
    }
}
