/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Holds when any value of the property matches and every and-ed filter holds. */
    public boolean test(Function<String, List<Object>> values) {
        if (values.apply(property).stream().noneMatch(this::matches)) {
            return false;
        }
        return ands.stream().allMatch(f -> f.test(values));
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return compare(v, value) == 0;
            case "in":
                return value instanceof Collection && ((Collection<?>) value).stream().anyMatch(e -> compare(v, e) == 0);
            default:
                if (v == null || value == null) {
                    return false;
                }
                int c = compare(v, value);
                // Any compare type other than =, in, >, >= and < ends here as <=, while the
                // platform's QFilter also handles others such as != and like.
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    /** Two numbers compare as numbers, dates by time, else as strings; null is the smallest. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
