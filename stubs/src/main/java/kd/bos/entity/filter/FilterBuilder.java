// Stand-in for the host's filter builder: ANDs the condition's rows into one QFilter on the entity, and throws for a
// field the entity lacks.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final MainEntityType type;
    private final FilterCondition condition;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /**
     * Both services are dropped, so condition variables such as the current user or date stay
     * unresolved; the host builder resolves them through these services.
     */
    public void setUserService(UserService userService) {
    }

    public void setTimeService(TimeService timeService) {
    }

    public void buildFilter(boolean ignoreInvalid) {
        QFilter filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (row.getFieldName() == null || !type.getAllFields().containsKey(row.getFieldName().split("\\.")[0])) {
                throw new KDException("实体 " + type.getName() + " 不存在字段: " + row.getFieldName());
            }
            QFilter rowFilter = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            filter = filter == null ? rowFilter : filter.and(rowFilter);
        }
        filterObject = new FilterObject(filter);
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
