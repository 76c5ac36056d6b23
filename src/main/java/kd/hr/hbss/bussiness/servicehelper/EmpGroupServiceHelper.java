/*
 * Looks up the ids of enabled employee groups of an application through one shared hbss_empgroup
 * helper.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员组
 */
public class EmpGroupServiceHelper {

    private static final HRBaseServiceHelper EMPGROUP_HELPER = new HRBaseServiceHelper("hbss_empgroup");

    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        // Both conditions must hold, so only groups whose app is appNumber and whose enable is "1"
        // are returned; no match gives an empty list.
        return Arrays.stream(EMPGROUP_HELPER.loadDynamicObjectArray(new QFilter("app", "=", appNumber)
            .and(new QFilter("enable", "=", "1")).toArray())).map(o -> o.getLong("id")).collect(Collectors.toList());
    }
}
