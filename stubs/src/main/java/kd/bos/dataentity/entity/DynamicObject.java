// Stand-in for the host's dynamic object: values by property name; a reference holds the referenced object,
// get("x_id") is its id, and an entry or multi-basedata collection is never null.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty prop = type.getProperty(name);
        if (prop != null && prop.getItemType() != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(prop.getItemType(), this);
            values.put(name, rows);
            return rows;
        }
        BasedataProp ref = refProperty(name);
        if (ref != null) {
            Object target = values.get(ref.getName());
            return target instanceof DynamicObject ? ((DynamicObject) target).getPkValue() : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        BasedataProp ref = refProperty(name);
        if (ref != null) {
            values.put(ref.getName(), reference(ref, value));
        } else if (type.getProperty(name) instanceof BasedataProp && !(value instanceof DynamicObject)) {
            values.put(name, reference((BasedataProp) type.getProperty(name), value));
        } else {
            values.put(name, value);
        }
    }

    /** The reference property that an undeclared name x_id stands for, or null. */
    private BasedataProp refProperty(String name) {
        if (type.getProperty(name) != null || !name.endsWith("_id")) {
            return null;
        }
        DynamicProperty prop = type.getProperty(name.substring(0, name.length() - 3));
        return prop instanceof BasedataProp ? (BasedataProp) prop : null;
    }

    private static DynamicObject reference(BasedataProp prop, Object id) {
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || "".equals(id)) {
            return null;
        }
        DynamicObjectType refType;
        try {
            refType = EntityMetadataCache.getDataEntityType(prop.getRefEntity());
        } catch (KDException e) {
            refType = new DynamicObjectType(prop.getRefEntity());
        }
        DynamicObject target = new DynamicObject(refType);
        target.values.put("id", id);
        return target;
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v != null ? (DynamicObjectCollection) v : new DynamicObjectCollection();
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
