// Stand-in for the host's business data service: an in-memory store of DynamicObjects per entity (filled by
// SaveServiceHelper); loads return copies whose references carry the stored referenced object.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, DynamicObject> table = table(type.getName());
        for (Object id : ids) {
            DynamicObject stored = table.get(key(id));
            if (stored != null) {
                result.add(copy(stored, true));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * The selector is ignored, so every property is loaded; the host service loads only the fields
     * it lists.
     */
    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            ids.add(row.get("id"));
        }
        return load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object id, DynamicObjectType type) {
        DynamicObject[] objects = load(new Object[]{id}, type);
        return objects.length > 0 ? objects[0] : null;
    }

    public static DynamicObject loadSingle(String entity, String selector, QFilter[] filters) {
        DynamicObject[] objects = load(entity, selector, filters);
        return objects.length > 0 ? objects[0] : null;
    }

    static Map<Object, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    static List<DynamicObject> snapshot(String entity) {
        Map<Object, DynamicObject> table = table(entity);
        synchronized (table) {
            return new ArrayList<>(table.values());
        }
    }

    static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : String.valueOf(pk);
    }

    /** The stored object a reference points to, or the reference itself when nothing is stored under its id. */
    static DynamicObject stored(DynamicObject ref) {
        DynamicObject stored = table(ref.getDynamicObjectType().getName()).get(key(ref.getPkValue()));
        return stored != null ? stored : ref;
    }

    /** A deep copy; each reference becomes the stored referenced object (resolve) or an id-only reference. */
    static DynamicObject copy(DynamicObject src, boolean resolve) {
        DynamicObject to = new DynamicObject(src.getDynamicObjectType());
        for (String name : src.getDynamicObjectType().getProperties().keySet()) {
            Object v = src.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, resolve));
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject target = resolve ? stored((DynamicObject) v) : (DynamicObject) v;
                to.set(name, target != v ? copy(target, false) : ((DynamicObject) v).getPkValue());
            } else {
                to.set(name, v);
            }
        }
        return to;
    }
}
