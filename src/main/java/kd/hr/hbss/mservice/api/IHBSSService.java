/*
 * Declares the HR basic-services operations on several records: work roles and their teams, the
 * reporting relation from a role to a parent role, and the dated links between persons and roles.
 * It also covers the org ids held in a user's perm files and lookups keyed by an app number.
 * Reporting relations and person-role links are created here and later enabled, disabled or ended.
 * The superior lookups read both kinds of record, so those writes must come before them.
 */
package kd.hr.hbss.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Work roles, reporting and person-role relations, perm-file teams, strategies and HR business-unit control.
 */
public interface IHBSSService {

    DynamicObject getMainChargeRoleByRoleId(Long roleId);

    Long getOrgIdByRoleId(Long roleId);

    DynamicObject getRoleByRoleId(Long roleId);

    Long getRoleIdByPositionId(Long positionId);

    DynamicObject getMainChargeRoleByOrgId(Long orgId);

    DynamicObject[] getNotMainChargeRoleByOrgId(Long orgId);

    DynamicObject getPositionByRoleId(Long roleId);

    /**
     * enable is a string flag, and the tests pass "1" or "0". Calling this again for a role that
     * already has a relation updates that relation's org and parent role in place; it does not add
     * a second relation.
     */
    void createNewReportingRelation(DynamicObject role, Long adminorgId, DynamicObject parentRole, String enable);

    void enableReportingRelation(Long roleId);

    DynamicObject getReportingRelationByRoleId(Long roleId);

    void disableReportingRelation(Long roleId);

    void addNewPersonRoleRelations(Long roleId, Map<String, Object> person, Date date);

    void deletePersonRoleRelations(Long roleId, Long personId, String personModel, Date endDate);

    DynamicObjectCollection getRoleByPersonId(Long personId);

    DynamicObject[] getMainChargePeoByOrgId(List<Long> orgIdList);

    List<Long> getOrgListFromPermFiles(Long userId);

    void addNewPersonRolesRelations(List<Long> roleIds, Map<String, Object> personMap, Date effectDate);

    DynamicObjectCollection getRolesHisByPersonId(Long personId);

    Map<Long, List<Long>> getSuperiorByAdministrativeReport(Long personId, Long roleId, Long empposorgrelId);

    List<Long> getAllOrgListFromPermFiles(Long userId);

    Map<Long, Map<Long, List<Long>>> getSuperiors(List<Long> personIds);

    void handleAdminOrgStrategyEntry(Long childOrgId, Long parentOrgId);

    Map<String, Object> getHrBuCaDyByAppNumber(String appNumber);

    DynamicObject[] getEnableBosOrgStructureByAppNumber(String appNumber);

    List<Long> getEmpgroupByAppNumber(String appNumber);
}
