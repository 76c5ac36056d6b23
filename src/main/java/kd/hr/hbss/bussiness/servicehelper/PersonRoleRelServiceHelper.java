/*
 * Keeps links between persons and work roles in hbss_personrolerel, each with a start date and an
 * optional end date. New links are saved one at a time with only a start date, and ending a link
 * sets its end date instead of deleting the row, so past links stay queryable. isCurrent decides
 * which links count as current, and WorkRolesServiceHelper reuses it together with the
 * package-private queries to read current and past roles.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.PersonRelaitionModel;

/**
 * 人员与工作角色关系：结束日期为空或晚于当前时间的关系为当前关系
 */
public class PersonRoleRelServiceHelper {

    private static final HRBaseServiceHelper REL_HELPER = new HRBaseServiceHelper("hbss_personrolerel");

    static boolean isCurrent(DynamicObject relation) {
        Date endDate = relation.getDate("enddate");
        // A link is current when it has no end date or ends after this instant, e.g. one ending
        // tomorrow is current today, while one that ended a second ago is not.
        return endDate == null || endDate.after(new Date());
    }

    static DynamicObject[] getRelations(QFilter filter) {
        return REL_HELPER.loadDynamicObjectArray(filter.toArray());
    }

    static DynamicObject[] getCurrentRelations(QFilter filter) {
        // The end-date test runs in memory after loading, because the filter selects only by the
        // caller's conditions.
        return Arrays.stream(getRelations(filter)).filter(PersonRoleRelServiceHelper::isCurrent)
            .toArray(DynamicObject[]::new);
    }

    /**
     * person must carry the keys id, personModel and empposorgrelId; a missing key stores null in
     * that field. The role is loaded by id before the link is saved.
     */
    private static void addNewRelation(Long roleId, Map<String, Object> person, Date date) {
        DynamicObject relation = REL_HELPER.generateEmptyDynamicObject();
        relation.set("role", WorkRolesServiceHelper.getRoleByRoleId(roleId));
        relation.set("person", person.get("id"));
        relation.set("personmodel", person.get("personModel"));
        relation.set("empposorgrel", person.get("empposorgrelId"));
        relation.set("startdate", date);
        REL_HELPER.saveOne(relation);
    }

    public static void addNewRelations(Long roleId, List<Map<String, Object>> persons, Date date) {
        // The three public add methods all fan out to addNewRelation, saving one record per
        // person, per role or per model.
        persons.forEach(person -> addNewRelation(roleId, person, date));
    }

    public static void addNewRelations(List<Long> roleIds, Map<String, Object> person, Date date) {
        roleIds.forEach(roleId -> addNewRelation(roleId, person, date));
    }

    public static void batchAddNewRelations(List<PersonRelaitionModel> models) {
        models.forEach(model -> addNewRelation(model.getRoleId(), model.getPerson(), model.getEffectDate()));
    }

    public static void deleteRelation(Long roleId, Long personId, String personModel, Date endDate) {
        // Only current links matching role, person and person model are closed. A past endDate
        // makes them non-current at once, while a future one keeps them current until that moment.
        for (DynamicObject relation : getCurrentRelations(new QFilter("role", "=", roleId)
            .and(new QFilter("person", "=", personId)).and(new QFilter("personmodel", "=", personModel)))) {
            relation.set("enddate", endDate);
            REL_HELPER.saveOne(relation);
        }
    }

    public static void deleteRelations(List<Long> roleIds, Long personId, String personModel, Date endDate) {
        roleIds.forEach(roleId -> deleteRelation(roleId, personId, personModel, endDate));
    }

    /**
     * 业务团队活跃负责角色的当前任职关系
     */
    public static DynamicObject[] getMainChargePeoByOrgId(List<Long> orgIds) {
        // Unlike WorkRolesServiceHelper, this matches on the linked role's fields in one query and
        // takes a list of teams, returning every current holder of those teams' active charge
        // roles.
        return getCurrentRelations(new QFilter("role.orgteam", "in", orgIds)
            .and(new QFilter("role.enable", "=", "1")).and(new QFilter("role.ischarge", "=", Boolean.TRUE))
            .and(new QFilter("role.isactive", "=", Boolean.TRUE)));
    }
}
