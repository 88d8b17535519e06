/*
 * Guards the push-to-pay operation on either a list or a single bill form. The caller passes the
 * before-operation event. The method reads the operation key and collects bill ids from the list
 * selection or from the open bill. It then queries each bill's audit status and pay bill, and on
 * failure shows one error and cancels the event. The view's entity must have billstatus and
 * paybill fields.
 */
package kd.tmc.cfm.formplugin.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Checks before a bill or the bills selected on a list are pushed to a pay bill.
 */
public class CfmPush2PayFormOrListHelper {

    private static final String OP_PUSH2PAY = "pushandsave2pay";

    /**
     * Only the push-to-pay operation is checked: every bill must be audited and have no pay
     * bill yet, otherwise the operation is cancelled with a message. Other operations pass.
     */
    public static void listPush2PayForwardValid(BeforeDoOperationEventArgs args, IFormView view) {
        // The event source is cast to FormOperate, so the args must come from a form operation.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (!OP_PUSH2PAY.equals(operateKey)) {
            return;
        }
        Object[] ids;
        // A list checks every selected row; a bill form checks only the bill being edited, by its
        // primary key.
        if (view instanceof IListView) {
            ids = ((IListView) view).getSelectedRows().getPrimaryKeyValues();
        } else {
            ids = new Object[]{view.getModel().getDataEntity().getPkValue()};
        }
        // With nothing selected there is nothing to check, and the operation goes on.
        if (EmptyUtil.isEmpty(ids)) {
            return;
        }
        List<String> notAudited = new ArrayList<>();
        List<String> paid = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(view.getEntityId(), "id,billno,billstatus,paybill",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                notAudited.add(bill.getString("billno"));
            } else if (bill.getLong("paybill") != 0L) {
                paid.add(bill.getString("billno"));
            }
        }
        String message = null;
        // Unaudited bills take precedence. With one unaudited and one paid bill, only the
        // unaudited message shows, and the operation is still cancelled.
        if (!notAudited.isEmpty()) {
            message = ResManager.loadKDString("单据%s未审核，不能生成付款单。", "CfmPush2PayFormOrListHelper_0",
                    "tmc-cfm-formplugin", String.join(",", notAudited));
        } else if (!paid.isEmpty()) {
            message = ResManager.loadKDString("单据%s已生成付款单，不能重复生成。", "CfmPush2PayFormOrListHelper_1",
                    "tmc-cfm-formplugin", String.join(",", paid));
        }
        if (message != null) {
            view.showErrorNotification(message);
            args.setCancel(true);
        }
    }
}
