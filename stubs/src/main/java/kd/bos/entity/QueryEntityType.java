// Stand-in for the host platform's query entity metadata (an entity joining several entities).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class QueryEntityType extends MainEntityType {

    public QueryEntityType(String name, IDataEntityProperty... fields) {
        super(name, fields);
    }
}
