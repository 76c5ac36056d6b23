// Stand-in for the host platform's metadata cache: entity types registered by the caller, by number.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /** The registered type, or null for an unknown number. */
    public static MainEntityType getDataEntityType(String number) {
        return TYPES.get(number);
    }
}
