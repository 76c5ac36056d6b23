// Stand-in for the host platform's multi-language data repair job: refuses an entity that is not in the
// metadata, else records the repair where a caller can read it.
package kd.bos.servicehelper.mulilang;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class GLDataServiceHelper {

    private static final Map<String, List<String>> REPAIRED = new ConcurrentHashMap<>();

    public static long getDefaultLocaleId() {
        return 1L;
    }

    public static void repairData(String entityNumber, List<String> fields, long localeId, boolean repairAll) {
        if (EntityMetadataCache.getDataEntityType(entityNumber) == null) {
            throw new KDException(null, new ErrorCode("bos.metadata", "entity %s not found"), entityNumber);
        }
        REPAIRED.put(entityNumber, fields);
    }

    /** Entity number -> the fields of its last repair. */
    public static Map<String, List<String>> getRepaired() {
        return REPAIRED;
    }
}
