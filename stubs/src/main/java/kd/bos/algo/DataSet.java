// Stand-in for the host platform's data set: the rows of one query, read in full when it runs.
package kd.bos.algo;

import java.util.Iterator;

public class DataSet implements AutoCloseable {

    private final RowMeta rowMeta;

    private final Iterator<Row> rows;

    public DataSet(RowMeta rowMeta, Iterator<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    @Override
    public void close() {
    }
}
