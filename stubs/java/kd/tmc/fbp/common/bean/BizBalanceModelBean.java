// Replacement for the maker's treasury library (kd.tmc.fbp): one account balance read from the store.
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;
import java.util.Date;

public class BizBalanceModelBean {

    private Long accountId;
    private Long currencyId;
    private BigDecimal amount;
    private Date balanceDate;

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getBalanceDate() {
        return balanceDate;
    }

    public void setBalanceDate(Date balanceDate) {
        this.balanceDate = balanceDate;
    }
}
