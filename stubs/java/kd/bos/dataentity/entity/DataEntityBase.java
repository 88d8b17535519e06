// Stand-in for the host platform (kd.bos): base of data entities, giving the primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
