// Replacement for the maker's treasury library (kd.tmc.fbp): one interest period with its benchmark and float parts.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;

public class IntBillDetailExtInfo extends IntBillDetailInfo {

    private BigDecimal benchmarkInt;
    private BigDecimal floatRate;
    private BigDecimal floatInt;
    private BigDecimal totalInt;

    public BigDecimal getBenchmarkInt() {
        return benchmarkInt;
    }

    public void setBenchmarkInt(BigDecimal benchmarkInt) {
        this.benchmarkInt = benchmarkInt;
    }

    public BigDecimal getFloatRate() {
        return floatRate;
    }

    public void setFloatRate(BigDecimal floatRate) {
        this.floatRate = floatRate;
    }

    public BigDecimal getFloatInt() {
        return floatInt;
    }

    public void setFloatInt(BigDecimal floatInt) {
        this.floatInt = floatInt;
    }

    public BigDecimal getTotalInt() {
        return totalInt;
    }

    public void setTotalInt(BigDecimal totalInt) {
        this.totalInt = totalInt;
    }
}
