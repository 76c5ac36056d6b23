/*
 * Covers the message-center calls of IHBSSService. It saves message types, actions and templates,
 * reads them back as plain maps, and follows a message from send or receive through to
 * consumption. The last test queries business rows through a subscription API record that names an
 * entity and its field list. object() builds unsaved objects, while save() from the base class
 * stores them first.
 */
package kd.hr.hbss.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class MsgCenterTest extends ServiceTestBase {

    /**
     * Builds an unsaved DynamicObject from alternating field names and values, so it expects an
     * even number of arguments.
     */
    private static DynamicObject object(Object... fieldsAndValues) {
        DynamicObject object = new DynamicObject();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return object;
    }

    @Test
    void savingMessageSetUp() {
        DynamicObject type = object("number", "T1", "name", "Hire");
        DynamicObject action = object("number", "A1", "name", "Hired", "actiontype", type);
        DynamicObject probo = object("number", "M1", "name", "Hired notice", "action", action);
        // Each save call stores the very object passed in, so the loads below return the same
        // instances.
        hbss("saveActionType", type);
        hbss("saveAction", action);
        hbss("saveMsgProbo", probo);
        assertSame(type, load("hbss_msgactiontype", type.getPkValue()));
        assertSame(action, load("hbss_msgaction", action.getPkValue()));
        assertSame(probo, load("hbss_msgprobo", probo.getPkValue()));
    }

    @Test
    void readingMessageSetUp() {
        DynamicObject action = save("hbss_msgaction", "number", "A1", "name", "Hired", "xmldesc", "<pub/>");
        // A second action with no xmldesc and no subscribers, so the lookups for A1 must not mix
        // it in.
        save("hbss_msgaction", "number", "A2", "name", "Left");
        DynamicObject probo = save("hbss_msgprobo", "number", "M1", "name", "Notice", "action", action,
            "content", "Welcome");
        DynamicObject api = save("hbss_msgapi", "number", "API1", "name", "Persons", "entity", "hrpi_person",
            "fields", "id,name");
        DynamicObject sub = save("hbss_msgsub", "number", "S1", "name", "Payroll", "action", action, "api", api);
        Map<String, Object> info = Map.of("id", action.getPkValue(), "number", "A1", "name", "Hired");
        // The simple info holds only id, number and name.
        assertEquals(info, hbss("getSimpleActionInfo", "A1"));
        // The pub-and-sub info adds the action's subscriptions, each again as id, number and name.
        assertEquals(Map.of("id", action.getPkValue(), "number", "A1", "name", "Hired", "subs",
            List.of(Map.of("id", sub.getPkValue(), "number", "S1", "name", "Payroll"))),
            hbss("getSimplePubAndSubInfo", "A1"));
        assertEquals("<pub/>", hbss("getXMLDescById", action.getLong("id")));
        // The templates of an action come back with a string id and their content.
        assertEquals(List.of(Map.of("id", probo.getString("id"), "number", "M1", "name", "Notice", "content",
            "Welcome")), hbss("getPubByActionId", action.getPkValue()));
        assertEquals(List.of(Map.of("id", api.getString("id"), "number", "API1", "name", "Persons", "entity",
            "hrpi_person", "fields", "id,name")), hbss("getAPIInfoByMsgSubNo", "S1"));
        // Unknown ids or numbers give empty lists or maps, and a null XML description.
        assertEquals(List.of(), hbss("getPubByActionId", 999L));
        assertEquals(Map.of(), hbss("getSimpleActionInfo", "none"));
        assertEquals(Map.of(), hbss("getSimplePubAndSubInfo", "none"));
        assertEquals(List.of(), hbss("getAPIInfoByMsgSubNo", "none"));
        assertNull(hbss("getXMLDescById", 999L));
    }

    @Test
    void messagesAreSentReceivedSavedAndConsumed() {
        DynamicObject sent = object("action", 1L, "content", "hello");
        // Sending stores the object under hbss_msg, sets msgtype to "send" and status to "0", and
        // returns the new id.
        long id = hbss("sendMsgToMsgCenter", sent);
        assertSame(sent, load("hbss_msg", id));
        assertEquals(List.of("send", "0"), List.of(sent.get("msgtype"), sent.get("status")));
        DynamicObject received = object("content", "in");
        // Receiving sets msgtype to "receive", with the same status "0".
        hbss("receiveMsgToMsgCenter", received);
        assertEquals(List.of("receive", "0"), List.of(received.get("msgtype"), received.get("status")));
        // Saving from a map creates a new record. The test reads it at the id right after the
        // received message, which relies on ids being handed out in order.
        hbss("saveMsgToMsgCenter", Map.of("content", "map", "msgtype", "send"));
        DynamicObject saved = load("hbss_msg", received.getLong("id") + 1);
        assertEquals(List.of("map", "send", "0"),
            List.of(saved.get("content"), saved.get("msgtype"), saved.get("status")));
        // Consuming by id sets status "1" on that message only, and the received message stays at
        // "0".
        hbss("consumeMsgToMsgCenter", id);
        assertEquals("1", sent.get("status"));
        assertEquals("0", received.get("status"));
    }

    @Test
    void businessDataBySubscriptionApi() {
        DynamicObject dept = save("haos_adminorghr", "name", "Sales");
        save("hrpi_person", "id", 1L, "name", "Ann", "dept", dept, "age", 30);
        save("hrpi_person", "id", 2L, "name", "Bob", "dept", dept, "age", 40);
        DynamicObject api = save("hbss_msgapi", "number", "API1", "entity", "hrpi_person", "fields", "id,name");
        // The filter age = 40 keeps Bob. The rows carry only the fields listed on the API, so age
        // comes back null.
        Map<String, Object> result = hbss("getDataBySub", api.getPkValue(), new QFilter("age", "=", 40), null);
        DynamicObject[] rows = (DynamicObject[]) result.get("data");
        assertEquals(List.of(List.of(2L, "Bob", false)), Arrays.stream(rows).map(r ->
            List.of(r.get("id"), r.get("name"), r.get("age") != null)).toList());
        // A field string passed in replaces the API's field list. Spaces after commas are
        // accepted, and dept.name resolves through the reference.
        result = hbss("getDataBySub", api.getPkValue(), null, "name, dept.name, dept");
        rows = (DynamicObject[]) result.get("data");
        assertEquals(List.of("Ann", "Sales", dept.getPkValue()),
            List.of(rows[0].get("name"), rows[0].get("dept.name"), rows[0].get("dept")));
        assertEquals(2, rows.length);
    }
}
