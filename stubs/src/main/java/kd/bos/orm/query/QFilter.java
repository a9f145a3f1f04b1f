// Stand-in of the host platform: a query condition ("=" or "in") with further conditions joined
// by and/or from left to right; a joined filter counts as one term. Values compare by their id or
// text form, and 1 and true are alike.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> terms = new ArrayList<>();
    private final List<Boolean> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return join(true, filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return join(false, filter);
    }

    private QFilter join(boolean and, QFilter filter) {
        ands.add(and);
        terms.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The properties this filter and its joined filters read. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        terms.forEach(t -> properties.addAll(t.getProperties()));
        return properties;
    }

    /** Whether a row, given as a reader of property values, meets the filter. */
    public boolean test(Function<String, Object> row) {
        String actual = text(row.apply(property));
        // Every cp other than "in" tests equality here, while the platform's QFilter also compares
        // with ">", "<", "!=", "like" and more.
        boolean result = "in".equals(cp)
            ? (value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value).stream()
                .anyMatch(v -> text(v).equals(actual))
            : text(value).equals(actual);
        for (int i = 0; i < terms.size(); i++) {
            boolean term = terms.get(i).test(row);
            result = ands.get(i) ? result && term : result || term;
        }
        return result;
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        String text = String.valueOf(value);
        return "true".equals(text) ? "1" : "false".equals(text) ? "0" : text;
    }
}
