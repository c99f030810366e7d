// Stand-in for the host's metadata cache: reads the classpath resource metadata/<number>.json, e.g.
// {"name":..,"displayName":..,"mainOrg":..,"billNo":..,"route":..,"fields":{"f":"text"|"long"|"basedata:ref"|
//  "mulbasedata:ref"|{"type":..,"name":..,"fields":{..}}},"operations":[{"key":..,"type":..,"name":..}]}.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = CACHE.get(number);
        if (type == null) {
            type = load(number);
            CACHE.put(number, type);
        }
        return type;
    }

    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        return getDataEntityType(number).operations;
    }

    private static MainEntityType load(String number) {
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new KDException("实体不存在: " + number);
            }
            json = JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next(), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
        LocaleString displayName = new LocaleString(json.getString("displayName"));
        MainEntityType type = json.containsKey("billNo")
                ? new BillEntityType(number, displayName, json.getString("mainOrg"), json.getString("route"), json.getString("billNo"))
                : new MainEntityType(number, displayName, json.getString("mainOrg"), json.getString("route"));
        addFields(type, json.getJSONObject("fields"));
        if (json.containsKey("operations")) {
            for (Object op : json.getJSONArray("operations")) {
                type.operations.add((JSONObject) op);
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new LongProp("id", new LocaleString("ID")));
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            JSONObject def = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String[] kind = (e.getValue() instanceof String ? (String) e.getValue() : def.getString("type")).split(":");
            String name = e.getKey();
            LocaleString displayName = new LocaleString(def.containsKey("name") ? def.getString("name") : name);
            if ("entry".equals(kind[0])) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                addFields(rowType, def.getJSONObject("fields"));
                type.addProperty(new DynamicProperty(name, "entry", displayName, rowType, null));
            } else if ("mulbasedata".equals(kind[0])) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.addProperty(new LongProp("id", new LocaleString("ID")));
                rowType.addProperty(new BasedataProp("fbasedataid", displayName, kind[1]));
                type.addProperty(new MulBasedataProp(name, displayName, rowType, kind[1]));
            } else if ("basedata".equals(kind[0])) {
                type.addProperty(new BasedataProp(name, displayName, kind[1]));
            } else if ("long".equals(kind[0])) {
                type.addProperty(new LongProp(name, displayName));
            } else if ("bigint".equals(kind[0])) {
                type.addProperty(new BigIntProp(name, displayName));
            } else {
                type.addProperty(new DynamicProperty(name, kind[0], displayName, null, null));
            }
        }
    }
}
