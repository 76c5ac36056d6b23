/*
 * Reads id lists out of a user's permission-file records, and can strip from the organisation list
 * the teams of the user's current roles, which it gets from WorkRolesServiceHelper.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 权限档案
 */
public class PermFilesServiceHelper {

    private static final HRBaseServiceHelper PERMFILES_HELPER = new HRBaseServiceHelper("hbss_permfiles");

    /**
     * 用户权限档案中的某类Id（adminorgs、empgroups），去重并保持顺序
     */
    public static List<Long> getIdsFromPermFiles(Long userId, String field) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject permFile : PERMFILES_HELPER.loadDynamicObjectArray(
            new QFilter("user", "=", userId).toArray())) {
            // Each record's field is read as a list; the contains check drops repeats across
            // records and keeps first-seen order, e.g. files holding [1,2] and [2,3] give [1,2,3].
            for (Object id : (List<?>) permFile.get(field)) {
                if (!ids.contains(id)) {
                    ids.add((Long) id);
                }
            }
        }
        return ids;
    }

    /**
     * excludeRoleTeams 为 true 时去掉用户当前角色所属的业务团队
     */
    public static List<Long> getOrgListFromPermFiles(Long userId, boolean excludeRoleTeams) {
        List<Long> orgIds = getIdsFromPermFiles(userId, "adminorgs");
        if (excludeRoleTeams) {
            for (DynamicObject role : WorkRolesServiceHelper.getRolesByPersonId(userId)) {
                // Removes by object, not by index, because role.get returns Object; only the first
                // occurrence goes, which is enough since the list holds no repeats.
                orgIds.remove(role.get("orgteam.id"));
            }
        }
        return orgIds;
    }
}
