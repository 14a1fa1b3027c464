/*
 * Stand-in for the platform's query filter: a field path ("field", "entry.field", "ref.field"),
 * a comparison (= != <> > >= < <= in, not in, like, is null, is not null) and a value.
 * and/or join further filters to this one and return it. The stand-in evaluates the filter on a
 * bill of the in-memory store; a path through an entry holds when one of its rows holds, or, when
 * a row is bound (the current row of a query that returns entry rows, or the one row that the
 * filters on a bill hold for together), when that row holds.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Paths;
import kd.bos.host.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The stand-in's own evaluation on a bill; bound maps an entry name to the query's current row. */
    public boolean test(DynamicObject bill, Map<String, DynamicObject> bound) {
        boolean result = match(Paths.values(bill, property, bound));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(bill, bound);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Every field path that this filter and the filters joined to it read. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        for (Object[] nest : nests) {
            properties.addAll(((QFilter) nest[1]).getProperties());
        }
        return properties;
    }

    private boolean match(List<Object> values) {
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            boolean isNull = values.isEmpty() || values.stream().anyMatch(v -> v == null || "".equals(v));
            return "is null".equals(cp) == isNull;
        }
        for (Object v : values) {
            if (matchOne(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchOne(Object v) {
        switch (cp) {
            case "=":
                return Values.same(v, value);
            case "!=":
            case "<>":
                return !Values.same(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
                return items().stream().anyMatch(item -> Values.same(v, item));
            case "not in":
                return items().stream().noneMatch(item -> Values.same(v, item));
            case "like":
                return v != null && like(v.toString());
            default:
                throw new IllegalArgumentException("Unknown comparison: " + cp);
        }
    }

    private boolean like(String text) {
        String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(text).matches();
    }

    private List<Object> items() {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
