// Stand-in for the host platform (kd.bos): hears that a reference field's selection list is about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
