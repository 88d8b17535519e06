package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.tmc.cfm.common.enums.RateSignEnum;

/**
 * 利息计算：浮动利率与浮动利息的拆分
 */
public class InterestCalcHelper {

    /**
     * The float part of a yearly rate (in percent). A floating loan floats by rateFloatPoint
     * basis points, e.g. 50 with sign add gives 0.5 and with sign subtract -0.5. A fixed loan
     * takes the detail's own float rate, or zero without one.
     */
    public static BigDecimal getPointRate(boolean isFloatRate, String rateSign, BigDecimal rateFloatPoint, BigDecimal detailFloatRate) {
        if (!isFloatRate) {
            return detailFloatRate == null ? BigDecimal.ZERO : detailFloatRate;
        }
        if (rateFloatPoint == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal pointRate = rateFloatPoint.movePointLeft(2);
        return RateSignEnum.isSubtract(rateSign) ? pointRate.negate() : pointRate;
    }

    /**
     * The share of the interest that the float rate earns: totalInt × pointRate ÷ totalRate,
     * rounded HALF_UP to the interest's scale (at least 2). E.g. 3000 at 3.6 % with a float of
     * 0.5 gives 416.67. A zero total rate gives zero.
     */
    public static BigDecimal getPointInt(BigDecimal totalRate, BigDecimal totalInt, BigDecimal pointRate) {
        if (totalRate == null || totalInt == null || pointRate == null || totalRate.signum() == 0) {
            return BigDecimal.ZERO;
        }
        int scale = Math.max(totalInt.scale(), 2);
        return totalInt.multiply(pointRate).divide(totalRate, scale, RoundingMode.HALF_UP);
    }
}
