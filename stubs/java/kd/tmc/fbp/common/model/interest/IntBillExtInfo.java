// Replacement for the maker's treasury library (kd.tmc.fbp): interest calculation with float/benchmark parts and the year rate it amounts to.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class IntBillExtInfo extends IntBillInfo {

    private List<IntBillDetailExtInfo> extDetails = new ArrayList<>();
    private BigDecimal floatInt;
    private BigDecimal benchmarkInt;

    public List<IntBillDetailExtInfo> getExtDetails() {
        return extDetails;
    }

    public void setExtDetails(List<IntBillDetailExtInfo> extDetails) {
        this.extDetails = extDetails;
    }

    /**
     * The plain details; when none are kept, the extended details (each is a detail too).
     */
    @Override
    public List<IntBillDetailInfo> getDetails() {
        List<IntBillDetailInfo> details = super.getDetails();
        if ((details == null || details.isEmpty()) && extDetails != null && !extDetails.isEmpty()) {
            return new ArrayList<>(extDetails);
        }
        return details;
    }

    public BigDecimal getFloatInt() {
        return floatInt;
    }

    public void setFloatInt(BigDecimal floatInt) {
        this.floatInt = floatInt;
    }

    public BigDecimal getBenchmarkInt() {
        return benchmarkInt;
    }

    public void setBenchmarkInt(BigDecimal benchmarkInt) {
        this.benchmarkInt = benchmarkInt;
    }

    /**
     * The yearly rate (percent) that the given interest amount is on the periods' principal:
     * amount × 100 ÷ Σ(principle × days ÷ basisDay), at scale 10 HALF_UP; 0 when the divisor is 0.
     * The extended details are used, or the plain details when there are none.
     * Example: 3000 on 1,000,000 for 30 days, basis 360 gives 3.6.
     */
    public BigDecimal calcIntYearRate(BigDecimal amount) {
        List<? extends IntBillDetailInfo> periods = extDetails != null && !extDetails.isEmpty() ? extDetails : getDetails();
        BigDecimal divisor = BigDecimal.ZERO;
        if (periods != null) {
            for (IntBillDetailInfo period : periods) {
                if (period.getPrinciple() == null || period.getBasisDay() == 0) {
                    continue;
                }
                divisor = divisor.add(period.getPrinciple().multiply(BigDecimal.valueOf(period.getDays()))
                        .divide(BigDecimal.valueOf(period.getBasisDay()), 20, RoundingMode.HALF_UP));
            }
        }
        if (amount == null || divisor.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return amount.multiply(new BigDecimal("100")).divide(divisor, 10, RoundingMode.HALF_UP);
    }
}
