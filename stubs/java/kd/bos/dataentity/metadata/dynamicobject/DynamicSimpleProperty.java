// Stand-in for the host platform (kd.bos): a plain (non-reference, non-entry) property.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
}
