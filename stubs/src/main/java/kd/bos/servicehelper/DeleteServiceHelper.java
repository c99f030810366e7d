// Stand-in for the host's delete service: removes the stored objects that match the filters.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            if (BusinessDataServiceHelper.table(entity).remove(BusinessDataServiceHelper.key(row.get("id"))) != null) {
                count++;
            }
        }
        return count;
    }
}
