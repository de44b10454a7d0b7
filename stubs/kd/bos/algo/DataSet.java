/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Rows read at once; iterated once, as Iterable or as an Iterator. */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta meta;
    private final Iterator<Map<String, Object>> rows;

    public DataSet(List<String> names, List<Map<String, Object>> rows) {
        this.meta = new RowMeta(names);
        this.rows = rows.iterator();
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Does nothing in this stub; on the platform, closing a DataSet releases the resources behind
     * it.
     */
    @Override
    public void close() {
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other);
    }

    /** Every row of the left set joined with the matching rows of the right one (or nulls). */
    public static class JoinDataSet {

        private final DataSet left;
        private final DataSet right;
        private String leftField;
        private String rightField;
        private String[] selects;

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public JoinDataSet select(String[] fields) {
            this.selects = fields;
            return this;
        }

        public DataSet finish() {
            List<Row> rightRows = new ArrayList<>();
            right.forEachRemaining(rightRows::add);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Row l : left) {
                Object key = l.get(leftField);
                List<Row> matches = new ArrayList<>();
                for (Row r : rightRows) {
                    if (key != null && key.equals(r.get(rightField))) {
                        matches.add(r);
                    }
                }
                if (matches.isEmpty()) {
                    matches.add(null);
                }
                for (Row r : matches) {
                    Map<String, Object> row = new HashMap<>();
                    for (String f : selects) {
                        row.put(f, left.getRowMeta().getField(f) != null ? l.get(f) : r == null ? null : r.get(f));
                    }
                    rows.add(row);
                }
            }
            return new DataSet(List.of(selects), rows);
        }
    }
}
