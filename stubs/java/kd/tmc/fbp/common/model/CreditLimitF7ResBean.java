// Replacement for the maker's treasury library (kd.tmc.fbp): result of picking a credit limit (kept as JSON in the page cache).
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

public class CreditLimitF7ResBean {

    private Long creditLimitId;
    /** The share of the loan taken by the credit limit, as a percentage (80 = 80 %). */
    private BigDecimal creditRatio;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public BigDecimal getCreditRatio() {
        return creditRatio;
    }

    public void setCreditRatio(BigDecimal creditRatio) {
        this.creditRatio = creditRatio;
    }
}
