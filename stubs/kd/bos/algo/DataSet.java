// Stand-in for the platform's kd.bos.algo.DataSet: the rows of a query, read whole.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterator<Row>, AutoCloseable {
    private final Iterator<Row> rows;
    private final boolean empty;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
        this.empty = rows.isEmpty();
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    /**
     * Closing frees nothing in this stub, unlike the platform's DataSet.
     */
    @Override
    public void close() {
    }
}
