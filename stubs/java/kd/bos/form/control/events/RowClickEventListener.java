// Stand-in for the host platform (kd.bos): hears row clicks on a grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
