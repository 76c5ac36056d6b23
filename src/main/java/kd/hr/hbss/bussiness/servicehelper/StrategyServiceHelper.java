/*
 * Maintains two strategy entities keyed by organisation, one of them also keyed by employee group,
 * which map an organisation and business field to an HR business unit. Lookups return the first
 * enabled match as a flat map. The write methods keep an organisation's strategies in step with
 * its place in the hierarchy: new teams enable their own strategies or inherit copies from the
 * parent, moved teams replace theirs with copies from the new parent, and removed teams are
 * disabled. Each shared method takes a helper and its field list, so one code path serves both
 * entities.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 管理范围策略：管理组织策略（hbss_orgstrategy）与管理人员策略（hbss_empstrategy）
 */
public class StrategyServiceHelper {

    private static final HRBaseServiceHelper ORG_STRATEGY_HELPER = new HRBaseServiceHelper("hbss_orgstrategy");

    private static final HRBaseServiceHelper EMP_STRATEGY_HELPER = new HRBaseServiceHelper("hbss_empstrategy");

    /**
     * Fields copied when a strategy is read or cloned; the emp list adds empgroup, so only that
     * entity's maps and copies carry it.
     */
    private static final String[] ORG_STRATEGY_FIELDS = {"org", "bussinessfield", "hrbu", "enable"};

    private static final String[] EMP_STRATEGY_FIELDS = {"org", "empgroup", "bussinessfield", "hrbu", "enable"};

    private static Map<String, Object> getEnabledStrategy(HRBaseServiceHelper helper, QFilter filter,
        String[] fields) {
        Map<String, Object> result = new HashMap<>();
        // The enable test is added to the caller's filter before the query; an empty map means no
        // enabled strategy, and with several matches only the first is used.
        DynamicObject[] strategies = helper.loadDynamicObjectArray(filter.and(new QFilter("enable", "=", "1")).toArray());
        if (strategies.length > 0) {
            result.put("id", strategies[0].get("id"));
            for (String field : fields) {
                result.put(field, strategies[0].get(field));
            }
        }
        return result;
    }

    public static Map<String, Object> getHRBUFromManageOrgStrategy(Long orgId, Long bussinessField) {
        return getEnabledStrategy(ORG_STRATEGY_HELPER, new QFilter("org", "=", orgId)
            .and(new QFilter("bussinessfield", "=", bussinessField)), ORG_STRATEGY_FIELDS);
    }

    public static Map<String, Object> getHrbuFromManageEmpStrategy(Long orgId, Long personId, Long bussinessField,
        Long perGroupId) {
        return getEnabledStrategy(EMP_STRATEGY_HELPER, new QFilter("org", "=", orgId)
            .and(new QFilter("bussinessfield", "=", bussinessField)).and(new QFilter("empgroup", "=", perGroupId)),
            EMP_STRATEGY_FIELDS);
    }

    /**
     * 把上级组织启用的策略复制给下级组织
     */
    private static void copyParentStrategy(HRBaseServiceHelper helper, String[] fields, Long orgId, Long parentId) {
        // Each enabled parent strategy becomes a new record with the same field values, including
        // enable, and then its org is switched to the child; a parent without strategies yields no
        // copies.
        for (DynamicObject parentStrategy : helper.loadDynamicObjectArray(
            new QFilter("org", "=", parentId).and(new QFilter("enable", "=", "1")).toArray())) {
            DynamicObject strategy = helper.generateEmptyDynamicObject();
            for (String field : fields) {
                strategy.set(field, parentStrategy.get(field));
            }
            strategy.set("org", orgId);
            helper.saveOne(strategy);
        }
    }

    /**
     * 新增业务团队：启用其策略，没有策略时复制上级团队启用的策略
     */
    public static void enableOrgStrategyByOrg(List<DynamicObject> orgDyList) {
        for (DynamicObject org : orgDyList) {
            Long orgId = org.getLong("id");
            enableOrCopy(ORG_STRATEGY_HELPER, ORG_STRATEGY_FIELDS, orgId, org.getLong("parent"));
            enableOrCopy(EMP_STRATEGY_HELPER, EMP_STRATEGY_FIELDS, orgId, org.getLong("parent"));
        }
    }

    private static void enableOrCopy(HRBaseServiceHelper helper, String[] fields, Long orgId, Long parentId) {
        // If the org already has strategies, all of them, enabled or not, are set to "1". Only
        // when it has none does it inherit from the parent, and the loop then has nothing to do.
        DynamicObject[] strategies = helper.loadDynamicObjectArray(new QFilter("org", "=", orgId).toArray());
        if (strategies.length == 0) {
            copyParentStrategy(helper, fields, orgId, parentId);
        }
        for (DynamicObject strategy : strategies) {
            strategy.set("enable", "1");
            helper.saveOne(strategy);
        }
    }

    /**
     * 下级团队移至新上级：其策略换为新上级策略的副本
     */
    public static void handleJuniorAdminOrgStragyByParentOrgId(Long childOrgId, Long parentOrgId) {
        // Delete, then copy, for each entity, so the child ends with exactly the parent's enabled
        // strategies and loses any of its own. Copying first would let the delete remove the fresh
        // copies, which already carry the child's org.
        ORG_STRATEGY_HELPER.deleteByFilter(new QFilter("org", "=", childOrgId).toArray());
        copyParentStrategy(ORG_STRATEGY_HELPER, ORG_STRATEGY_FIELDS, childOrgId, parentOrgId);
        EMP_STRATEGY_HELPER.deleteByFilter(new QFilter("org", "=", childOrgId).toArray());
        copyParentStrategy(EMP_STRATEGY_HELPER, EMP_STRATEGY_FIELDS, childOrgId, parentOrgId);
    }

    public static void synStrategyAfterOrgChangedPassCompany(List<Map<Long, DynamicObject>> objectList) {
        for (Map<Long, DynamicObject> changedOrgs : objectList) {
            // Each map key is the org being moved, and the value carries the new parent id in its
            // parent field.
            changedOrgs.forEach((orgId, org) -> handleJuniorAdminOrgStragyByParentOrgId(orgId, org.getLong("parent")));
        }
    }

    public static void disableStrategyByOrg(List<Object> orgIdList) {
        // Ids may arrive as any Object and are parsed through toString, so Long, Integer or
        // numeric String all work; a non-numeric value throws NumberFormatException.
        List<Long> orgIds = orgIdList.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
        for (HRBaseServiceHelper helper : new HRBaseServiceHelper[] {ORG_STRATEGY_HELPER, EMP_STRATEGY_HELPER}) {
            // Strategies are disabled rather than deleted, so enableOrCopy can later switch the
            // same records back on.
            for (DynamicObject strategy : helper.loadDynamicObjectArray(new QFilter("org", "in", orgIds).toArray())) {
                strategy.set("enable", "0");
                helper.saveOne(strategy);
            }
        }
    }
}
