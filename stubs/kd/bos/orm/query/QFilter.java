// Stand-in for the platform's kd.bos.orm.query.QFilter: property cp value, cp being =, < or in.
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

    public String toSql(List<Object> params) {
        if ("in".equals(cp)) {
            Collection<?> values = (Collection<?>) value;
            params.addAll(values);
            return "f" + property + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
        }
        params.add(value);
        return "f" + property + " " + cp + " ?";
    }
}
