// Replacement for the maker's treasury library (kd.tmc.fbp): one period of an interest calculation.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

import kd.tmc.fbp.common.enums.IntCategoryEnum;

public class IntBillDetailInfo {

    private Date beginDate;
    private Date endDate;
    private int days;
    private BigDecimal principle;
    /** Yearly rate in percent. */
    private BigDecimal rate;
    private BigDecimal amount;
    /** Days of the interest year (360, 365). */
    private int basisDay;
    private IntCategoryEnum intType = IntCategoryEnum.NORMAL;

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public BigDecimal getPrinciple() {
        return principle;
    }

    public void setPrinciple(BigDecimal principle) {
        this.principle = principle;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public int getBasisDay() {
        return basisDay;
    }

    public void setBasisDay(int basisDay) {
        this.basisDay = basisDay;
    }

    public IntCategoryEnum getIntType() {
        return intType == null ? IntCategoryEnum.NORMAL : intType;
    }

    public void setIntType(IntCategoryEnum intType) {
        this.intType = intType;
    }
}
