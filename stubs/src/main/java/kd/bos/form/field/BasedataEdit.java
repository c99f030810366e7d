// Stand-in for the host's basedata (F7) edit control: keeps the filters set on it.
package kd.bos.form.field;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BasedataEdit {

    private List<QFilter> qFilters;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
