/*
 * Scheduled task that deletes event-schema failure logs older than 30 days by calling
 * EventFailLogDao.cleanExpiredLogs. It ignores the context and parameters it receives, so the
 * retention period is fixed.
 */
package kd.fi.iep.event;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 事件触发方案失败日志清理任务
 * 删除超过指定天数的失败日志
 * 
 */
public class EventFailLogCleanTask extends AbstractTask {
    
    private static final Log LOGGER = LogFactory.getLog(EventFailLogCleanTask.class);
    
    // 默认保留30天
    private static final int DEFAULT_RETENTION_DAYS = 30;

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        LOGGER.info("开始清理事件触发方案失败日志...");
        EventFailLogDao.cleanExpiredLogs(DEFAULT_RETENTION_DAYS);
    }
}
