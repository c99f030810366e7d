// Stand-in for the host's serialisation binder: the dynamic object type that JSON is bound to.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

    final DynamicObjectType type;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
    }
}
