// Stand-in for the host platform (kd.bos): one row of a DataSet.
package kd.bos.algo;

public interface Row {
    Object get(String field);
}
