/* Stands in for the host platform's delete service: removes from the in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static void delete(String entityName, QFilter[] filters) {
        BusinessDataServiceHelper.table(entityName).values()
                .removeIf(o -> Arrays.stream(filters).allMatch(f -> f.test(o)));
    }
}
