// Stand-in for the host's query service: one flat row per stored object and per row of each entry (or multi-basedata)
// that the fields, filters or order name; dotted paths follow references and entries, a reference alone gives its id.
// A view entity reads its rows from the SQL view of its name on its route.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> values : select(entity, fields, filters, orderBy)) {
            DynamicObject row = new DynamicObject(rowType);
            values.forEach(row::set);
            result.add(row);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : select(entity, fields, filters, orderBy)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    private static List<Map<String, Object>> select(String entity, String fields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> paths = new ArrayList<>();
        // Each comma-separated field is used whole as both path and column key, so "number as num"
        // is not split into field and alias as the host query service does.
        for (String field : fields.split(",")) {
            paths.add(field.trim());
        }
        List<String[]> orders = new ArrayList<>();
        for (String order : orderBy == null ? new String[0] : orderBy.split(",")) {
            if (!order.trim().isEmpty()) {
                orders.add(order.trim().split("\\s+"));
            }
        }
        List<Function<String, Object>> rows = type.getRoute() != null ? viewRows(type) : entityRows(type, paths, orders, filters);
        List<Function<String, Object>> matched = new ArrayList<>();
        for (Function<String, Object> row : rows) {
            boolean ok = true;
            for (int i = 0; filters != null && i < filters.length && ok; i++) {
                ok = filters[i] == null || filters[i].test(row);
            }
            if (ok) {
                matched.add(row);
            }
        }
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] order = orders.get(i);
            Comparator<Function<String, Object>> c = (a, b) -> QFilter.compare(a.apply(order[0]), b.apply(order[0]));
            matched.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? c.reversed() : c);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Function<String, Object> row : matched) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String path : paths) {
                values.put(path, row.apply(path));
            }
            result.add(values);
        }
        return result;
    }

    private static List<Function<String, Object>> viewRows(MainEntityType type) {
        List<Function<String, Object>> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(type.getName(), DBRoute.of(type.getRoute()), "SELECT * FROM " + type.getName(), null)) {
            for (Row row : ds) {
                rows.add(row::get);
            }
        }
        return rows;
    }

    private static List<Function<String, Object>> entityRows(MainEntityType type, List<String> paths, List<String[]> orders, QFilter[] filters) {
        Set<String> named = new HashSet<>(paths);
        for (String[] order : orders) {
            named.add(order[0]);
        }
        // a dry run on an empty row records every property the filters read
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                filters[i].test(path -> {
                    named.add(path);
                    return null;
                });
            }
        }
        List<String> expanded = new ArrayList<>();
        for (String path : named) {
            String first = path.split("\\.")[0];
            DynamicProperty prop = type.getProperty(first);
            if (path.contains(".") && prop != null && prop.getItemType() != null && !expanded.contains(first)) {
                expanded.add(first);
            }
        }
        List<Function<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.snapshot(type.getName())) {
            List<Map<String, DynamicObject>> combos = new ArrayList<>();
            combos.add(new HashMap<>());
            for (String entry : expanded) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                DynamicObjectCollection entryRows = obj.getDynamicObjectCollection(entry);
                for (Map<String, DynamicObject> combo : combos) {
                    for (int i = 0; i < Math.max(1, entryRows.size()); i++) {
                        Map<String, DynamicObject> c = new HashMap<>(combo);
                        c.put(entry, entryRows.isEmpty() ? null : entryRows.get(i));
                        next.add(c);
                    }
                }
                combos = next;
            }
            for (Map<String, DynamicObject> combo : combos) {
                rows.add(path -> value(obj, combo, path));
            }
        }
        return rows;
    }

    private static Object value(DynamicObject obj, Map<String, DynamicObject> combo, String path) {
        String[] segments = path.split("\\.");
        Object cur = obj;
        for (int i = 0; i < segments.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            if (i == 0 && combo.containsKey(segments[0])) {
                cur = combo.get(segments[0]);
                continue;
            }
            cur = ((DynamicObject) cur).get(segments[i]);
            if (cur instanceof DynamicObject && i < segments.length - 1) {
                cur = BusinessDataServiceHelper.stored((DynamicObject) cur);
            }
        }
        return cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur;
    }
}
