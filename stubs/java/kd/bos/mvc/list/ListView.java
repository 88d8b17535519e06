// Stand-in for the host platform (kd.bos): an opened list of a bill form. Its rows come from the bill entity through the list's
// filters (setFilter), data provider (beforeCreateListDataProvider) and packageData; the user
// selects rows, opens a bill and clicks hyperlinks (the methods under "the user").
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * Rows are built on the first getData call (setFilter, then beforeCreateListDataProvider, then
 * packageData for each row) and kept until refresh or the "refresh" operation clears them. Here
 * they all come back as one page starting at row 0. clickHyperLink finds the row index in those
 * kept rows, so it reports row 0 when getData has not run yet.
 */
public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private Object focusRowPkId;
    private DynamicObjectCollection data;

    public ListView(ListShowParameter parameter, JSONObject meta) {
        super(parameter, meta, null);
        JSONObject columns = meta.getJSONObject("filterColumns");
        if (columns != null) {
            columns.forEach((k, v) -> filterColumns.add(new CommonFilterColumn(k, v == null ? null : v.toString())));
        }
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> event.accept((AbstractListPlugin) p));
    }

    @Override
    protected void bindData(boolean isNew) {
        fireList(p -> p.filterContainerInit(new FilterContainerInitArgs(this, new FilterContainerInitEvent(this, filterColumns))));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return Metadata.entityType(getBillFormId()).getName();
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList(key, this) : super.createControl(key);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    @Override
    public void refresh() {
        data = null;
    }

    @Override
    protected OperationResult doOperation(String key, OperateOption option) {
        if ("refresh".equals(key)) {
            refresh();
            return new OperationResult(true, "");
        }
        return Host.runOperation(key, getEntityId(), selectedRows.getPrimaryKeyValues(), option);
    }

    // ---- the user ----

    /** The rows the list shows. */
    public DynamicObjectCollection getData() {
        if (data == null) {
            List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            SetFilterEvent filterEvent = new SetFilterEvent(this, filters);
            fireList(p -> p.setFilter(filterEvent));
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(getControl("billlistap"));
            fireList(p -> p.beforeCreateListDataProvider(args));
            ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
            List<ListField> fields = meta.getJSONArray("listFields").stream().map(f -> new ListField(f.toString())).collect(Collectors.toList());
            provider.init(Metadata.entityType(getBillFormId()), fields, filterEvent.getQFilters().toArray(new QFilter[0]));
            data = provider.getData(0, Integer.MAX_VALUE);
            for (DynamicObject row : data) {
                fireList(p -> p.packageData(new PackageDataEvent(this, row)));
            }
        }
        return data;
    }

    public void selectRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The user opens a bill of the list. */
    public BillShowParameter openBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pk);
        bill.setStatus(OperationStatus.EDIT);
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(this, bill);
        fireList(p -> p.beforeShowBill(evt));
        if (!evt.isCancel()) {
            showForm(bill);
        }
        return bill;
    }

    /** The user clicks a hyperlink cell on the row of a bill. */
    public void clickHyperLink(String field, Object pk) {
        focusRowPkId = pk;
        int row = data == null ? 0 : data.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()).indexOf(pk);
        Control grid = getControl("billlistap");
        HyperLinkClickArgs args = new HyperLinkClickArgs(grid, new HyperLinkClickEvent(grid, field, row));
        fireList(p -> p.billListHyperLinkClick(args));
    }

    public Map<String, Object> getCustomParams() {
        return parameter.getCustomParams();
    }
}
