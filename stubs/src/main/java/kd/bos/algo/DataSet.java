// Stand-in for the Kingdee Cosmic platform interface kd.bos.algo.DataSet (written from this project's calls).
package kd.bos.algo;

/** Rows read once, front to back (hasNext/next or for-each); copy() gives a fresh pass over the same rows. */
public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    DataSet copy();

    /** Rows left to read; with distinct, the number of different values of the field among them. */
    int count(String field, boolean distinct);

    String[] getFieldNames();

    JoinDataSet join(DataSet right);

    boolean isEmpty();

    @Override
    void close();
}
