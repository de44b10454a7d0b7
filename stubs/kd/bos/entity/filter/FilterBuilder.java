/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** One QFilter per filter row. */
public class FilterBuilder {

    private final FilterCondition condition;
    private final List<QFilter> qFilters = new ArrayList<>();

    /**
     * The entity type is ignored here, and each row becomes a QFilter on its field name as
     * written, while the platform's builder resolves fields against the entity.
     */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            qFilters.add(new QFilter(row.fieldName, row.compareType, row.value));
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
