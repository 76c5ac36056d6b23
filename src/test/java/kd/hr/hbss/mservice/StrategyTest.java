/*
 * Checks the hbss strategy services against objects stored with the base class's save helper. The
 * tests cover business-unit lookups from org strategies and employee-group strategies, and how
 * strategy rows follow teams as they are added, moved and disabled. They also cover the lookups by
 * app of business-unit control, org-structure nodes and employee groups. Results come back through
 * hbss or call and are compared as maps, lists or arrays.
 */
package kd.hr.hbss.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class StrategyTest extends ServiceTestBase {

    /** org, bussinessfield, hrbu and enable of the org's org strategies, then of its emp strategies. */
    private static List<List<Object>> strategies(long orgId) {
        // Each strategy becomes [bussinessfield, hrbu, enable], with no org column. Entity order
        // puts org strategies ahead of emp strategies, so expected lists end with the emp triple,
        // e.g. [7, 501, "1"].
        return Arrays.stream(new String[] {"hbss_orgstrategy", "hbss_empstrategy"})
            .flatMap(entity -> Arrays.stream(new HRBaseServiceHelper(entity).loadDynamicObjectArray(
                new QFilter("org", "=", orgId).toArray())))
            .map(o -> Arrays.asList(o.get("bussinessfield"), o.get("hrbu"), o.get("enable"))).toList();
    }

    private static DynamicObject team(long id, DynamicObject parent) {
        return save("hbss_orgteam", "id", id, "parent", parent, "enable", "1");
    }

    @Test
    void businessUnitFromStrategies() {
        DynamicObject strategy = save("hbss_orgstrategy", "org", 1L, "bussinessfield", 7L, "hrbu", 500L,
            "enable", "1");
        save("hbss_empstrategy", "org", 1L, "empgroup", 100L, "bussinessfield", 7L, "hrbu", 501L, "enable", "1");
        save("hbss_empstrategy", "org", 1L, "empgroup", 101L, "bussinessfield", 7L, "hrbu", 502L, "enable", "0");
        assertEquals(Map.of("id", strategy.getPkValue(), "org", 1L, "bussinessfield", 7L, "hrbu", 500L,
            "enable", "1"), hbss("getHRBUFromManageOrgStrategy", 1L, 7L));
        // Group 100's strategy is enabled and gives hrbu 501, though 9L matches no saved field.
        assertEquals(501L, this.<Map<String, Object>>hbss("getHrbuFromManageEmpStrategy", 1L, 9L, 7L, 100L)
            .get("hrbu"));
        // Group 101's strategy is disabled, so the lookup gives an empty map, not null.
        assertEquals(Map.of(), hbss("getHrbuFromManageEmpStrategy", 1L, 9L, 7L, 101L));
        assertEquals(Map.of(), hbss("getHRBUFromManageOrgStrategy", 1L, 8L));
        // The change is not saved again, so this relies on save handing back the stored object
        // itself.
        strategy.set("enable", "0");
        assertEquals(Map.of(), hbss("getHRBUFromManageOrgStrategy", 1L, 7L));
    }

    @Test
    void strategiesFollowTeamChanges() {
        DynamicObject parent = team(1L, null);
        DynamicObject other = team(2L, null);
        save("hbss_orgstrategy", "org", 1L, "bussinessfield", 7L, "hrbu", 500L, "enable", "1");
        save("hbss_orgstrategy", "org", 1L, "bussinessfield", 8L, "hrbu", 509L, "enable", "0");
        save("hbss_empstrategy", "org", 1L, "empgroup", 100L, "bussinessfield", 7L, "hrbu", 501L, "enable", "1");
        save("hbss_orgstrategy", "org", 2L, "bussinessfield", 7L, "hrbu", 600L, "enable", "1");
        save("hbss_orgstrategy", "org", 4L, "bussinessfield", 7L, "hrbu", 400L, "enable", "0");

        // Teams 3 and 4 are new children of team 1. Team 3 gets copies of team 1's enabled
        // strategies only, leaving out the disabled field-8 one. Team 4's own disabled field-7
        // strategy comes back enabled, keeping hrbu 400 rather than 500.
        hbss("addStrategyByNewOrg", List.of(team(3L, parent), team(4L, parent)));
        assertEquals(List.of(List.of(7L, 500L, "1"), List.of(7L, 501L, "1")), strategies(3L));
        assertEquals(List.of(List.of(7L, 400L, "1"), List.of(7L, 501L, "1")), strategies(4L));

        // Team 3 now takes org 2's strategies; org 2 has no emp strategy, so team 3's copied one
        // is gone too.
        hbss("handleAdminOrgStrategyEntry", 3L, 2L);
        assertEquals(List.of(List.of(7L, 600L, "1")), strategies(3L));
        // Each map pairs a team id with the team as re-saved. Team 3, back under team 1, regains
        // [7, 500] and [7, 501]. Team 4, now under team 2, ends with team 2's single strategy.
        call("IHBSSStrategyService", "synStrategyAfterOrgChangedPassCompany",
            List.of(Map.of(3L, team(3L, parent)), Map.of(4L, team(4L, other))));
        assertEquals(List.of(List.of(7L, 500L, "1"), List.of(7L, 501L, "1")), strategies(3L));
        assertEquals(List.of(List.of(7L, 600L, "1")), strategies(4L));

        // Afterwards every strategy of org 1, the already disabled field-8 one included, and of
        // its child team 3 reads as disabled, while org 2's stays enabled.
        call("IHBSSStrategyService", "disableStrategy", List.of("1", 3L));
        assertEquals(List.of(List.of(7L, 500L, "0"), List.of(8L, 509L, "0"), List.of(7L, 501L, "0")),
            strategies(1L));
        assertEquals(List.of(List.of(7L, 500L, "0"), List.of(7L, 501L, "0")), strategies(3L));
        assertEquals(List.of(List.of(7L, 600L, "1")), strategies(2L));
    }

    @Test
    void businessUnitControlByApp() {
        DynamicObject ca = save("hbss_hrbuca", "app", "hbss", "name", "CA", "orgview", 16L, "enable", "1");
        save("hbss_hrbuca", "app", "hrpi", "name", "Off", "orgview", 17L, "enable", "0");
        DynamicObject node = save("bos_org_structure", "view", 16L, "org", 500L, "enable", "1");
        save("bos_org_structure", "view", 16L, "org", 501L, "enable", "0");
        save("bos_org_structure", "view", 17L, "org", 502L, "enable", "1");
        assertEquals(Map.of("id", ca.getPkValue(), "app", "hbss", "name", "CA", "orgview", 16L, "enable", "1"),
            hbss("getHrBuCaDyByAppNumber", "hbss"));
        // Of the view-16 nodes only the enabled one for org 500 comes back; view 17 belongs to the
        // other app.
        assertEquals(List.of(node), Arrays.asList(this.<DynamicObject[]>hbss("getEnableBosOrgStructureByAppNumber",
            "hbss")));
        assertEquals(Map.of(), hbss("getHrBuCaDyByAppNumber", "hrpi"));
        // View 17 has an enabled node, but the disabled hrpi control yields none.
        assertEquals(0, this.<DynamicObject[]>hbss("getEnableBosOrgStructureByAppNumber", "hrpi").length);
    }

    @Test
    void employeeGroupsByApp() {
        DynamicObject group = save("hbss_empgroup", "number", "G1", "app", "hbss", "enable", "1");
        save("hbss_empgroup", "number", "G2", "app", "hbss", "enable", "0");
        save("hbss_empgroup", "number", "G3", "app", "hrpi", "enable", "1");
        assertEquals(List.of(group.getPkValue()), hbss("getEmpgroupByAppNumber", "hbss"));
    }
}
