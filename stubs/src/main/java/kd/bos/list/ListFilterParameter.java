// Stand-in for the host's list filter parameter: keeps the filter set on it.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
