/*
 * Holds the one contract status this code names, stored as "done", and a test for it.
 */
package kd.tmc.cfm.common.enums;

/**
 * Status of a loan contract.
 */
public enum ContractStatusEnum {

    DONE("done");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The comparison starts from the constant, so a null status gives false.
     */
    public static boolean isDone(String value) {
        return DONE.value.equals(value);
    }
}
