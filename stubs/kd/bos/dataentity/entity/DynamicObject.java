/* Stands in for the host platform's data object: an in-memory property bag with a type. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String prop) {
        return values.get(prop);
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    public boolean containsProperty(String prop) {
        return values.containsKey(prop);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String prop) {
        Object value = get(prop);
        return value == null ? null : value.toString();
    }

    public long getLong(String prop) {
        Object value = get(prop);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String prop) {
        Object value = get(prop);
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }

    public BigDecimal getBigDecimal(String prop) {
        Object value = get(prop);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        return (DynamicObjectCollection) values.computeIfAbsent(prop,
                k -> new DynamicObjectCollection(new DynamicObjectType(type.getName() + "." + k)));
    }

    /** A copy as the store hands it out: entry rows copied, references kept. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((prop, value) -> copy.set(prop, value instanceof DynamicObjectCollection ?
                ((DynamicObjectCollection) value).copy() : value));
        return copy;
    }

    /** Prints a reference as entity#id, so that only this object's own values are shown. */
    @Override
    public String toString() {
        return type.getName() + values.entrySet().stream().map(e -> e.getKey() + "=" + (e.getValue() instanceof DynamicObject ?
                ((DynamicObject) e.getValue()).type.getName() + "#" + ((DynamicObject) e.getValue()).getPkValue() : e.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
