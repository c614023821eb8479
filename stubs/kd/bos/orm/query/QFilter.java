// Stand-in of the Kingdee Cosmic platform (kd.bos): a condition on a field of an entity, as SQL: "in" and the comparisons.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The condition on the column, its values added to the parameters; an empty "in" matches nothing. */
    public String toSql(String column, List<Object> params) {
        if ("in".equals(cp)) {
            Collection<?> values = (Collection<?>) value;
            params.addAll(values);
            return values.isEmpty() ? "1=0" : column + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
        }
        if (value == null) {
            return column + " is null";
        }
        params.add(value);
        return column + " " + cp + " ?";
    }
}
