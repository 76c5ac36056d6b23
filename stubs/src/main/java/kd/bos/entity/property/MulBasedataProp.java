// Stand-in for the host platform's multi-select basedata property: a field referring to several objects of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MulBasedataProp implements IDataEntityProperty {

    private final String name;

    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        this.name = name;
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
