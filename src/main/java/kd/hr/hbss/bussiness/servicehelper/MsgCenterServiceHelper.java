/*
 * Stores and reads records of several message-centre entities, each through a helper bound to that
 * entity. Messages move through a status field: every save here sets status "0", and
 * consumeMsgToMsgCenter later sets a given message to "1". Lookups by number take the first record
 * with that number and flatten chosen fields into maps or lists, so callers get plain values
 * instead of entity objects. getAPIInfoByMsgSubNo and getDataBySub fit together: the first exposes
 * the entity and fields of a subscription's api, and the second queries that entity with those
 * fields.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 消息中心：业务动作类型、业务动作（发布）、消息模板、api函数、订阅与消息
 */
public class MsgCenterServiceHelper {

    private static final HRBaseServiceHelper ACTION_HELPER = new HRBaseServiceHelper("hbss_msgaction");

    private static final HRBaseServiceHelper SUB_HELPER = new HRBaseServiceHelper("hbss_msgsub");

    private static final HRBaseServiceHelper API_HELPER = new HRBaseServiceHelper("hbss_msgapi");

    private static final HRBaseServiceHelper MSG_HELPER = new HRBaseServiceHelper("hbss_msg");

    public static void saveActionType(DynamicObject dy) {
        // A new helper for hbss_msgactiontype is built on every call, as is the one for
        // hbss_msgprobo below, instead of being held in a field.
        new HRBaseServiceHelper("hbss_msgactiontype").saveOne(dy);
    }

    public static void saveAction(DynamicObject dy) {
        ACTION_HELPER.saveOne(dy);
    }

    public static void saveMsgProbo(DynamicObject dy) {
        new HRBaseServiceHelper("hbss_msgprobo").saveOne(dy);
    }

    /**
     * Shared by the send and receive paths. It overwrites any msgtype and status already on dy, so
     * each message saved this way starts unconsumed with status "0", and it returns the id read
     * from the object that saveOne returns.
     */
    private static long saveMsg(DynamicObject dy, String msgType) {
        dy.set("msgtype", msgType);
        dy.set("status", "0");
        return MSG_HELPER.saveOne(dy).getLong("id");
    }

    public static long sendMsgToMsgCenter(DynamicObject dy) {
        return saveMsg(dy, "send");
    }

    /**
     * Same save as sendMsgToMsgCenter except the type, but the new message id is discarded.
     */
    public static void receiveMsgToMsgCenter(DynamicObject dy) {
        saveMsg(dy, "receive");
    }

    public static void saveMsgToMsgCenter(Map<String, Object> bizMessage) {
        DynamicObject msg = MSG_HELPER.generateEmptyDynamicObject();
        // Each map entry is set as the field of the same name on the new, empty message.
        bizMessage.forEach(msg::set);
        // Set after the copy, so a status key in bizMessage never survives and the message always
        // starts at "0".
        msg.set("status", "0");
        MSG_HELPER.saveOne(msg);
    }

    public static void consumeMsgToMsgCenter(Long msgId) {
        // An unknown id is ignored silently; otherwise the message is marked consumed by setting
        // status to "1".
        DynamicObject msg = MSG_HELPER.loadSingle(msgId);
        if (msg != null) {
            msg.set("status", "1");
            MSG_HELPER.saveOne(msg);
        }
    }

    /**
     * Returns the first record whose number matches, or null when none does; if numbers repeat,
     * which one is first depends on load order.
     */
    private static DynamicObject findByNumber(HRBaseServiceHelper helper, String number) {
        DynamicObject[] objects = helper.loadDynamicObjectArray(new QFilter("number", "=", number).toArray());
        return objects.length == 0 ? null : objects[0];
    }

    private static Map<String, Object> values(DynamicObject dy, String... fields) {
        Map<String, Object> map = new HashMap<>();
        for (String field : fields) {
            map.put(field, dy.get(field));
        }
        return map;
    }

    /**
     * Unlike values, which keeps the raw field objects, this converts each field with getString,
     * the form returned by the list-of-HashMap methods below.
     */
    private static HashMap<String, String> strings(DynamicObject dy, String... fields) {
        HashMap<String, String> map = new HashMap<>();
        for (String field : fields) {
            map.put(field, dy.getString(field));
        }
        return map;
    }

    public static Map<String, Object> getSimpleActionInfo(String msgPubNo) {
        DynamicObject action = findByNumber(ACTION_HELPER, msgPubNo);
        // An unknown number yields an empty, mutable map, which getSimplePubAndSubInfo uses as its
        // not-found signal.
        return action == null ? new HashMap<>() : values(action, "id", "number", "name");
    }

    public static Map<String, Object> getSimplePubAndSubInfo(String msgPubNo) {
        Map<String, Object> result = getSimpleActionInfo(msgPubNo);
        // Subscriptions are attached only when the action exists, and they are queried by the
        // action id just read into the map, so this must follow getSimpleActionInfo.
        if (!result.isEmpty()) {
            List<Map<String, Object>> subs = new ArrayList<>();
            for (DynamicObject sub : SUB_HELPER.loadDynamicObjectArray(
                new QFilter("action", "=", result.get("id")).toArray())) {
                subs.add(values(sub, "id", "number", "name"));
            }
            // For an action with two subscriptions the map holds id, number, name and a subs list
            // of two maps, each with its own id, number and name.
            result.put("subs", subs);
        }
        return result;
    }

    public static String getXMLDescById(long id) {
        DynamicObject action = ACTION_HELPER.loadSingle(id);
        // null when no action has this id.
        return action == null ? null : action.getString("xmldesc");
    }

    public static List<HashMap<String, String>> getPubByActionId(Long actionId) {
        List<HashMap<String, String>> result = new ArrayList<>();
        for (DynamicObject probo : new HRBaseServiceHelper("hbss_msgprobo").loadDynamicObjectArray(
            new QFilter("action", "=", actionId).toArray())) {
            result.add(strings(probo, "id", "number", "name", "content"));
        }
        return result;
    }

    public static List<HashMap<String, String>> getAPIInfoByMsgSubNo(String msgSubNo) {
        List<HashMap<String, String>> result = new ArrayList<>();
        DynamicObject sub = findByNumber(SUB_HELPER, msgSubNo);
        // The list holds at most one entry; no subscription with this number, or one without a
        // linked api, gives an empty list.
        if (sub != null && sub.getDynamicObject("api") != null) {
            result.add(strings(sub.getDynamicObject("api"), "id", "number", "name", "entity", "fields"));
        }
        return result;
    }

    /**
     * api函数所属实体中符合条件的数据，param 为空时取api函数配置的字段
     */
    public static Map<String, Object> getDataBySub(Long apiId, QFilter filter, String param) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject api = API_HELPER.loadSingle(apiId);
        if (api != null) {
            // A non-empty param replaces the api's configured fields as the select list; otherwise
            // the api's own fields setting is used.
            String fields = StringUtils.isNotEmpty(param) ? param : api.getString("fields");
            // The entity to read comes from the api record itself, and a null filter is passed on
            // as a null filter array; an unknown apiId leaves the map without a data key.
            result.put("data", new HRBaseServiceHelper(api.getString("entity")).queryOriginalArray(fields,
                filter == null ? null : filter.toArray()));
        }
        return result;
    }
}
