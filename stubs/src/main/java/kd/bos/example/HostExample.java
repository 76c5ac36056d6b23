// The host's part of a short run: stores a team, its roles and their people, calls services through the
// dispatcher, runs one upgrade service on the database and prints what came back.
package kd.bos.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

public class HostExample {

    private static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject object = new DynamicObject();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return new HRBaseServiceHelper(entity).saveOne(object);
    }

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("hr", "hbss", "IHBSSService", method, args);
    }

    public static void main(String[] args) throws Exception {
        DynamicObject team = save("hbss_orgteam", "id", 100L, "number", "T100", "name", "Sales", "enable", "1");
        DynamicObject head = save("hbss_workroles", "number", "R1", "name", "Head of sales", "orgteam", team,
            "ischarge", true, "isactive", true, "enable", "1");
        DynamicObject clerk = save("hbss_workroles", "number", "R2", "name", "Sales clerk", "orgteam", team,
            "ischarge", false, "isactive", false, "enable", "1");
        call("addNewPersonRoleRelations", head.getPkValue(), Map.of("id", 7001L, "personModel", "A"), new Date());
        call("addNewPersonRoleRelations", clerk.getPkValue(), Map.of("id", 7002L, "personModel", "A"), new Date());
        call("createNewReportingRelation", clerk, 100L, head, "1");

        DynamicObject[] heads = (DynamicObject[]) call("getMainChargePeoByOrgId", List.of(100L));
        System.out.println("main charge persons of team 100: "
            + Arrays.stream(heads).map(r -> r.getString("person")).toList());
        System.out.println("superiors of person 7002 by role: " + call("getSuperiors", List.of(7002L)));

        DBRoute route = new DBRoute("hbss");
        HRDBUtil.executeBatch(route, "insert into t_hbss_permfiles (fid, fuserid, fname) values (?, ?, ?)",
            Collections.singletonList(new Object[] {1L, 7001L, null}));
        // In this stub every route key reaches the same database, so the user row written through
        // "sys" is visible to the upgrade and to the "hbss" query. On the host a route key selects
        // its own route.
        HRDBUtil.executeBatch(new DBRoute("sys"), "insert into t_sec_user (fid, ftruename) values (?, ?)",
            Collections.singletonList(new Object[] {7001L, "Alice"}));
        IUpgradeService upgrade = (IUpgradeService) Class.forName(
            "kd.hr.hbss.mservice.update.UserPermfileUpgradeService").getDeclaredConstructor().newInstance();
        System.out.println("upgrade succeeded: "
            + upgrade.afterExecuteSqlWithResult("1.0", "1", "hbss", "hbss_permfile_upgrade.sql").isSuccess());
        System.out.println("perm file 1 is named: "
            + HRDBUtil.queryDataSet("example", route, "select fname from t_hbss_permfiles where fid = ?",
                new Object[] {1L}).next().getString("fname"));
    }
}
