// Stand-in for the host platform (kd.bos): a control of a form, keyed by its field or control key; keeps its must-input mark.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private final String key;
    protected final IFormView view;
    private boolean mustInput;

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
