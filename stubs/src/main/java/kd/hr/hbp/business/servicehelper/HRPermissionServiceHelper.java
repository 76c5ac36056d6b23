// Stand-in for the HR base library's permission helper: the HR business units of the current user.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class HRPermissionServiceHelper {

    public static List<Long> getPermHROrgs(String appId, String entityNumber) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "11", appId,
            entityNumber, null).getHasPermOrgs();
    }
}
