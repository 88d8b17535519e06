// Replacement for the maker's treasury library (kd.tmc.fbp): a contract's composite cost as a yearly rate (%).
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

public class CompCostRateBean {

    private Long billId;

    private BigDecimal rateAmt;

    public CompCostRateBean(Long billId, BigDecimal rateAmt) {
        this.billId = billId;
        this.rateAmt = rateAmt;
    }

    public Long getBillId() {
        return billId;
    }

    public BigDecimal getRateAmt() {
        return rateAmt;
    }
}
