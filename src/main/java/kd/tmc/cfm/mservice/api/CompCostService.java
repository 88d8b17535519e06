package kd.tmc.cfm.mservice.api;

import java.util.List;

import kd.tmc.fbp.common.bean.CompCostBean;
import kd.tmc.fbp.common.bean.CompCostRateBean;

/**
 * Composite financing cost of loan contracts.
 */
public interface CompCostService {

    /**
     * The cost of each contract over its term; contracts whose cost cannot be worked out are left
     * out.
     */
    List<CompCostBean> calcCompCostForContract(List<Object> contractIds);

    /**
     * The costs as yearly rates (%) of the contracts' amounts.
     */
    List<CompCostRateBean> calCompCostRateForContract(List<CompCostBean> costBeans);
}
