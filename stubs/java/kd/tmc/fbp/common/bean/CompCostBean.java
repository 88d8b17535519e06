// Replacement for the maker's treasury library (kd.tmc.fbp): a contract's composite financing cost over its term.
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

public class CompCostBean {

    private Long billId;

    /** Principal the cost is borne on. */
    private BigDecimal amount;

    /** Term in days. */
    private long days;

    /** Interest plus fees over the term. */
    private BigDecimal costAmt;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public long getDays() {
        return days;
    }

    public void setDays(long days) {
        this.days = days;
    }

    public BigDecimal getCostAmt() {
        return costAmt;
    }

    public void setCostAmt(BigDecimal costAmt) {
        this.costAmt = costAmt;
    }
}
