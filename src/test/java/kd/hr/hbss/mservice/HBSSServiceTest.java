/*
 * Exercises the IHBSSService operations end to end through the dispatch helper, on a fresh store
 * each time. Each test saves roles under a team, links persons to them and builds reporting
 * relations, then checks the lookups that read these records. The helpers share the current team
 * through a field. So team must be called before role, and every role saved afterwards belongs to
 * the last team set.
 */
package kd.hr.hbss.mservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.model.PersonRelaitionModel;

class HBSSServiceTest extends ServiceTestBase {

    /**
     * Epoch time, used as an effective date that lies before now, so new person-role links are
     * already in force when the lookups run.
     */
    private static final Date PAST = new Date(0);

    /**
     * Team set by team(long) and attached to every role that role(...) saves afterwards.
     */
    private DynamicObject team;

    /**
     * Saves a work role under the current team. isCharge together with isActive marks the main
     * charge role, and isCharge alone marks a deputy. An enable value of "0" keeps the role out of
     * the charge lookups.
     */
    private DynamicObject role(String number, boolean isCharge, boolean isActive, String enable) {
        return save("hbss_workroles", "number", number, "orgteam", team, "ischarge", isCharge, "isactive",
            isActive, "enable", enable);
    }

    /**
     * Person map in the shape the person-role calls read: the person id plus a person model of
     * "A". deletePersonRoleRelations must match that model to end a link.
     */
    private static Map<String, Object> person(long id) {
        return Map.of("id", id, "personModel", "A");
    }

    /**
     * Pulls one field from each element of a DynamicObject array, in array order, so a result can
     * be compared as a plain list.
     */
    private static List<Object> ids(Object objects, String field) {
        return Arrays.stream((DynamicObject[]) objects).map(o -> o.get(field)).toList();
    }

    /**
     * Saves a team with the given id and makes it the current team for later role saves.
     */
    private void team(long id) {
        team = save("hbss_orgteam", "id", id, "number", "T" + id, "enable", "1");
    }

    @Test
    void roleLookups() {
        team(10L);
        DynamicObject position = save("haos_position", "number", "P1");
        DynamicObject role = save("hbss_workroles", "orgteam", team, "position", position, "enable", "1");
        // An extra disabled role on a different position, so the position lookup has to match by
        // position.
        save("hbss_workroles", "orgteam", team, "position", save("haos_position"), "enable", "0");
        assertSame(role, hbss("getRoleByRoleId", role.getPkValue()));
        // The org id of a role is the id of its team, here 10.
        assertEquals(10L, (Long) hbss("getOrgIdByRoleId", role.getPkValue()));
        assertSame(position, hbss("getPositionByRoleId", role.getPkValue()));
        assertEquals(role.getPkValue(), hbss("getRoleIdByPositionId", position.getPkValue()));
        // Unknown ids give null rather than an exception.
        assertNull(hbss("getRoleIdByPositionId", 999L));
        assertNull(hbss("getOrgIdByRoleId", 999L));
    }

    @Test
    void chargeRolesOfTeam() {
        team(10L);
        // A team with no roles yet has no main charge role, so the lookup returns null.
        assertNull(hbss("getMainChargeRoleByOrgId", 10L));
        DynamicObject main = role("R1", true, true, "1");
        DynamicObject deputy = role("R2", true, false, "1");
        role("R3", true, false, "0");
        DynamicObject clerk = role("R4", false, false, "1");
        assertSame(main, hbss("getMainChargeRoleByOrgId", 10L));
        // Only the enabled deputy R2 is listed. R1 is the main role, R3 is disabled and R4 is not
        // a charge role.
        assertArrayEquals(new DynamicObject[] {deputy}, (DynamicObject[]) hbss("getNotMainChargeRoleByOrgId", 10L));
        // Starting from an ordinary role, the lookup goes through the role's team to that team's
        // main charge role.
        assertSame(main, hbss("getMainChargeRoleByRoleId", clerk.getPkValue()));
    }

    @Test
    void reportingRelationIsCreatedUpdatedEnabledAndDisabled() {
        team(10L);
        DynamicObject clerk = role("R1", false, false, "1");
        DynamicObject head = role("R2", true, true, "1");
        // No relation exists before the first create call.
        assertNull(hbss("getReportingRelationByRoleId", clerk.getPkValue()));
        // Created with the role as its own parent and disabled ("0").
        hbss("createNewReportingRelation", clerk, 10L, clerk, "0");
        DynamicObject relation = (DynamicObject) hbss("getReportingRelationByRoleId", clerk.getPkValue());
        // A second create for the same role changes the stored relation in place. The assertions
        // below see the same object, now with org 11 and parent head.
        hbss("createNewReportingRelation", clerk, 11L, head, "0");
        assertSame(relation, hbss("getReportingRelationByRoleId", clerk.getPkValue()));
        assertEquals(List.of(11L, head), List.of(relation.get("adminorg"), relation.get("parentrole")));
        // Enable and disable flip the relation's enable flag between "1" and "0" without replacing
        // the object.
        hbss("enableReportingRelation", clerk.getPkValue());
        assertEquals("1", relation.get("enable"));
        hbss("disableReportingRelation", clerk.getPkValue());
        assertEquals("0", relation.get("enable"));
    }

    @Test
    void personRoleRelationsAreAddedAndEnded() {
        team(10L);
        DynamicObject r1 = role("R1", false, false, "1");
        DynamicObject r2 = role("R2", false, false, "1");
        DynamicObject r3 = role("R3", false, false, "1");
        hbss("addNewPersonRoleRelations", r1.getPkValue(), person(1L), PAST);
        // There are three ways to add links: one role, a list of roles for one person, or a batch
        // of models that each name a role, a person and a date. Person 2 gets only r1.
        hbss("addNewPersonRolesRelations", List.of(r2.getPkValue(), r3.getPkValue()), person(1L), PAST);
        hbss("batchAddNewPersonRolesRelations", List.of(new PersonRelaitionModel(r1.getLong("id"), person(2L), PAST)));
        assertEquals(List.of(r1, r2, r3), hbss("getRoleByPersonId", 1L));
        assertEquals(List.of(r1), hbss("getRoleByPersonId", 2L));

        // Ending with person model "B" does not match the "A" links, so all three roles stay
        // current.
        hbss("deletePersonRoleRelations", r1.getPkValue(), 1L, "B", new Date());
        assertEquals(3, ((DynamicObjectCollection) hbss("getRoleByPersonId", 1L)).size());
        hbss("deletePersonRoleRelations", r1.getPkValue(), 1L, "A", new Date());
        // An end date of Long.MAX_VALUE leaves the r2 link current, as the next assertion shows.
        // The r1 link ended at the current time is gone.
        hbss("deletePersonRolesRelations", List.of(r2.getPkValue()), 1L, "A", new Date(Long.MAX_VALUE));
        assertEquals(List.of(r2, r3), hbss("getRoleByPersonId", 1L));
        // Ending r2 and r3 at the current time leaves person 1 with no current roles.
        hbss("deletePersonRolesRelations", List.of(r2.getPkValue(), r3.getPkValue()), 1L, "A", new Date());
        assertEquals(List.of(), hbss("getRoleByPersonId", 1L));
        // The history lists only ended links. Person 1 has three of them, while person 2's current
        // r1 link does not appear.
        assertEquals(List.of(r1, r2, r3), hbss("getRolesHisByPersonId", 1L));
        assertEquals(List.of(), hbss("getRolesHisByPersonId", 2L));
    }

    @Test
    void mainChargePersonsOfTeams() {
        team(10L);
        DynamicObject main10 = role("R1", true, true, "1");
        DynamicObject deputy10 = role("R2", true, false, "1");
        team(20L);
        DynamicObject main20 = role("R3", true, true, "1");
        hbss("addNewPersonRoleRelations", main10.getPkValue(), person(1L), PAST);
        hbss("addNewPersonRoleRelations", deputy10.getPkValue(), person(2L), PAST);
        hbss("addNewPersonRoleRelations", main20.getPkValue(), person(3L), PAST);
        // Person 4 is linked to the main role and then ended at PAST, so only person 1 counts for
        // team 10. Person 2 holds only the deputy role and is left out.
        hbss("addNewPersonRoleRelations", main10.getPkValue(), person(4L), PAST);
        hbss("deletePersonRoleRelations", main10.getPkValue(), 4L, "A", PAST);
        assertEquals(List.of(1L), ids(hbss("getMainChargePeoByOrgId", List.of(10L)), "person"));
        // With two teams the result holds the main charge holder of each team: person 1 for team
        // 10 and person 3 for team 20.
        assertEquals(List.of(1L, 3L), ids(hbss("getMainChargePeoByOrgId", List.of(10L, 20L)), "person"));
    }

    @Test
    void superiorsByAdministrativeReport() {
        team(10L);
        DynamicObject head = role("R1", true, true, "1");
        DynamicObject clerk = role("R2", false, false, "1");
        DynamicObject other = role("R3", false, false, "1");
        hbss("addNewPersonRoleRelations", head.getPkValue(), person(1L), PAST);
        // The clerk link carries empposorgrelId 50, which the later lookup by that id uses to pick
        // this link alone.
        hbss("addNewPersonRoleRelations", clerk.getPkValue(),
            Map.of("id", 2L, "personModel", "A", "empposorgrelId", 50L), PAST);
        hbss("addNewPersonRoleRelations", other.getPkValue(), person(2L), PAST);
        // Enabled reporting relation from clerk to head. Person 2's other role has no relation.
        hbss("createNewReportingRelation", clerk, 10L, head, "1");
        Long clerkId = clerk.getLong("id");
        Long otherId = other.getLong("id");

        // With no role or empposorgrel filter, each current role of person 2 maps to the person
        // ids of its superiors. The clerk role maps to head holder 1, and the other role maps to
        // an empty list.
        assertEquals(Map.of(clerkId, List.of(1L), otherId, List.of()),
            hbss("getSuperiorByAdministrativeReport", 2L, null, null));
        // Filtering by empposorgrel id 50 keeps only the clerk link.
        assertEquals(Map.of(clerkId, List.of(1L)), hbss("getSuperiorByAdministrativeReport", 2L, null, 50L));
        // Filtering by role id keeps only that role.
        assertEquals(Map.of(otherId, List.of()), hbss("getSuperiorByAdministrativeReport", 2L, otherId, null));
        // getSuperiors repeats the lookup for each person id. The head role of person 1 has no
        // reporting relation, so its list is empty.
        assertEquals(Map.of(2L, Map.of(clerkId, List.of(1L), otherId, List.of()), 1L, Map.of(head.getLong("id"),
            List.of())), hbss("getSuperiors", List.of(2L, 1L)));
        // getSuperiorsByParam takes one map per person, and the roleId in each map narrows the
        // roles as in the single-person lookup.
        assertEquals(Map.of(2L, Map.of(otherId, List.of())),
            hbss("getSuperiorsByParam", List.of(Map.of("id", 2L, "roleId", otherId))));
        hbss("disableReportingRelation", clerkId);
        // Once the relation is disabled, the clerk role yields no superiors.
        assertEquals(Map.of(clerkId, List.of()), hbss("getSuperiorByAdministrativeReport", 2L, clerkId, null));
    }

    @Test
    void teamsFromPermFiles() {
        team(10L);
        DynamicObject role = role("R1", false, false, "1");
        // Two perm files for user 5 overlap on org 20. A third file belongs to user 6 and must not
        // appear in the results.
        save("hbss_permfiles", "user", 5L, "adminorgs", List.of(10L, 20L), "empgroups", List.of());
        save("hbss_permfiles", "user", 5L, "adminorgs", List.of(30L, 20L), "empgroups", List.of());
        save("hbss_permfiles", "user", 6L, "adminorgs", List.of(40L), "empgroups", List.of());
        hbss("addNewPersonRoleRelations", role.getPkValue(), person(5L), PAST);
        // Returns every org from user 5's files with duplicates removed: 10, 20, 30.
        assertEquals(List.of(10L, 20L, 30L), hbss("getAllOrgListFromPermFiles", 5L));
        // While person 5 holds a role in team 10, org 10 is left out of this list. Once the link
        // ends below, it comes back.
        assertEquals(List.of(20L, 30L), hbss("getOrgListFromPermFiles", 5L));
        hbss("deletePersonRoleRelations", role.getPkValue(), 5L, "A", PAST);
        assertEquals(List.of(10L, 20L, 30L), hbss("getOrgListFromPermFiles", 5L));
    }
}
