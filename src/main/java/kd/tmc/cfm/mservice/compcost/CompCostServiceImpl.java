/*
 * Works out each loan contract's composite financing cost and then turns those costs into yearly
 * rates. The first step sums each contract's audited fee bills and adds simple interest over the
 * term. The second step takes the first step's beans. It divides by amount × days, so it depends
 * on the first step having dropped contracts where either is zero or less.
 */
package kd.tmc.cfm.mservice.compcost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.mservice.api.CompCostService;
import kd.tmc.fbp.common.bean.CompCostBean;
import kd.tmc.fbp.common.bean.CompCostRateBean;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Composite cost of a loan contract over its term (startdate to enddate, in days, 365 a year):
 * cost = amount × interestrate% × days / 365 + the fees of its audited fee bills (cfm_feebill),
 * rate = cost ÷ amount ÷ (days / 365) × 100, e.g. 1,000,000 at 4.35 for 365 days with 10,000 of
 * fees costs 53,500, a rate of 5.35. Contracts without amount or term have no composite cost.
 */
public class CompCostServiceImpl implements CompCostService {

    private static final BigDecimal DAYS_OF_YEAR = new BigDecimal(365);

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    @Override
    public List<CompCostBean> calcCompCostForContract(List<Object> contractIds) {
        List<CompCostBean> costBeans = new ArrayList<>();
        if (EmptyUtil.isEmpty(contractIds)) {
            return costBeans;
        }
        Map<Long, BigDecimal> feeMap = new HashMap<>();
        QFilter feeFilter = new QFilter("loancontractbill", "in", contractIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // A single query fetches the fees of all requested contracts, so there is no query per
        // contract.
        for (DynamicObject fee : QueryServiceHelper.query("cfm_feebill", "loancontractbill,feeamount", feeFilter.toArray())) {
            feeMap.merge(fee.getLong("loancontractbill"), fee.getBigDecimal("feeamount"), BigDecimal::add);
        }
        for (DynamicObject contract : QueryServiceHelper.query("cfm_loancontractbill",
                "id,amount,interestrate,startdate,enddate", new QFilter[]{new QFilter("id", "in", contractIds)})) {
            BigDecimal amount = contract.getBigDecimal("amount");
            Date startDate = contract.getDate("startdate");
            Date endDate = contract.getDate("enddate");
            // Skipped contracts are left out of the result entirely, not returned with a cost of
            // zero.
            if (amount == null || amount.signum() <= 0 || startDate == null || endDate == null) {
                continue;
            }
            // The end day is not counted: a term from day 0 to day 365 gives 365 days.
            long days = ChronoUnit.DAYS.between(toLocalDate(startDate), toLocalDate(endDate));
            // An end date on or before the start date gives no term, and the contract is skipped
            // so the rate step never divides by zero.
            if (days <= 0) {
                continue;
            }
            BigDecimal interestRate = contract.getBigDecimal("interestrate");
            // A missing rate makes the cost the fees alone. Scale 10 keeps the interest exact
            // enough that the rate step's rounding dominates: 1,000,000 × 4.35 × 365 ÷ 36,500 =
            // 43,500.
            BigDecimal interest = interestRate == null ? BigDecimal.ZERO : amount.multiply(interestRate)
                    .multiply(BigDecimal.valueOf(days))
                    .divide(HUNDRED.multiply(DAYS_OF_YEAR), 10, RoundingMode.HALF_UP);
            CompCostBean costBean = new CompCostBean();
            costBean.setBillId(contract.getLong("id"));
            costBean.setAmount(amount);
            costBean.setDays(days);
            costBean.setCostAmt(interest.add(feeMap.getOrDefault(costBean.getBillId(), BigDecimal.ZERO)));
            costBeans.add(costBean);
        }
        return costBeans;
    }

    @Override
    public List<CompCostRateBean> calCompCostRateForContract(List<CompCostBean> costBeans) {
        List<CompCostRateBean> rateBeans = new ArrayList<>(costBeans.size());
        for (CompCostBean costBean : costBeans) {
            // Multiplying before the single division avoids rounding twice: 53,500 × 365 × 100 ÷
            // (1,000,000 × 365) = 5.3500.
            BigDecimal rate = costBean.getCostAmt().multiply(DAYS_OF_YEAR).multiply(HUNDRED)
                    .divide(costBean.getAmount().multiply(BigDecimal.valueOf(costBean.getDays())), 4, RoundingMode.HALF_UP);
            rateBeans.add(new CompCostRateBean(costBean.getBillId(), rate));
        }
        return rateBeans;
    }

    /**
     * The conversion uses the JVM's default zone, so days are counted in local calendar days
     * rather than 24-hour spans.
     */
    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
