/*
 * Stands in for the host platform's data service: an in-memory store of objects per entity name
 * and id, with no database. Every property is loaded, whatever the select string names.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    /** The stored objects of one entity, by id; the save and delete stand-ins write here. */
    public static Map<Object, DynamicObject> table(String entityName) {
        return STORE.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject stored = table(entityName).get(pk);
        return stored == null ? null : stored.copy();
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return table(entityName).values().stream()
                .filter(o -> Arrays.stream(filters).allMatch(f -> f.test(o)))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }
}
