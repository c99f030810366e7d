// Stand-in for the host's property class of a long field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    public LongProp(String name, LocaleString displayName) {
        super(name, "long", displayName, null, null);
    }
}
