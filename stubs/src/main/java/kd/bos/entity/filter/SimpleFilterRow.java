// Stand-in for the host's stored filter row: a field name, a compare type (=, !=, <, <=, >, >=, in) and a value.
package kd.bos.entity.filter;

public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private Object value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
