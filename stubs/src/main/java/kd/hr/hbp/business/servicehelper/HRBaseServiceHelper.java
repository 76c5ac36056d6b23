// Stand-in for the HR base library's ORM helper: keeps the objects of each entity in memory, in save order.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private static final AtomicLong LAST_ID = new AtomicLong();

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Empties every entity. */
    public static void clearAll() {
        STORE.clear();
    }

    private Map<Long, DynamicObject> objects() {
        return STORE.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject();
    }

    /** Stores the object itself; one with no id (or 0) gets a new one. */
    public DynamicObject saveOne(DynamicObject object) {
        long id = object.getLong("id");
        if (id == 0L) {
            id = LAST_ID.incrementAndGet();
        } else {
            LAST_ID.accumulateAndGet(id, Math::max);
        }
        object.set("id", id);
        objects().put(id, object);
        return object;
    }

    public DynamicObject loadSingle(Object id) {
        return id == null ? null : objects().get(Long.valueOf(id.toString()));
    }

    /** The stored objects that pass every filter (all of them for none). */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return objects().values().stream()
            .filter(o -> filters == null || Arrays.stream(filters).allMatch(f -> f.test(o)))
            .toArray(DynamicObject[]::new);
    }

    /** New flat objects holding only the selected (dotted) paths; a referenced object is given as its id. */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Arrays.stream(loadDynamicObjectArray(filters)).map(o -> {
            DynamicObject row = new DynamicObject();
            for (String field : selectFields.split(",")) {
                row.set(field.trim(), DynamicObject.idOf(o.get(field.trim())));
            }
            return row;
        }).toArray(DynamicObject[]::new);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject object : loadDynamicObjectArray(filters)) {
            objects().remove(object.getLong("id"));
        }
    }
}
