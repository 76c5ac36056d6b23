// Stand-in for the host platform's entity metadata: an entity number and its fields by name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {

    private final String name;

    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public MainEntityType(String name, IDataEntityProperty... fields) {
        this.name = name;
        for (IDataEntityProperty field : fields) {
            this.fields.put(field.getName(), field);
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }
}
