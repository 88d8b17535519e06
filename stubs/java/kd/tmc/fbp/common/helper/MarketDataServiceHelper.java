// Replacement for the maker's treasury library (kd.tmc.fbp): the reference rate of one date, from values kept in the store (md_referrate_value).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class MarketDataServiceHelper {

    /**
     * The rate of the reference rate with this number on the date: the latest value dated on or
     * before that day, or with exactDate only a value dated that very day; null when none.
     */
    public static BigDecimal referRate(String number, Date date, boolean exactDate) {
        if (number == null || date == null) {
            return null;
        }
        QFilter filter = new QFilter("referrate.number", "=", number)
                .and("ratedate", "<=", DateUtils.getDataFormat(date, false));
        if (exactDate) {
            filter.and("ratedate", ">=", DateUtils.getDataFormat(date, true));
        }
        DynamicObject latest = null;
        for (DynamicObject row : QueryServiceHelper.query("md_referrate_value", "ratedate,rate", filter.toArray())) {
            if (row.getDate("ratedate") != null && (latest == null || !row.getDate("ratedate").before(latest.getDate("ratedate")))) {
                latest = row;
            }
        }
        return latest == null ? null : latest.getBigDecimal("rate");
    }
}
