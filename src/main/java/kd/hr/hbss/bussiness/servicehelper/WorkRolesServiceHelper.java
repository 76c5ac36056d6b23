/*
 * Reads work roles, manages the reporting relation that links a role to its parent role, and
 * derives a person's roles and superiors from person-role links. Role lookups go through
 * hbss_workroles, while current or past roles come from PersonRoleRelServiceHelper and its
 * isCurrent test. Superiors are found in three steps: a person's current role links, each role's
 * enabled reporting relation, then the current holders of that relation's parent role. Every
 * lookup and createNewReportingRelation use only the first reporting relation found for a role and
 * update it in place instead of adding another.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 工作角色与汇报关系
 */
public class WorkRolesServiceHelper {

    private static final HRBaseServiceHelper ROLE_HELPER = new HRBaseServiceHelper("hbss_workroles");

    private static final HRBaseServiceHelper REPORT_HELPER = new HRBaseServiceHelper("hbss_reportrel");

    private static DynamicObject first(DynamicObject[] objects) {
        // Shared first-or-null pick for the single-record lookups here.
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject getRoleByRoleId(Long roleId) {
        return ROLE_HELPER.loadSingle(roleId);
    }

    public static Long getOrgIdByRoleId(Long roleId) {
        DynamicObject role = getRoleByRoleId(roleId);
        // Reads the team id through a dotted path on the loaded role; null when the role does not
        // exist.
        return role == null ? null : (Long) role.get("orgteam.id");
    }

    public static DynamicObject getPositionByRoleId(Long roleId) {
        DynamicObject role = getRoleByRoleId(roleId);
        return role == null ? null : role.getDynamicObject("position");
    }

    public static Long getRoleIdByPositionId(Long positionId) {
        // First enabled role holding the position, or null when none does.
        DynamicObject role = first(ROLE_HELPER.loadDynamicObjectArray(
            new QFilter("position", "=", positionId).and(new QFilter("enable", "=", "1")).toArray()));
        return role == null ? null : role.getLong("id");
    }

    /**
     * Enabled charge roles of a team, split by isactive: true selects the active charge role,
     * false the others.
     */
    private static DynamicObject[] getChargeRoles(Long orgId, boolean isActive) {
        return ROLE_HELPER.loadDynamicObjectArray(new QFilter("orgteam", "=", orgId)
            .and(new QFilter("enable", "=", "1")).and(new QFilter("ischarge", "=", Boolean.TRUE))
            .and(new QFilter("isactive", "=", isActive)).toArray());
    }

    public static DynamicObject getMainChargeRoleByOrgId(Long orgId) {
        // If several charge roles are active, the first one loaded wins.
        return first(getChargeRoles(orgId, true));
    }

    public static DynamicObject[] getNotMainChargeRoleByOrgId(Long orgId) {
        return getChargeRoles(orgId, false);
    }

    public static DynamicObject getMainChargeRoleByRoleId(Long roleId) {
        // Goes from a role to its team and then to that team's active charge role, which may be
        // the given role itself.
        Long orgId = getOrgIdByRoleId(roleId);
        return orgId == null ? null : getMainChargeRoleByOrgId(orgId);
    }

    public static DynamicObject getReportingRelationByRoleId(Long roleId) {
        return first(REPORT_HELPER.loadDynamicObjectArray(new QFilter("role", "=", roleId).toArray()));
    }

    public static void createNewReportingRelation(DynamicObject role, Long adminorgId, DynamicObject parentRole,
        String enable) {
        // Works as an upsert: an existing relation for the role is overwritten field by field,
        // otherwise a new one is created, so repeated calls still leave one relation per role.
        DynamicObject relation = getReportingRelationByRoleId(role.getLong("id"));
        if (relation == null) {
            relation = REPORT_HELPER.generateEmptyDynamicObject();
        }
        relation.set("role", role);
        relation.set("adminorg", adminorgId);
        relation.set("parentrole", parentRole);
        relation.set("enable", enable);
        REPORT_HELPER.saveOne(relation);
    }

    private static void setReportingRelationEnable(Long roleId, String enable) {
        DynamicObject relation = getReportingRelationByRoleId(roleId);
        // No-op when the role has no reporting relation.
        if (relation != null) {
            relation.set("enable", enable);
            REPORT_HELPER.saveOne(relation);
        }
    }

    public static void enableReportingRelation(Long roleId) {
        setReportingRelationEnable(roleId, "1");
    }

    public static void disableReportingRelation(Long roleId) {
        setReportingRelationEnable(roleId, "0");
    }

    private static DynamicObjectCollection getRoles(Long personId, boolean current) {
        DynamicObjectCollection roles = new DynamicObjectCollection();
        // Loads all of the person's links once and keeps those whose isCurrent result equals
        // current, so the current and history lists never overlap; a role linked twice appears
        // twice.
        for (DynamicObject relation : PersonRoleRelServiceHelper.getRelations(new QFilter("person", "=", personId))) {
            if (PersonRoleRelServiceHelper.isCurrent(relation) == current) {
                roles.add(relation.getDynamicObject("role"));
            }
        }
        return roles;
    }

    public static DynamicObjectCollection getRolesByPersonId(Long personId) {
        return getRoles(personId, true);
    }

    public static DynamicObjectCollection getRolesHisByPersonId(Long personId) {
        return getRoles(personId, false);
    }

    /**
     * key 员工当前角色Id，value 该角色启用的汇报关系中上级角色的当前任职人员
     */
    public static Map<Long, List<Long>> getSuperiorByAdministrativeReport(Long personId, Long roleId,
        Long empposorgrelId) {
        // roleId and empposorgrelId are optional narrowing filters; null for either leaves that
        // condition out.
        QFilter filter = new QFilter("person", "=", personId);
        if (roleId != null) {
            filter.and(new QFilter("role", "=", roleId));
        }
        if (empposorgrelId != null) {
            filter.and(new QFilter("empposorgrel", "=", empposorgrelId));
        }
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        // Only current links count, and the LinkedHashMap keeps them in load order; a role without
        // an enabled relation or without a parent role still gets an entry with an empty list.
        for (DynamicObject relation : PersonRoleRelServiceHelper.getCurrentRelations(filter)) {
            List<Long> superiors = new ArrayList<>();
            DynamicObject report = first(REPORT_HELPER.loadDynamicObjectArray(new QFilter("role", "=",
                relation.get("role")).and(new QFilter("enable", "=", "1")).toArray()));
            if (report != null && report.get("parentrole") != null) {
                // Superiors are everyone currently linked to the parent role, e.g. a parent role
                // held by two people yields both of their person ids.
                for (DynamicObject superior : PersonRoleRelServiceHelper.getCurrentRelations(
                    new QFilter("role", "=", report.get("parentrole")))) {
                    superiors.add(superior.getLong("person"));
                }
            }
            // Keyed by role id, so two current links to the same role collapse into one entry,
            // with the later link overwriting the earlier.
            result.put(relation.getLong("role"), superiors);
        }
        return result;
    }

    public static Map<Long, Map<Long, List<Long>>> getSuperiors(List<Map<String, Object>> params) {
        Map<Long, Map<Long, List<Long>>> result = new LinkedHashMap<>();
        for (Map<String, Object> param : params) {
            // Each param gives the person in id plus optional roleId and empposorgrelId, all cast
            // to Long, so other number types throw ClassCastException; a repeated id keeps only
            // the last result.
            Long personId = (Long) param.get("id");
            result.put(personId, getSuperiorByAdministrativeReport(personId, (Long) param.get("roleId"),
                (Long) param.get("empposorgrelId")));
        }
        return result;
    }
}
