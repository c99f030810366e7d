// Stand-in for the host's ORM helper: the entity type of a bean class is named by the class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    public static IDataEntityType getDataEntityType(Class<?> beanClass) {
        return new DynamicObjectType(beanClass.getName());
    }
}
