package kd.tmc.cfm.common.repository;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 借款单数据读取
 */
public class LoanBillRepository {

    private static final String LOAN_BILL = "cfm_loanbill";

    /**
     * 可结息的借款单：已放款、部分还款、已还清
     */
    private static final List<String> PAY_INT_DRAW_TYPES = Arrays.asList("drawed", "partpayment", "allpayment");

    /**
     * The loan bills among ids that interest can be paid on, that is those drawn, partly repaid or
     * repaid. Other ids are left out, so the result may be empty.
     */
    public static DynamicObject[] getLoanBillsByPayInt(Object[] ids) {
        QFilter filter = new QFilter("id", "in", ids).and("drawtype", "in", PAY_INT_DRAW_TYPES);
        return BusinessDataServiceHelper.load(LOAN_BILL, "*", filter.toArray());
    }

    public static DynamicObject[] getLoanBillById(List<Object> ids, String fields) {
        return BusinessDataServiceHelper.load(LOAN_BILL, fields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
