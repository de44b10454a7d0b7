/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** JSON-bound: {"filterRow": [{"fieldName": ..., "compareType": "=", "value": ...}]}. */
public class FilterCondition {

    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public static class FilterRow {
        public String fieldName;
        public String compareType;
        public Object value;
    }
}
