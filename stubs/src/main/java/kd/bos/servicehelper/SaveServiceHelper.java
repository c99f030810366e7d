// Stand-in for the host's save service: stores copies of the objects, assigning ids where missing.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Object pk = obj.getPkValue();
            if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
                obj.set("id", DBServiceHelper.genLongIds(obj.getDynamicObjectType().getName(), 1)[0]);
            }
            BusinessDataServiceHelper.table(obj.getDynamicObjectType().getName())
                    .put(BusinessDataServiceHelper.key(obj.getPkValue()), BusinessDataServiceHelper.copy(obj, false));
        }
        return objects;
    }
}
