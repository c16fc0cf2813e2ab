/*
 * Null-safe emptiness checks: a null or empty string, or a null or empty array, counts as empty.
 */
package kd.tmc.fbp.common.util;

public class EmptyUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNoEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
