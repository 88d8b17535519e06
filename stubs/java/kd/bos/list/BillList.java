// Stand-in for the host platform (kd.bos): the grid of a list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public BillList(String key, IListView view) {
        super(key, view);
    }

    public String getBillFormId() {
        return ((IListView) view).getBillFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public void refresh() {
        ((IListView) view).refresh();
    }
}
