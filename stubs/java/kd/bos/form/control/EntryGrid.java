// Stand-in for the host platform (kd.bos): the grid of an entry: column sums, selected rows, and the row-click and hyperlink
// listeners that the user (a test) fires.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public BigDecimal getSum(String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : view.getModel().getEntryEntity(getKey())) {
            BigDecimal v = row.getBigDecimal(field);
            sum = v == null ? sum : sum.add(v);
        }
        return sum;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks a row. */
    public void clickRow(int row) {
        view.getModel().setEntryCurrentRowIndex(getKey(), row);
        rowClickListeners.forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }

    /** The user clicks a hyperlink cell. */
    public void clickHyperLink(String field, int row) {
        hyperLinkListeners.forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, field, row)));
    }
}
