// Replacement for the maker's treasury library (kd.tmc.fbp): account balances kept in the store (fbp_accountbalance).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;

public class BizBalanceModelHelper {

    /**
     * The latest balance (by balancedate, then id) of the account in the currency, or null when
     * none is kept. The store keeps one kind of balance, the running balance, so balanceType
     * (BalanceTypeEnum) does not narrow the lookup.
     */
    public static BizBalanceModelBean getRunningBalance(String balanceType, Long accountId, Long currencyId) {
        if (accountId == null || currencyId == null) {
            return null;
        }
        QFilter filter = new QFilter("account", "=", accountId).and("currency", "=", currencyId);
        DynamicObject latest = null;
        for (DynamicObject row : QueryServiceHelper.query("fbp_accountbalance", "id,account,currency,amount,balancedate", filter.toArray())) {
            if (latest == null || isLater(row, latest)) {
                latest = row;
            }
        }
        if (latest == null) {
            return null;
        }
        BizBalanceModelBean bean = new BizBalanceModelBean();
        bean.setAccountId(accountId);
        bean.setCurrencyId(currencyId);
        bean.setAmount(latest.getBigDecimal("amount"));
        bean.setBalanceDate(latest.getDate("balancedate"));
        return bean;
    }

    private static boolean isLater(DynamicObject row, DynamicObject than) {
        long rowTime = row.getDate("balancedate") == null ? Long.MIN_VALUE : row.getDate("balancedate").getTime();
        long thanTime = than.getDate("balancedate") == null ? Long.MIN_VALUE : than.getDate("balancedate").getTime();
        return rowTime != thanTime ? rowTime > thanTime : row.getLong("id") > than.getLong("id");
    }
}
