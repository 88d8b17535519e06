// Stand-in for the host platform (kd.bos): a common filter column of a list, with its default value(s).
package kd.bos.filter;

import java.util.List;

public class CommonFilterColumn extends FilterColumn {
    private String defaultValue;
    private List<Object> defaultValues;

    public CommonFilterColumn(String fieldName, String defaultValue) {
        super(fieldName);
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }
}
