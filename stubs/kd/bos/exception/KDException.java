/* Stands in for the host platform's exception type. */
package kd.bos.exception;

public class KDException extends RuntimeException {
}
