/*
 * Scheduled task that deletes rows with status done and created more than seven days before the
 * run from the raw and pending event tables, through the same fi route the event plugin writes raw
 * rows with.
 */
package kd.fi.iep.event;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 事件触发API中间表定期清理任务
 * <p>
 * 清理 t_iep_event_raw 与 t_iep_event_pending 中
 * 状态为 done 且创建时间已超过 7 天的残留数据，避免中间表无限增长。
 * </p>
 */
public class IntellExceEventCleanTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(IntellExceEventCleanTask.class);

    /**
     * Shared with the event plugin, so cleanup runs against the same database the raw inserts go
     * to.
     */
    private static final DBRoute DB_ROUTE = IntellExceEventServicePlugin.DB_ROUTE;

    private static final String DELETE_STALE_PENDING_SQL =
            "DELETE FROM t_iep_event_pending WHERE fstatus = 'done' AND fcreatetime < ?";
    private static final String DELETE_STALE_RAW_SQL =
            "DELETE FROM t_iep_event_raw WHERE fstatus = 'done' AND fcreatetime < ?";

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        LOGGER.info("开始清理IEP事件触发中间表残留数据...");
        // 保留窗口：7 天
        Calendar cal = Calendar.getInstance();
        // The cutoff is the current time minus seven calendar days; a run at noon deletes done
        // rows created before noon seven days earlier, and rows exactly at the cutoff stay.
        cal.add(Calendar.DAY_OF_MONTH, -7);
        Date sevenDaysAgo = cal.getTime();

        // 先清 raw 中 done 的残留
        DB.execute(DB_ROUTE, DELETE_STALE_RAW_SQL, new Object[]{sevenDaysAgo});

        // 再清 pending 中 done 的残留
        DB.execute(DB_ROUTE, DELETE_STALE_PENDING_SQL, new Object[]{sevenDaysAgo});

        LOGGER.info("清理IEP事件触发中间表完成, 清理了超过7天的 done 状态记录");
    }
}
