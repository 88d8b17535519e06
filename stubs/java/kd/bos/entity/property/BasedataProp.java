// Stand-in for the host platform (kd.bos): a field that references a row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp() {
        kind = "ref";
    }
}
