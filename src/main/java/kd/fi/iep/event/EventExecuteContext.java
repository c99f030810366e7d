/*
 * Holds the values a schema run needs: task and trace ids, operator info, start time, the bill ids
 * matched by the event, and the entity number and operation that changed. Every field is set once
 * in the constructor and then only read through getters. The matchedIds list is stored as passed,
 * not copied, so any later change the caller makes to that list shows through getMatchedIds.
 */
package kd.fi.iep.event;

import java.util.Date;
import java.util.List;

/**
 * 事件驱动上下文
 * 
 * <p>该类包含了事件驱动执行所需的上下文信息，用于在方案执行时共享数据
 * 
 */
public class EventExecuteContext {

    /**
     * 任务ID
     */
    private final String taskId;

    /**
     * 操作信息
     */
    private final EventOperInfo operInfo;

    /**
     * 跟踪ID
     */
    private final String traceId;

    /**
     * 执行开始时间
     */
    private final Date execStartDate;

    /**
     * 事件匹配的单据ID列表
     */
    private final List<Long> matchedIds;

    /**
     * 变更的实体实体编码
     */
    private final String entityNumber;

    /**
     * 变更的实体操作编码
     */
    private final String operation;

    public EventExecuteContext(String taskId, EventOperInfo operInfo, String traceId,
                               Date execStartDate, List<Long> matchedIds,
                               String entityNumber, String operation) {
        this.taskId = taskId;
        this.operInfo = operInfo;
        this.traceId = traceId;
        this.execStartDate = execStartDate;
        this.matchedIds = matchedIds;
        this.entityNumber = entityNumber;
        this.operation = operation;
    }

    // ========== Getters ==========

    public String getTaskId() {
        return taskId;
    }

    public EventOperInfo getOperInfo() {
        return operInfo;
    }

    public String getTraceId() {
        return traceId;
    }

    public Date getExecStartDate() {
        return execStartDate;
    }

    public List<Long> getMatchedIds() {
        return matchedIds;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }
}
