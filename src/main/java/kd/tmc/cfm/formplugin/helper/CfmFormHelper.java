/*
 * Opens the pay bill linked to the focused row of an interest bill list. It reads that row's
 * paybill id and shows a tip and stops when there is none. Otherwise it opens the pay bill list in
 * a new main tab, filtered to that one id and read only.
 */
package kd.tmc.cfm.formplugin.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Opens forms linked from the financing lists.
 */
public class CfmFormHelper {

    /**
     * Shows, in a new tab, the pay bill list holding the pay bill of the clicked interest bill.
     */
    public static void showPayBillList(HyperLinkClickArgs args, IFormView view) {
        // The view must be a list view or this cast fails; the row comes from the list's focus,
        // and args is not read.
        Object pk = ((IListView) view).getFocusRowPkId();
        DynamicObject interestBill = QueryServiceHelper.queryOne("cfm_interestbill", "id,paybill",
                new QFilter[]{new QFilter("id", "=", pk)});
        // A paybill id of 0 counts as no linked pay bill, the same as a missing interest bill.
        if (interestBill == null || interestBill.getLong("paybill") == 0L) {
            view.showTipNotification(ResManager.loadKDString("该利息单没有付款单。", "CfmFormHelper_0", "tmc-cfm-formplugin"));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cas_paybill");
        List<QFilter> qFilters = new ArrayList<>();
        // An id filter makes the list show only the linked bill.
        qFilters.add(new QFilter("id", "=", interestBill.getLong("paybill")));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        view.showForm(showParameter);
    }
}
