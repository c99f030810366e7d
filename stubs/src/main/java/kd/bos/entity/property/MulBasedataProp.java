// Stand-in for the host's property class of a multi-basedata field: a collection of rows holding fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp(String name, LocaleString displayName, DynamicObjectType itemType, String refEntity) {
        super(name, "mulbasedata", displayName, itemType, refEntity);
    }
}
