// Stand-in for the host platform (kd.bos): hears hyperlink clicks on a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
