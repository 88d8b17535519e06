// Stand-in for the host platform (kd.bos): the type of a bill or base data entity, with the
// store (table) its rows are kept in.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final String store;

    public MainEntityType(String name, String store) {
        super(name);
        this.store = store;
    }

    public String getStore() {
        return store;
    }
}
