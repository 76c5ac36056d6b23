/*
 * Finds the enabled HR business-unit control record of an application, and through that record's
 * org view finds the enabled organisation structures under it. getEnableBosOrgStructureByAppNumber
 * depends on the map built by getHrBuCaDyByAppNumber and uses its orgview entry as the view
 * filter.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人力业务单元管控（hbss_hrbuca）
 */
public class HRBUCAServiceHelper {

    private static final HRBaseServiceHelper HRBUCA_HELPER = new HRBaseServiceHelper("hbss_hrbuca");

    private static final HRBaseServiceHelper ORG_STRUCTURE_HELPER = new HRBaseServiceHelper("bos_org_structure");

    /**
     * 应用启用的人力业务单元管控，无则为空Map
     */
    public static Map<String, Object> getHrBuCaDyByAppNumber(String appNumber) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject[] hrBuCas = HRBUCA_HELPER.loadDynamicObjectArray(new QFilter("app", "=", appNumber)
            .and(new QFilter("enable", "=", "1")).toArray());
        if (hrBuCas.length > 0) {
            // Only the first matching record is copied, and only these five fields, so if several
            // enabled records share an app the rest are ignored.
            for (String field : new String[] {"id", "app", "name", "orgview", "enable"}) {
                result.put(field, hrBuCas[0].get(field));
            }
        }
        return result;
    }

    /**
     * 应用管控视图下启用的组织结构，无管控则为空数组
     */
    public static DynamicObject[] getEnableBosOrgStructureByAppNumber(String appNumber) {
        Map<String, Object> hrBuCa = getHrBuCaDyByAppNumber(appNumber);
        // An empty map means there is no enabled control for the app, so the structure query is
        // skipped entirely.
        if (hrBuCa.isEmpty()) {
            return new DynamicObject[0];
        }
        return ORG_STRUCTURE_HELPER.loadDynamicObjectArray(new QFilter("view", "=", hrBuCa.get("orgview"))
            .and(new QFilter("enable", "=", "1")).toArray());
    }
}
