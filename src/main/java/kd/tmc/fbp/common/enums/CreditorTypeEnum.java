/*
 * Creditor type codes; isInnerUnit compares a stored code with innerunit, so null or any other
 * code gives false.
 */
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    INNERUNIT("innerunit");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isInnerUnit(String creditorType) {
        return INNERUNIT.getValue().equals(creditorType);
    }
}
