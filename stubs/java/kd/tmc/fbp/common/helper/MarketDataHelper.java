// Replacement for the maker's treasury library (kd.tmc.fbp): reference rates by day, from values kept in the store (md_referrate_value).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class MarketDataHelper {

    /**
     * For each reference rate number, the rate in force on each day from start to end (keys are
     * days at midnight). The rate in force on a day is the latest value dated on or before it.
     * Numbers with no value in force are left out.
     */
    public static Map<String, Map<Date, BigDecimal>> batchReferRate(Set<String> numbers, Date start, Date end) {
        Map<String, Map<Date, BigDecimal>> result = new HashMap<>();
        if (numbers == null || numbers.isEmpty() || start == null) {
            return result;
        }
        Date firstDay = DateUtils.getDataFormat(start, true);
        Date lastDay = DateUtils.getDataFormat(end == null ? start : end, true);
        QFilter filter = new QFilter("referrate.number", "in", numbers)
                .and("ratedate", "<=", DateUtils.getDataFormat(lastDay, false));
        Map<String, TreeMap<Date, BigDecimal>> valuesByNumber = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("md_referrate_value", "referrate.number,ratedate,rate", filter.toArray())) {
            if (row.getDate("ratedate") == null) {
                continue;
            }
            valuesByNumber.computeIfAbsent(row.getString("referrate.number"), k -> new TreeMap<>())
                    .put(DateUtils.getDataFormat(row.getDate("ratedate"), true), row.getBigDecimal("rate"));
        }
        for (Map.Entry<String, TreeMap<Date, BigDecimal>> entry : valuesByNumber.entrySet()) {
            Map<Date, BigDecimal> dayRates = new LinkedHashMap<>();
            for (Date day = firstDay; !day.after(lastDay); day = DateUtils.getNextDay(day, 1)) {
                Map.Entry<Date, BigDecimal> inForce = entry.getValue().floorEntry(day);
                if (inForce != null) {
                    dayRates.put(day, inForce.getValue());
                }
            }
            if (!dayRates.isEmpty()) {
                result.put(entry.getKey(), dayRates);
            }
        }
        return result;
    }
}
