// Stand-in for the host's bill-link tracker: reads the stored link records (entity botp_billlink: source entity and
// id, target entity and id) and groups the linked ids by entity number.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        return linked("t", "s", entity, ids);
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        return linked("s", "t", entity, ids);
    }

    private static Map<String, HashSet<Long>> linked(String from, String to, String entity, Long[] ids) {
        QFilter filter = new QFilter(from + "billentity", "=", entity).and(new QFilter(from + "billid", "in", ids));
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_billlink", to + "billentity," + to + "billid", filter.toArray())) {
            result.computeIfAbsent(link.getString(to + "billentity"), k -> new HashSet<>()).add(link.getLong(to + "billid"));
        }
        return result;
    }
}
