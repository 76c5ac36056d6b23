// Stand-in for the host platform's ORM filter: a property, an operator ("=" or "in") and a value,
// AND-ed with further filters, that the in-memory store matches against its objects. As in SQL, a null
// on either side of a comparison matches nothing.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public Object getValue() {
        return value;
    }

    /** Whether the object passes this filter and every filter AND-ed to it. */
    public boolean test(DynamicObject object) {
        Object actual = object.get(property);
        boolean match;
        if ("=".equals(cp)) {
            match = same(actual, value);
        } else if ("in".equals(cp)) {
            match = values().stream().anyMatch(v -> same(actual, v));
        } else {
            throw new IllegalArgumentException("unsupported operator: " + cp);
        }
        return match && ands.stream().allMatch(f -> f.test(object));
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        List<Object> list = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean same(Object a, Object b) {
        a = DynamicObject.idOf(a);
        b = DynamicObject.idOf(b);
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp).append(' ').append(value);
        ands.forEach(f -> text.append(" AND ").append(f));
        return text.toString();
    }
}
