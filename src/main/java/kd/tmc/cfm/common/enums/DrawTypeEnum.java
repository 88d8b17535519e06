/*
 * Lists the draw states of a loan bill by the string values stored on the bill.
 */
package kd.tmc.cfm.common.enums;

/**
 * Draw state of a loan bill.
 */
public enum DrawTypeEnum {

    DRAWING("drawing"),
    /**
     * LoanBillRepository accepts drawed, partpayment and allpayment as the states interest can be
     * paid on.
     */
    DRAWED("drawed"),
    PARTPAYMENT("partpayment"),
    ALLPAYMENT("allpayment"),
    CLOSEOUT("closeout");

    private final String value;

    DrawTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
