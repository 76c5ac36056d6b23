// Stand-in for the host platform's permission service: answers from a registry that the caller fills.
package kd.bos.servicehelper.permission;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    private static final Set<Long> SUPER_USERS = ConcurrentHashMap.newKeySet();

    private static final Map<Long, HasPermOrgResult> PERM_ORGS = new ConcurrentHashMap<>();

    public static void addSuperUser(long userId) {
        SUPER_USERS.add(userId);
    }

    public static void setPermOrgs(long userId, HasPermOrgResult result) {
        PERM_ORGS.put(userId, result);
    }

    public static boolean isSuperUser(long userId) {
        return SUPER_USERS.contains(userId);
    }

    /** The orgs registered for the user, or none. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNumber,
        String permItemId) {
        return PERM_ORGS.getOrDefault(userId, new HasPermOrgResult(false, Collections.emptyList()));
    }
}
