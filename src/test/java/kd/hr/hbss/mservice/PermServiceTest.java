/*
 * Tests IHBSSPermService and IHBSSDataPermissionService against one shared fixture. The fixture
 * holds an admin-org tree, two employee groups and a perm file for USER. It also holds four
 * employees spread across orgs, groups and HR business units, plus a permission config for
 * hrpi_emp that names the filter field for each dimension. USER is an ordinary user whose
 * business-unit permission comes from the permission helper, while SUPER is a super user who
 * passes every check. The entity metadata registered last lets the base-data rule follow
 * references between hrpi_card, hrpi_emp and hrpi_query.
 */
package kd.hr.hbss.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PermServiceTest extends ServiceTestBase {

    /**
     * User with a perm file and a single permitted HR business unit, 500.
     */
    private static final long USER = 5L;

    /**
     * Registered as a super user, so checks pass and the filter methods return null.
     */
    private static final long SUPER = 9L;

    /**
     * Config map that turns on both the admin-org check and the employee-group check.
     */
    private static final Map<String, Boolean> CHECK_BOTH = Map.of("isCheckAdminOrg", true, "isCheckEmpgrp", true);

    /**
     * Permission config of hrpi_emp. Tests change its fields in place to switch dimensions and
     * scope on or off.
     */
    private DynamicObject config;

    /** Orgs 1 > 2 > 3 (3 disabled) and 4; the user's perm file holds org 1 and groups 100, 101 (disabled). */
    @BeforeEach
    void setUp() {
        PermissionServiceHelper.addSuperUser(SUPER);
        // HasPermOrgResult(false, [500]) limits USER to business unit 500. Later tests swap in
        // (true, []), for which the data rule lists the enabled orgs 1, 2 and 4.
        PermissionServiceHelper.setPermOrgs(USER, new HasPermOrgResult(false, List.of(500L)));
        RequestContext.get().setCurrUserId(USER);
        DynamicObject org1 = save("haos_adminorghr", "id", 1L, "enable", "1");
        DynamicObject org2 = save("haos_adminorghr", "id", 2L, "parent", org1, "enable", "1");
        // Org 3 is disabled. Whether it counts depends on isAdminOrgFilterEnable and isF7 in the
        // calls below.
        save("haos_adminorghr", "id", 3L, "parent", org2, "enable", "0");
        save("haos_adminorghr", "id", 4L, "enable", "1");
        save("hbss_empgroup", "id", 100L, "enable", "1");
        save("hbss_empgroup", "id", 101L, "enable", "0");
        save("hbss_permfiles", "user", USER, "adminorgs", List.of(1L), "empgroups", List.of(100L, 101L));
        // Only 1001 matches all three dimensions: org 2 under org 1, group 100 and unit 500. 1002
        // fails on org, 1003 on group and 1004 on unit.
        save("hrpi_emp", "id", 1001L, "adminorg", org2, "empgroup", 100L, "hrbu", 500L);
        save("hrpi_emp", "id", 1002L, "adminorg", 4L, "empgroup", 100L, "hrbu", 500L);
        save("hrpi_emp", "id", 1003L, "adminorg", 1L, "empgroup", 200L, "hrbu", 500L);
        save("hrpi_emp", "id", 1004L, "adminorg", 1L, "empgroup", 100L, "hrbu", 501L);
        // The rules apply while filterscope is "1" and isauthconfig is true. Later tests change
        // these values to get null results.
        config = save("hbss_permconfig", "entity", "hrpi_emp", "isauthconfig", true, "filterscope", "1",
            "adminorgfilterfield", "adminorg", "isadminorgfilterenabled", true, "empgrpfilterfield", "empgroup",
            "bufilterfield", "hrbu");
        // A card points to one emp and an emp holds many cards, so property paths can walk
        // card.emp and emp.card.emp.
        EntityMetadataCache.register(new MainEntityType("hrpi_card", new BasedataProp("emp", "hrpi_emp")));
        EntityMetadataCache.register(new MainEntityType("hrpi_emp", new MulBasedataProp("card", "hrpi_card")));
        EntityMetadataCache.register(new QueryEntityType("hrpi_query"));
    }

    private static <T> T perm(String method, Object... args) {
        return call("IHBSSPermService", method, args);
    }

    private static <T> T rule(String method, Object... args) {
        // The data-rule service is dispatched under its own service name.
        return call("IHBSSDataPermissionService", method, args);
    }

    private static int check(Map<String, Boolean> configMap, Map<String, Long> idMap) {
        // Checks as USER on hrpi_emp with the view item, varying only the config and the ids.
        return perm("checkDataPerm", USER, "hbss", "hrpi_emp", "view", configMap, idMap);
    }

    private static String text(QFilter filter) {
        // Filters are compared by their string form, and null passes through unchanged.
        return filter == null ? null : filter.toString();
    }

    @Test
    void checkDataPermAnswersOneForSuperUser() {
        // The super user gets 1 even for org 77, which lies outside any perm file.
        int result = perm("checkDataPerm", SUPER, "hbss", "hrpi_emp", "view", CHECK_BOTH, Map.of("adminOrgId", 77L));
        assertEquals(1, result);
    }

    @Test
    void checkDataPermByAdminOrgAndEmployeeGroup() {
        // An empty config map runs no check, so any id passes.
        assertEquals(1, check(Map.of(), Map.of("adminOrgId", 77L)));
        // Org 3 lies under perm-file org 1 and group 101 is in the file. Both pass even though
        // both are disabled.
        assertEquals(1, check(CHECK_BOTH, Map.of("adminOrgId", 3L, "empgrpId", 101L)));
        // Org 4 is not under org 1.
        assertEquals(0, check(CHECK_BOTH, Map.of("adminOrgId", 4L)));
        // Group 200 is not in the perm file.
        assertEquals(0, check(CHECK_BOTH, Map.of("empgrpId", 200L)));
        // An org id of 0 passes.
        assertEquals(1, check(CHECK_BOTH, Map.of("adminOrgId", 0L)));
        // With isAdminOrgFilterEnable false, only org 1 itself counts, so its child org 2 fails.
        assertEquals(0, check(Map.of("isCheckAdminOrg", true, "isAdminOrgFilterEnable", false),
            Map.of("adminOrgId", 2L)));
        // Only the group check is on and no group id is given, so org 4 is never looked at.
        assertEquals(1, check(Map.of("isCheckEmpgrp", true), Map.of("adminOrgId", 4L)));
        // A key present with a null value does not behave like a missing key: below, the empty map
        // passes but this one fails.
        Map<String, Long> nullId = new HashMap<>();
        nullId.put("empgrpId", null);
        List<Integer> results = perm("checkMultiDataPerm", USER, "hbss", "hrpi_emp", "view", CHECK_BOTH,
            List.of(Map.of("adminOrgId", 2L), Map.of("adminOrgId", 4L), Map.of("empgrpId", 200L), Map.of(), nullId));
        // Results follow the order of the maps. Org 2 passes, org 4 and group 200 fail, the empty
        // map passes and the null group fails.
        assertEquals(List.of(1, 0, 0, 1, 0), results);
        // The super user passes every map.
        assertEquals(List.of(1, 1), perm("checkMultiDataPerm", SUPER, "hbss", "hrpi_emp", "view", CHECK_BOTH,
            List.of(Map.of("adminOrgId", 4L), Map.of())));
    }

    @Test
    void permItemSetsAndFilters() {
        // With the flag true, the set holds org 1 and all its descendants, including disabled org
        // 3. With false it holds org 1 only.
        assertEquals(Set.of(1L, 2L, 3L), perm("getAdminOrgSetByPermItem", USER, "hbss", "hrpi_emp", "view", true));
        assertEquals(Set.of(1L), perm("getAdminOrgSetByPermItem", USER, "hbss", "hrpi_emp", "view", false));
        // The isF7 overload drops disabled org 3.
        assertEquals(Set.of(1L, 2L), perm("getAdminOrgSetByPermItem", USER, "hbss", "hrpi_emp", "view", true, true));
        // For the super user the set holds every enabled org: 1, 2 and 4.
        assertEquals(Set.of(1L, 2L, 4L), perm("getAdminOrgSetByPermItem", SUPER, "hbss", "hrpi_emp", "view", true));
        // Groups come straight from the perm file. With isF7, only the enabled group 100 is kept,
        // and the super user also gets just the enabled group.
        assertEquals(Set.of(100L, 101L), perm("getEmpgrpSetByPermItem", USER, "hbss", "hrpi_emp", "view"));
        assertEquals(Set.of(100L), perm("getEmpgrpSetByPermItem", USER, "hbss", "hrpi_emp", "view", true));
        assertEquals(Set.of(100L), perm("getEmpgrpSetByPermItem", SUPER, "hbss", "hrpi_emp", "view"));
        // The filter is an in-filter on the given field over the same ids that the set methods
        // return.
        assertEquals("org in [1, 2, 3]",
            text(perm("getAdminOrgQFilterByPermItem", USER, "hbss", "hrpi_emp", "view", "org", true)));
        assertEquals("org in [1, 2]",
            text(perm("getAdminOrgQFilterByPermItem", USER, "hbss", "hrpi_emp", "view", "org", true, true)));
        assertEquals("grp in [100, 101]",
            text(perm("getEmpgrpQFilterByPermItem", USER, "hbss", "hrpi_emp", "view", "grp")));
        assertEquals("grp in [100]",
            text(perm("getEmpgrpQFilterByPermItem", USER, "hbss", "hrpi_emp", "view", "grp", true)));
        // The super user needs no filter, so null comes back.
        assertNull(perm("getAdminOrgQFilterByPermItem", SUPER, "hbss", "hrpi_emp", "view", "org", true));
        assertNull(perm("getEmpgrpQFilterByPermItem", SUPER, "hbss", "hrpi_emp", "view", "grp", true));
        // With false, all four orgs come back, disabled org 3 included.
        assertEquals(List.of(1L, 2L, 3L, 4L), perm("getAllAdminOrgs", false));
        // The config comes back as a map of its stored fields. An entity with no config gives only
        // isauthconfig false.
        assertEquals(Map.of("isauthconfig", true, "filterscope", "1", "adminorgfilterfield", "adminorg",
            "isadminorgfilterenabled", true, "empgrpfilterfield", "empgroup", "bufilterfield", "hrbu"),
            perm("queryPermConfig", "hrpi_emp"));
        assertEquals(Map.of("isauthconfig", false), perm("queryPermConfig", "hrpi_card"));
    }

    /**
     * Asks whether each employee id, plus the unknown id 1005, passes the user's data rule. The
     * result maps each id to true or false.
     */
    private static Map<Object, Boolean> match(long userId) {
        QFilter[] filters = new QFilter("id", "in", new Object[] {1001L, 1002L, 1003L, 1004L, 1005L}).toArray();
        return rule("matchDataRule", userId, "hbss", "hrpi_emp", "view", filters, Map.of());
    }

    @Test
    void matchDataRuleByAdminOrgEmployeeGroupAndBusinessUnit() {
        // Only 1001 passes. 1004 fails because its unit 501 is outside the permitted unit 500.
        assertEquals(Map.of(1001L, true, 1002L, false, 1003L, false, 1004L, false, 1005L, false), match(USER));
        PermissionServiceHelper.setPermOrgs(USER, new HasPermOrgResult(true, List.of()));
        // With all-org business-unit permission, 1004 now passes as well, but the unknown 1005
        // still fails.
        assertEquals(Map.of(1001L, true, 1002L, false, 1003L, false, 1004L, true, 1005L, false), match(USER));
        // The super user passes every id, the unknown one included.
        assertEquals(Map.of(1001L, true, 1002L, true, 1003L, true, 1004L, true, 1005L, true), match(SUPER));
        // Clearing the three filter fields switches off every dimension, so USER then passes every
        // id.
        config.set("adminorgfilterfield", "");
        config.set("empgrpfilterfield", null);
        config.set("bufilterfield", null);
        assertEquals(Map.of(1001L, true, 1002L, true, 1003L, true, 1004L, true, 1005L, true), match(USER));
        // An empty filter array gives null, not an empty map.
        assertNull(rule("matchDataRule", USER, "hbss", "hrpi_emp", "view", new QFilter[0], Map.of()));
        // A filterscope other than "1" turns the rule off, and null comes back.
        config.set("filterscope", "2");
        assertNull(match(USER));
        config.set("filterscope", "1");
        // Saving a perm scheme record also turns the rule off.
        save("hbss_permscheme", "scheme", "1");
        assertNull(match(USER));
    }

    private static QFilter dataRule(long userId, Map<String, Object> customParam) {
        // Fetches the combined filter on hrpi_emp for the given user. customParam carries options
        // such as isLookUp.
        return rule("getDataRule", userId, "hbss", "hrpi_emp", "view", customParam);
    }

    @Test
    void getDataRuleAndsOneFilterPerConfiguredField() {
        QFilter filter = dataRule(USER, Map.of());
        // One in-filter per configured field, joined with AND: orgs 1 to 3 from the perm file,
        // groups 100 and 101, and unit 500. Loading employees with this filter returns only 1001.
        assertEquals("adminorg in [1, 2, 3] AND empgroup in [100, 101] AND hrbu in [500]", filter.toString());
        assertEquals(List.of(1001L), Arrays.stream(new HRBaseServiceHelper("hrpi_emp")
            .loadDynamicObjectArray(filter.toArray())).map(DynamicObject::getPkValue).toList());
        PermissionServiceHelper.setPermOrgs(USER, new HasPermOrgResult(true, List.of()));
        // All-org business-unit permission expands the unit list to the enabled orgs 1, 2 and 4.
        assertEquals("adminorg in [1, 2, 3] AND empgroup in [100, 101] AND hrbu in [1, 2, 4]",
            dataRule(USER, Map.of()).toString());
        // A config whose queryentity is hrpi_emp wins over the entity config. It names only the
        // group field, so only the group filter is built.
        DynamicObject query = save("hbss_permconfig", "queryentity", "hrpi_emp", "isauthconfig", true,
            "empgrpfilterfield", "grp");
        assertEquals("grp in [100, 101]", dataRule(USER, Map.of()).toString());
        // isLookUp true gives no filter.
        assertNull(dataRule(USER, Map.of("isLookUp", true)));
        // The super user gets no filter.
        assertNull(dataRule(SUPER, Map.of()));
        // Changing filterscope, or adding a perm scheme, turns the rule off here as well.
        query.set("filterscope", "2");
        assertNull(dataRule(USER, Map.of()));
        query.set("filterscope", "1");
        save("hbss_permscheme", "scheme", "1");
        assertNull(dataRule(USER, Map.of()));
    }

    private static String bdRule(long userId, String parentEntity, String propFullKey) {
        // Filter for a base-data property of parentEntity, reached by a dotted path.
        return text(rule("getDataRuleForBdProp", userId, "hbss", parentEntity, propFullKey, "view", Map.of()));
    }

    @Test
    void getDataRuleForBasedataProperty() {
        // Query config for hrpi_query. Its grp field does not appear in any of the expected
        // filters below.
        save("hbss_permconfig", "queryentity", "hrpi_query", "isauthconfig", true, "empgrpfilterfield", "grp");
        // remark is not a registered property, so there is no filter.
        assertNull(bdRule(USER, "hrpi_card", "remark"));
        // Uses the same dimensions as the data rule, but leaves out disabled org 3 and group 101,
        // as the isF7 sets do.
        String expected = "adminorg in [1, 2] AND empgroup in [100] AND hrbu in [500]";
        // Every path that reaches the emp property of hrpi_card gives the same filter. The path
        // may or may not end in .id, and it may start from hrpi_query or from emp's card
        // collection.
        assertEquals(expected, bdRule(USER, "hrpi_card", "emp"));
        assertEquals(expected, bdRule(USER, "hrpi_card", "emp.id"));
        assertEquals(expected, bdRule(USER, "hrpi_query", "hrpi_card.emp.id"));
        assertEquals(expected, bdRule(USER, "hrpi_emp", "card.emp.id"));
        // card points to hrpi_card, which has no config. name is not a reference. card.emp.org.id
        // goes past emp to an unregistered property. All three give null.
        assertNull(bdRule(USER, "hrpi_emp", "card"));
        assertNull(bdRule(USER, "hrpi_emp", "name.emp.id"));
        assertNull(bdRule(USER, "hrpi_emp", "card.emp.org.id"));
        // The super user, and a filterscope other than "1", both give null.
        assertNull(bdRule(SUPER, "hrpi_card", "emp"));
        config.set("filterscope", "2");
        assertNull(bdRule(USER, "hrpi_card", "emp"));
    }
}
