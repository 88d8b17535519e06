package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

/**
 * Checks for handing financing bills over to the settle center's business deal.
 */
public class IfmBizDealHelper {

    /**
     * Only audited bills whose creditor is the settle center can be pushed to it. Any other bill
     * among the ids cancels the operation with an error naming the bills.
     */
    public static void validatePush2SettleCenter(IFormView view, String entity, List<Long> ids,
                                                 BeforeDoOperationEventArgs args) {
        List<String> notAudited = new ArrayList<>();
        List<String> notSettleCenter = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(entity, "id,billno,billstatus,creditortype",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            String billNo = bill.getString("billno");
            if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                notAudited.add(billNo);
            } else if (!CreditorTypeEnum.SETTLECENTER.getValue().equals(bill.getString("creditortype"))) {
                notSettleCenter.add(billNo);
            }
        }
        List<String> messages = new ArrayList<>();
        if (!notAudited.isEmpty()) {
            messages.add(ResManager.loadKDString("单据%s未审核，不能推送结算中心。", "IfmBizDealHelper_0",
                    "tmc-cfm-common", String.join(",", notAudited)));
        }
        if (!notSettleCenter.isEmpty()) {
            messages.add(ResManager.loadKDString("单据%s的债权人不是结算中心，不能推送结算中心。", "IfmBizDealHelper_1",
                    "tmc-cfm-common", String.join(",", notSettleCenter)));
        }
        if (!messages.isEmpty()) {
            view.showErrorNotification(String.join("\n", messages));
            args.setCancel(true);
        }
    }
}
