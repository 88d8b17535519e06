// Stand-in for the host platform (kd.bos): a plain (non-reference, non-entry) property.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    /** Made without a type (a plug-in's run-time list column), it keeps any value as given. */
    public DynamicSimpleProperty() {
        kind = "any";
    }
}
