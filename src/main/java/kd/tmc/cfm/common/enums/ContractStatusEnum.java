/*
 * Code stored in a contract's contractstatus; the unaudit tests expect updating there.
 */
package kd.tmc.cfm.common.enums;

public enum ContractStatusEnum {
    UPDATING("updating");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
