/*
 * Declares the permission service that the tests reach by name through the dispatch helper. One
 * group of calls gives a yes-or-no answer for given admin-org and employee-group ids. Another
 * returns the permitted id sets, or the same sets wrapped as an in-filter on a named field. The
 * overloads with an extra isF7 flag narrow the result, which the tests show dropping disabled orgs
 * and groups.
 */
package kd.hr.hbss.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * Data permission checks and filters by admin org and employee group.
 */
public interface IHBSSPermService {

    /**
     * The tests read the result as 1 for allowed and 0 for denied. configMap chooses which of the
     * admin-org and employee-group checks run, and idMap carries the ids those checks test.
     */
    int checkDataPerm(Long userId, String appId, String entityNumber, String permItemId, Map<String, Boolean> configMap, Map<String, Long> idMap);

    /**
     * Applies the checkDataPerm rule to each map in idsList and gives one result per map, in the
     * same order as the list.
     */
    List<Integer> checkMultiDataPerm(Long userId, String appId, String entityNumber, String permItemId, Map<String, Boolean> configMap, List<Map<String, Long>> idsList);

    QFilter getAdminOrgQFilterByPermItem(Long userId, String appId, String entityNumber, String permItemId, String adminOrgFieldName, Boolean isAdminOrgFilterEnable);

    QFilter getEmpgrpQFilterByPermItem(Long userId, String appId, String entityNumber, String permItemId, String empgrpFieldName);

    Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entityNumber, String permItemId, Boolean isAdminOrgFilterEnable);

    Set<Long> getEmpgrpSetByPermItem(Long userId, String appId, String entityNumber, String permItemId);

    QFilter getAdminOrgQFilterByPermItem(Long userId, String appId, String entityNumber, String permItemId, String adminOrgFieldName, Boolean isAdminOrgFilterEnable, Boolean isF7);

    QFilter getEmpgrpQFilterByPermItem(Long userId, String appId, String entityNumber, String permItemId, String empgrpFieldName, Boolean isF7);

    Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entityNumber, String permItemId, Boolean isAdminOrgFilterEnable, Boolean isF7);

    Set<Long> getEmpgrpSetByPermItem(Long userId, String appId, String entityNumber, String permItemId, Boolean isF7);

    Map<String, Object> queryPermConfig(String formId);

    List<Long> getAllAdminOrgs(Boolean isEnabled);
}
