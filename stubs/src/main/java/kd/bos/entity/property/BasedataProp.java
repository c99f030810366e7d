// Stand-in for the host's property class of a basedata reference; its reference id is a long.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, LocaleString displayName, String refEntity) {
        super(name, "basedata", displayName, null, refEntity);
    }

    public DynamicProperty getRefIdProp() {
        return new LongProp(getName() + "_id", null);
    }
}
