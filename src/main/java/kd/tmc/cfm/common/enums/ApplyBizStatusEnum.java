/*
 * Codes stored in an application's bizstatus: applying after unaudit, returned after a return.
 */
package kd.tmc.cfm.common.enums;

public enum ApplyBizStatusEnum {
    APPLYING("applying"), RETURNED("returned");

    private final String value;

    ApplyBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
