/*
 * Validates selected interest bills before they are written off or before a write-off is reversed.
 * Both checks read the bills by id through queryBills and sort bill numbers into lists by the
 * condition they fail. On any failure a check shows one error notification on the view and returns
 * false; if every bill passes it returns true. The caller decides from that result whether to go
 * on. Ids that match no bill are absent from the query result and go unreported.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * Checks before writing off interest bills, or reversing a write-off. The interest bill's
 * boolean "iswriteoff" says whether it has been written off.
 */
public class IntBillWriteOffHelper {

    private static final String ENTITY = "cfm_interestbill";

    /**
     * Only audited interest bills not yet written off can be written off.
     */
    public static boolean verifyCanWriteOff(IFormView view, List<Long> ids) {
        List<String> notAudited = new ArrayList<>();
        List<String> writtenOff = new ArrayList<>();
        // The else means an unaudited bill is listed only as unaudited, even if it is also written
        // off.
        for (DynamicObject bill : queryBills(ids)) {
            if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                notAudited.add(bill.getString("billno"));
            } else if (bill.getBoolean("iswriteoff")) {
                writtenOff.add(bill.getString("billno"));
            }
        }
        // Unaudited bills are reported first and return at once, so the written-off message shows
        // only when every bill is audited. E.g. with one unaudited and one written-off bill, only
        // the first message appears.
        if (!notAudited.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("利息单%s未审核，不能冲销。", "IntBillWriteOffHelper_0",
                    "tmc-cfm-common", String.join(",", notAudited)));
            return false;
        }
        if (!writtenOff.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("利息单%s已冲销，不能再次冲销。", "IntBillWriteOffHelper_1",
                    "tmc-cfm-common", String.join(",", writtenOff)));
            return false;
        }
        return true;
    }

    /**
     * Only written-off interest bills can have the write-off reversed.
     */
    public static boolean verifyCanUnWriteOff(IFormView view, List<Long> ids) {
        List<String> notWrittenOff = new ArrayList<>();
        // Audit status is not checked here; any bill with iswriteoff false blocks the reversal.
        for (DynamicObject bill : queryBills(ids)) {
            if (!bill.getBoolean("iswriteoff")) {
                notWrittenOff.add(bill.getString("billno"));
            }
        }
        if (!notWrittenOff.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("利息单%s未冲销，不能反冲销。", "IntBillWriteOffHelper_2",
                    "tmc-cfm-common", String.join(",", notWrittenOff)));
            return false;
        }
        return true;
    }

    /**
     * Reads just the four fields the two checks use.
     */
    private static List<DynamicObject> queryBills(List<Long> ids) {
        return QueryServiceHelper.query(ENTITY, "id,billno,billstatus,iswriteoff",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
