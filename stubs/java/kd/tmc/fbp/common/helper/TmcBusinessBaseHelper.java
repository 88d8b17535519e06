// Replacement for the maker's treasury library (kd.tmc.fbp): exchange rates kept in the store (entity bd_exrate).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * A bd_exrate row says: from its effectdate on, 1 unit of orgcur is worth excval units of cur.
 * A row with an org applies to that org only and is preferred to rows without an org, which
 * apply to every org. A pair kept only the other way round is used inverted (1 / excval).
 */
public class TmcBusinessBaseHelper {

    /**
     * Units of the target currency for 1 unit of the source currency on the date: 1 for the same
     * currency, else the latest rate effective on or before the date; no rate kept raises a
     * TmcBizException.
     */
    public static BigDecimal getExchangeRate(Long srcCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        BigDecimal rate = getExchangeRateNew(srcCurrencyId, targetCurrencyId, orgId, date);
        if (rate == null) {
            throw new TmcBizException(TmcErrorCode.COMMON, String.format(
                    "No exchange rate from currency %s to currency %s is kept for org %s on or before %s.",
                    srcCurrencyId, targetCurrencyId, orgId, date));
        }
        return rate;
    }

    /**
     * As getExchangeRate, but null when no rate is kept.
     */
    public static BigDecimal getExchangeRateNew(Long srcCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        if (srcCurrencyId == null || targetCurrencyId == null) {
            return null;
        }
        if (srcCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        Date dayEnd = DateUtils.getDataFormat(date == null ? new Date() : date, false);
        BigDecimal rate = findRate(srcCurrencyId, targetCurrencyId, orgId, dayEnd);
        if (rate != null) {
            return rate;
        }
        BigDecimal inverse = findRate(targetCurrencyId, srcCurrencyId, orgId, dayEnd);
        return inverse == null ? null : BigDecimal.ONE.divide(inverse, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal findRate(Long fromCurrencyId, Long toCurrencyId, Long orgId, Date dayEnd) {
        QFilter filter = new QFilter("orgcur", "=", fromCurrencyId)
                .and("cur", "=", toCurrencyId)
                .and("effectdate", "<=", dayEnd);
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "id,org,excval,effectdate", filter.toArray());
        DynamicObject best = null;
        boolean bestOwnOrg = false;
        for (DynamicObject row : rows) {
            BigDecimal excval = row.getBigDecimal("excval");
            if (excval == null || excval.signum() <= 0 || row.getDate("effectdate") == null) {
                continue;
            }
            long rowOrg = row.getLong("org");
            boolean ownOrg = orgId != null && rowOrg != 0L && rowOrg == orgId;
            if (!ownOrg && rowOrg != 0L) {
                continue;
            }
            if (best == null || (ownOrg && !bestOwnOrg)
                    || (ownOrg == bestOwnOrg && row.getDate("effectdate").after(best.getDate("effectdate")))) {
                best = row;
                bestOwnOrg = ownOrg;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }
}
