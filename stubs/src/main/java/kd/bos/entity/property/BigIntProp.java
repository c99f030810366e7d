// Stand-in for the host's property class of a big-integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty {

    public BigIntProp(String name, LocaleString displayName) {
        super(name, "bigint", displayName, null, null);
    }
}
