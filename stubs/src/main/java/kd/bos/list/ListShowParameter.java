// Stand-in for the host's list show parameter: keeps what was set for the host to read.
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.OpenStyle;

public class ListShowParameter {

    private String billFormId;
    private String formId;
    private final OpenStyle openStyle = new OpenStyle();
    private ListFilterParameter listFilterParameter;
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    /**
     * This is null until a parameter is set, unlike the host class, which starts with an empty
     * filter parameter that callers fill directly.
     */
    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
