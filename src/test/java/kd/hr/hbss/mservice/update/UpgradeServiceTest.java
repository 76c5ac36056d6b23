/*
 * Runs the upgrade services of kd.hr.hbss.mservice.update on the database DBRoute connects to and
 * checks the rows they leave. Each test seeds tables with plain SQL through sql, builds a service
 * by simple class name in run and reads results back with rows. emptyTables clears the tables
 * involved before every test, because all routes reach one database whose rows would otherwise
 * carry over between tests.
 */
package kd.hr.hbss.mservice.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.mulilang.GLDataServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

class UpgradeServiceTest {

    private static final DBRoute ROUTE = new DBRoute("hr");

    /**
     * T1 has a time of day (14:30), so truncation to the day shows; T1 to T3 rise in order, so
     * version 13 is the latest.
     */
    private static final Timestamp T1 = Timestamp.valueOf("2021-03-05 14:30:00");

    private static final Timestamp T2 = Timestamp.valueOf("2022-01-01 08:00:00");

    private static final Timestamp T3 = Timestamp.valueOf("2023-06-01 09:00:00");

    private static void sql(String sql, Object... params) {
        HRDBUtil.executeBatch(ROUTE, sql, Collections.singletonList(params));
    }

    private static List<List<Object>> rows(String sql) {
        List<List<Object>> rows = new ArrayList<>();
        // Each row becomes its values in column order, looked up by column name; the data set is
        // closed once read.
        try (DataSet dataSet = HRDBUtil.queryDataSet("test", ROUTE, sql, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < dataSet.getRowMeta().getFieldCount(); i++) {
                    values.add(row.get(dataSet.getRowMeta().getField(i).toString()));
                }
                rows.add(values);
            }
        }
        return rows;
    }

    private static UpgradeResult run(String service) throws Exception {
        IUpgradeService upgrade = (IUpgradeService) Class.forName("kd.hr.hbss.mservice.update." + service)
            .getDeclaredConstructor().newInstance();
        return upgrade.afterExecuteSqlWithResult("1.0", "1", "hr", "hbss_mulilang_upgrade.sql");
    }

    @BeforeEach
    void emptyTables() {
        for (String table : ("t_haos_adminorg t_haos_adminorghis t_haos_adminorghis_h t_haos_adminorghis_l "
            + "t_haos_position t_haos_positionhis t_haos_positionhis_l t_sec_user t_hbss_orgteam t_hbss_orgteamhis "
            + "t_hbss_orgteamhis_h t_hbss_orgteamhis_l t_hbss_dutyworkroles t_hbss_dutyworkroleshis "
            + "t_hbss_dutyworkroleshis_h t_hbss_dutyworkroleshis_l t_hbss_reportrelhis_h t_hbss_workroleshis_h "
            + "t_hbss_workroleshis t_hbss_permfiles").split(" ")) {
            sql("delete from " + table);
        }
    }

    @Test
    void multiLanguageRepairGoesOnPastAFailingEntity() throws Exception {
        // Only hbss_workroles is registered, with no fields, and the cache gives null for
        // hbss_orgteam. The run still reports success, recording "name" for hbss_workroles and
        // nothing for hbss_orgteam.
        EntityMetadataCache.register(new MainEntityType("hbss_workroles"));
        assertTrue(run("HRMuliLangFieldUpgradeService").isSuccess());
        assertEquals(List.of("name"), GLDataServiceHelper.getRepaired().get("hbss_workroles"));
        assertFalse(GLDataServiceHelper.getRepaired().containsKey("hbss_orgteam"));
        // With another script name the service adds "number" for the same entity, appended to the
        // earlier record: [name, number].
        new HRMuliLangFieldUpgradeService().afterExecuteSqlWithResult("1.0", "1", "hr", "blank_line.sql");
        assertEquals(List.of("name", "number"), GLDataServiceHelper.getRepaired().get("hbss_workroles"));
    }

    /**
     * One admin-org version: a history row numbered '001', a header row with the event id, and a
     * zh_CN name row keyed "l" plus the version id.
     */
    private static void adminOrgVersion(long vid, long fid, String name, Timestamp modified, Long eventId) {
        sql("insert into t_haos_adminorghis (fvid, fid, fnumber, fmodifytime) values (?, ?, '001', ?)", vid, fid,
            modified);
        sql("insert into t_haos_adminorghis_h (fvid, flmeid) values (?, ?)", vid, eventId);
        sql("insert into t_haos_adminorghis_l (fpkid, fvid, flocaleid, fname) values (?, ?, 'zh_CN', ?)",
            "l" + vid, vid, name);
    }

    /**
     * Position 5 with its duty-work-role row and one version, 51, numbered P1 and named Clerk,
     * with the caller's event id.
     */
    private static void position(Long eventId) {
        sql("insert into t_haos_position (fid) values (5)");
        sql("insert into t_hbss_dutyworkroles (fid) values (5)");
        sql("insert into t_haos_positionhis (fvid, fid, fnumber, fmodifytime, flmeid) values (51, 5, 'P1', ?, ?)",
            T1, eventId);
        sql("insert into t_haos_positionhis_l (fpkid, fvid, flocaleid, fname) values ('l51', 51, 'zh_CN', 'Clerk')");
    }

    @Test
    void orgTeamUpgradeCopiesChangedVersionsOnce() throws Exception {
        sql("insert into t_haos_adminorg (fid) values (1)");
        sql("insert into t_hbss_orgteam (fid) values (1)");
        // Versions 11 and 12 share number and name and differ in time and event; 13 changes the
        // name. Version 21 belongs to org 2, which has no adminorg or orgteam row.
        adminOrgVersion(11L, 1L, "A", T1, 101L);
        adminOrgVersion(12L, 1L, "A", T2, 102L);
        adminOrgVersion(13L, 1L, "B", T3, 103L);
        adminOrgVersion(21L, 2L, "X", T1, 201L);
        sql("insert into t_haos_adminorghis_l (fpkid, fvid, flocaleid, fname) values ('l11e', 11, 'en_US', 'A-en')");
        position(501L);
        // Running twice checks that nothing is copied again: each table below holds one row per
        // copied version.
        assertTrue(run("OrgTeamUpgradeService").isSuccess());
        assertTrue(run("OrgTeamUpgradeService").isSuccess());
        // Only 11 and 13 are copied. Numbers gain an ORG_ prefix, the event comes from the header
        // row and every copy gets team type 1010.
        assertEquals(List.of(List.of(11L, "ORG_001", 101L, T1, 1010L), List.of(13L, "ORG_001", 103L, T3, 1010L)),
            rows("select fvid, fnumber, feventid, fmodifytime, fteamtypeid from t_hbss_orgteamhis order by fvid"));
        assertEquals(List.of(List.of(11L, 101L), List.of(13L, 103L)),
            rows("select fvid, flmeid from t_hbss_orgteamhis_h order by fvid"));
        assertEquals(List.of(List.of("l11", "A"), List.of("l11e", "A-en"), List.of("l13", "B")),
            rows("select fpkid, fname from t_hbss_orgteamhis_l order by fpkid"));
        // The team takes the event of its latest copied version, 103.
        assertEquals(List.of(List.of(103L)), rows("select feventid from t_hbss_orgteam"));
        // The position version is copied the same way with a POS_ prefix, and the duty work role
        // takes event 501.
        assertEquals(List.of(List.of(51L, "POS_P1", 501L)),
            rows("select fvid, fnumber, feventid from t_hbss_dutyworkroleshis"));
        assertEquals(List.of(List.of("Clerk")), rows("select fname from t_hbss_dutyworkroleshis_l"));
        assertEquals(List.of(List.of(501L)), rows("select feventid from t_hbss_dutyworkroles"));
    }

    @Test
    void orgTeamUpgradeFailureRollsBackBothMigrations() {
        // No orgteam row, and the position version has no event id. The run then throws
        // KDException, and no org-team version or name row is left.
        sql("insert into t_haos_adminorg (fid) values (1)");
        adminOrgVersion(11L, 1L, "A", T1, 101L);
        position(null);
        assertThrows(KDException.class, () -> run("OrgTeamUpgradeService"));
        assertEquals(List.of(), rows("select fvid from t_hbss_orgteamhis"));
        assertEquals(List.of(), rows("select fvid from t_hbss_orgteamhis_l"));
    }

    private static void assertMillisFilled(String service, String table) throws Exception {
        // Row 1 leaves the millisecond columns to the schema default and gets them from its dates,
        // e.g. fbredt = T1.getTime(). Row 2 (both 0) and row 3 (7 and 5, unlike its dates) keep
        // their values.
        String insert = "insert into " + table + " (fvid, fbred, fbrled, fbredt, fbrledt) values (?, ?, ?, ?, ?)";
        sql("insert into " + table + " (fvid, fbred, fbrled) values (?, ?, ?)", 1L, T1, T2);
        sql(insert, 2L, null, T2, 0L, 0L);
        sql(insert, 3L, T1, T2, 7L, 5L);
        assertTrue(run(service).isSuccess());
        assertEquals(List.of(List.of(1L, T1.getTime(), T2.getTime()), List.of(2L, 0L, 0L), List.of(3L, 7L, 5L)),
            rows("select fvid, fbredt, fbrledt from " + table + " order by fvid"));
    }

    @Test
    void positionUpgradeFillsMillis() throws Exception {
        assertMillisFilled("PositionUpgradeService", "t_haos_positionhis");
    }

    @Test
    void roleRelUpgradeFillsMillis() throws Exception {
        assertMillisFilled("RoleRelUpgradeService", "t_hbss_reportrelhis_h");
    }

    @Test
    void workroleUpgradeFillsMillis() throws Exception {
        assertMillisFilled("WorkroleUpgradeService", "t_hbss_workroleshis_h");
    }

    @Test
    void workroleUpgrade2TruncatesDatesToTheDay() throws Exception {
        // Rows of org type 0 get both dates cut to midnight, e.g. T1's 14:30 becomes 00:00 on the
        // same day. Row 2 (type 1) is untouched. Row 3 has no start date and keeps fbsed at 08:00,
        // so the whole row stays as it was.
        String insert = "insert into t_hbss_workroleshis (fvid, fstartdate, fbsed, forgtypeid) values (?, ?, ?, ?)";
        sql(insert, 1L, T1, T2, 0L);
        sql(insert, 2L, T1, T2, 1L);
        sql(insert, 3L, null, T2, 0L);
        assertTrue(run("WorkroleUpgradeService2").isSuccess());
        // Arrays.asList, since row 3 holds a null and List.of rejects nulls.
        assertEquals(List.of(List.of(1L, Timestamp.valueOf("2021-03-05 00:00:00"),
            Timestamp.valueOf("2022-01-01 00:00:00")), List.of(2L, T1, T2), Arrays.asList(3L, null, T2)),
            rows("select fvid, fstartdate, fbsed from t_hbss_workroleshis order by fvid"));
    }

    @Test
    void userPermfileUpgradeCopiesTrueNames() throws Exception {
        // Files 1 and 3 belong to user 7, who has a true name; file 2 belongs to user 8, whose
        // true name is empty. Afterwards files 1 and 3 both carry user 7's name, replacing 'old'
        // and null, and file 2 keeps 'keep'.
        sql("insert into t_hbss_permfiles (fid, fuserid, fname) values (1, 7, 'old'), (2, 8, 'keep'), (3, 7, null)");
        sql("insert into t_sec_user (fid, ftruename) values (7, 'Alice'), (8, '')");
        assertTrue(run("UserPermfileUpgradeService").isSuccess());
        assertEquals(List.of(List.of("Alice"), List.of("keep"), List.of("Alice")),
            rows("select fname from t_hbss_permfiles order by fid"));
    }
}
