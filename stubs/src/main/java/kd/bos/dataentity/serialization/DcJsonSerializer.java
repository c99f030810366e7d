// Stand-in for the host's data-contract JSON serializer (fastjson underneath): with bean types it builds the first
// type's bean from a map; with a binder it turns a DynamicObject (references and entries nested) into JSON and back.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

public class DcJsonSerializer {

    private final List<IDataEntityType> beanTypes;
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(List<IDataEntityType> beanTypes) {
        this.beanTypes = beanTypes;
        this.binder = null;
    }

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.beanTypes = null;
        this.binder = binder;
    }

    /**
     * Empty in this stub, so the option is ignored and the JSON is the same whatever is passed,
     * whereas the host serializer applies the setting to its output.
     */
    public void setIsLocaleValueFull(boolean full) {
    }

    /**
     * Also ignored in this stub: toJson always nests referenced objects and entry rows, while the
     * host serializer honours this setting.
     */
    public void setSerializeComplexProperty(boolean serialize) {
    }

    public Object deserializeFromMap(Map<String, Object> map, Object target) throws ClassNotFoundException {
        return new JSONObject(map).toJavaObject(Class.forName(beanTypes.get(0).getName()));
    }

    public String serializeToString(DynamicObject obj, Object target) {
        return JSON.toJSONString(toJson(obj));
    }

    public Object deserializeFromString(String text, Object target) {
        return fromJson(binder.type, JSON.parseObject(text));
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (String name : obj.getDynamicObjectType().getProperties().keySet()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toJson((DynamicObject) v);
            }
            json.put(name, v);
        }
        return json;
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties().values()) {
            DynamicProperty prop = (DynamicProperty) p;
            Object v = json.get(prop.getName());
            if (v == null) {
                continue;
            }
            if (prop.getItemType() != null) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
                for (Object row : (JSONArray) v) {
                    rows.add(fromJson(prop.getItemType(), (JSONObject) row));
                }
            } else if (prop instanceof BasedataProp) {
                obj.set(prop.getName(), fromJson(EntityMetadataCache.getDataEntityType(prop.getRefEntity()), (JSONObject) v));
            } else {
                obj.set(prop.getName(), convert(prop.getKind(), v));
            }
        }
        return obj;
    }

    private static Object convert(String kind, Object v) {
        switch (kind) {
            case "long":
            case "bigint":
                return TypeUtils.castToLong(v);
            case "int":
                return TypeUtils.castToInt(v);
            case "decimal":
                return TypeUtils.castToBigDecimal(v);
            case "boolean":
                return TypeUtils.castToBoolean(v);
            case "date":
                return TypeUtils.castToDate(v);
            default:
                return v instanceof BigDecimal || v instanceof Date ? v : v.toString();
        }
    }
}
