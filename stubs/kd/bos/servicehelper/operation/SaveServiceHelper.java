/* Stands in for the host platform's save service: stores copies in the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    private static long nextId = 1;

    /** Gives an id to an object that has none. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object.getPkValue() == null) {
                object.set("id", nextId++);
            }
            BusinessDataServiceHelper.table(object.getDynamicObjectType().getName()).put(object.getPkValue(), object.copy());
        }
    }
}
