// Stand-in for the HR base library's permission helper: the HR business units of the current user; with
// permission on all orgs, every enabled admin org in the store.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class HRPermissionServiceHelper {

    public static List<Long> getPermHROrgs(String appId, String entityNumber) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "11",
            appId, entityNumber, null);
        if (!result.hasAllOrgPerm()) {
            return result.getHasPermOrgs();
        }
        return Arrays.stream(new HRBaseServiceHelper("haos_adminorghr").loadDynamicObjectArray(
            new QFilter("enable", "=", "1").toArray())).map(o -> o.getLong("id")).toList();
    }
}
