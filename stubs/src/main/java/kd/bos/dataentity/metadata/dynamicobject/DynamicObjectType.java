// Stand-in for the host's dynamic object type: a name and its properties in declaration order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** Declares a property (used by the stand-in's metadata loader). */
    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
