/*
 * Receives business events, turns an entity event's business keys into numeric source-bill IDs,
 * records them as one pending raw row and wakes the match daemon, leaving matching and dispatch to
 * it. handleEvent always returns the interface's default result, whether the event was recorded or
 * skipped.
 */
package kd.fi.iep.event;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 事件触发API入口插件
 * <p>
 * 在 handleEvent 中仅完成：从事件的业务键提取源单据ID → INSERT raw 表 → 唤醒 MatchDaemon。
 * 不直接调用 OperationServiceHelper，匹配与派发由后台 Daemon 完成。
 * </p>
 */
public class IntellExceEventServicePlugin implements IEventServicePlugin {

    private static final Log LOGGER = LogFactory.getLog(IntellExceEventServicePlugin.class);

    /** 中间表绑定的 DBRoute：fi */
    static final DBRoute DB_ROUTE = DBRoute.of("fi");

    /**
     * Status is fixed to pending on insert, and the ID list goes into fsrcids_tag as a JSON array.
     */
    private static final String INSERT_RAW_SQL =
            "INSERT INTO t_iep_event_raw (fid, fentitynumber, foperation, fsrcids_tag, fstatus, fcreatetime) " +
                    "VALUES (?, ?, ?, ?, 'pending', ?)";

    @Override
    public Object handleEvent(KDBizEvent evt) {
        if (!(evt instanceof EntityEvent)) {
            return IEventServicePlugin.super.handleEvent(evt);
        }

        EntityEvent event = (EntityEvent) evt;
        String entityNumber = event.getEntityNumber();
        String operation = event.getOperation();

        List<String> businessKeys = event.getBusinesskeys();
        List<Long> srcIds = parseBusinessKeys(businessKeys);

        // When no key parses, nothing is written and the daemon is not woken.
        if (srcIds.isEmpty()) {
            LOGGER.warn("事件触发执行：源单据ID列表为空, entityNumber={}, operation={}",
                    entityNumber, operation);
            return IEventServicePlugin.super.handleEvent(evt);
        }

        // INSERT raw 表（fcreatetime=new Date()）
        insertRawEvent(entityNumber, operation, srcIds);

        // 唤醒匹配 Daemon
        EventMatchDaemon matchDaemon = EventDaemonStarter.getMatchDaemon();
        // The getter can return null, in which case the wakeup is skipped and only the raw row is
        // left.
        if (matchDaemon != null) {
            matchDaemon.wakeup();
        }

        return IEventServicePlugin.super.handleEvent(evt);
    }

    /**
     * 将事件写入 raw 表。
     *
     * @return 生成的 raw 记录ID（fid）
     */
    private long insertRawEvent(String entityNumber, String operation, List<Long> srcIds) {
        // Reserves one new long ID for the raw table from the platform ID generator and uses it as
        // fid.
        long[] ids = DBServiceHelper.genLongIds("t_iep_event_raw", 1);
        long rawId = ids[0];
        // For example the IDs 101 and 102 are stored as the text [101,102].
        String srcIdsJson = JSON.toJSONString(srcIds);
        DB.execute(DB_ROUTE, INSERT_RAW_SQL,
                new Object[]{rawId, entityNumber, operation, srcIdsJson, new Date()});
        return rawId;
    }

    /**
     * 解析业务键列表 → LongList，无法解析的键跳过。
     */
    private List<Long> parseBusinessKeys(List<String> businessKeys) {
        List<Long> result = new ArrayList<>();
        if (businessKeys == null) {
            return result;
        }
        // Each key is parsed on its own, so keys "101", "abc", "102" give [101, 102] with one
        // warning for abc; a null list gives an empty result.
        for (String key : businessKeys) {
            try {
                result.add(Long.parseLong(key));
            } catch (NumberFormatException e) {
                LOGGER.warn("事件触发执行：无法解析 businessKey={}", key);
            }
        }
        return result;
    }
}
