// Stand-in for the host platform (kd.bos): a closable, iterable query result.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(r -> (Row) r::get).collect(Collectors.toList()).iterator();
    }

    /**
     * Empty here; the platform DataSet releases query resources.
     */
    @Override
    public void close() {
    }
}
