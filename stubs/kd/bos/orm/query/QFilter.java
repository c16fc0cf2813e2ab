/* Stands in for the host platform's query filter: "=" or "in" on one property. */
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A reference value matches by its pk. */
    public boolean test(DynamicObject object) {
        Object actual = object.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        return "in".equals(cp) ? ((Collection<?>) value).contains(actual) : Objects.equals(value, actual);
    }
}
