/*
 * Codes stored in an application's confirmstatus: registrying after an inner-unit unaudit,
 * yetreturn after a return.
 */
package kd.tmc.cfm.common.enums;

public enum ConfirmStatusEnum {
    REGISTRYING("registrying"), YETRETURN("yetreturn");

    private final String value;

    ConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
