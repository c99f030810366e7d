/*
 * Runs one scheme's operations for a fixed list of matched document ids, then marks the queue
 * records that triggered it as done. The matched ids are cut into batches of a cached, clamped
 * size. Each batch becomes a separate run of the scheme execution plan, in which only the first
 * operation gets the batch ids. Queue records are marked done in a finally block, so this happens
 * whether execution succeeded, failed or found no operation entries.
 */
package kd.fi.iep.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.iep.constant.BillParamConst;

/**
 * 方案执行任务（外部单据执行用）
 * <p>
 * 每个 schemaId 一个实例，按批次执行方案操作，结束后标记 pending 记录为 done。
 */
public class EventSchemaExecuteTask implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(EventSchemaExecuteTask.class);

    /** 事件池数据库路由 */
    private static final DBRoute DB_ROUTE = DBRoute.of("fi");

    private static final int DEFAULT_BATCH_SIZE = 100;

    /** 批次大小（带缓存） */
    private static volatile Integer batchSize;
    private static final String DONE_PENDING_SQL =
            "UPDATE t_iep_event_pending SET fstatus = 'done' WHERE fid = ?";

    private final long schemaId;
    private final List<Long> matchedIds;
    private final List<Long> pendingIds;
    private final String entityNumber;
    private final String operation;

    public EventSchemaExecuteTask(long schemaId, List<Long> matchedIds,
                                  List<Long> pendingIds, String entityNumber, String operation) {
        this.schemaId = schemaId;
        this.matchedIds = matchedIds;
        this.pendingIds = pendingIds;
        this.entityNumber = entityNumber;
        this.operation = operation;
    }

    @Override
    public void run() {
        try {
            // Exceptions are logged and swallowed, so the thread running this task never sees
            // them.
            doExecute();
        } catch (Exception e) {
            LOGGER.error("EventSchemaExecuteTask: 执行异常, schemaId={}", schemaId, e);
            // 执行失败也标记 pending 为 done，避免永久重复
        } finally {
            // 标记队列 pending 为 done
            markPendingDone();
        }
    }

    /**
     * 执行方案操作
     */
    private void doExecute() {
        // 加载方案的所有操作分录
        List<EventOperInfo> allOperEntries = EventDataMatcher.loadAllOperEntries(
                Collections.singletonList(schemaId));

        if (allOperEntries.isEmpty()) {
            LOGGER.info("EventSchemaExecuteTask: 方案 {} 无操作分录", schemaId);
            return;
        }

        // 按批次执行
        for (int i = 0; i < matchedIds.size(); i += getBatchSize()) {
            int end = Math.min(i + getBatchSize(), matchedIds.size());
            // subList is a view backed by matchedIds, so that list must not change while the
            // batches run.
            List<Long> batchIds = matchedIds.subList(i, end);

            executeBatch(allOperEntries, batchIds);
        }
    }

    /**
     * 执行一个批次：构建 OperMatchResult 并调用 EventSchemaExecPlan
     */
    private void executeBatch(List<EventOperInfo> allOperEntries, List<Long> batchIds) {
        // 构建 OperMatchResult：第一个操作使用批次 ID，其余为空列表
        List<OperMatchResult> matchedEntries = new ArrayList<>();
        for (EventOperInfo operInfo : allOperEntries) {
            // Only the first operation entry receives the batch ids. Later entries get empty
            // placeholders, because the plan feeds them the previous step's surviving ids instead.
            if (matchedEntries.isEmpty()) {
                // 第一个操作使用批次 ID
                matchedEntries.add(new OperMatchResult(operInfo, batchIds));
            } else {
                // 后续操作继承上一步成功 ID，初始为空
                matchedEntries.add(new OperMatchResult(operInfo, new ArrayList<>()));
            }
        }

        // Every batch of a scheme shares this task id. The trace id comes from the clock, so two
        // batches started in the same millisecond get the same trace id.
        String taskId = "EXECUTE-" + schemaId;
        String traceId = "EXECUTE-" + System.currentTimeMillis();

        EventSchemaExecPlan execPlan = new EventSchemaExecPlan(
                schemaId, matchedEntries, taskId, traceId,
                entityNumber, operation);
        execPlan.execute();
    }

    /**
     * 将 pending 队列中的记录标记为 done
     */
    private void markPendingDone() {
        try {
            List<Object[]> doneParams = new ArrayList<>(pendingIds.size());
            for (Long id : pendingIds) {
                doneParams.add(new Object[]{id});
            }
            // One parameter row per pending id, all sent in a single batch statement. A failure
            // here is logged and does not propagate.
            DB.executeBatch(DB_ROUTE, DONE_PENDING_SQL, doneParams);
        } catch (Exception e) {
            LOGGER.error("EventSchemaExecuteTask: 标记 pending done 异常, schemaId={}", schemaId, e);
        }
    }

    private static int getBatchSize() {
        if (batchSize == null) {
            Integer param = FiBillParamUtil.getIntegerValue(
                    BillParamConst.FI_CLOUD_ID,
                    BillParamConst.IEP_APP_ID,
                    "fi.iep.event.execute.batchSize",
                    null);
            // The configured value is clamped to the range 100 to 1000. For example, 50 becomes
            // 100, 5000 becomes 1000 and 300 stays 300. The default of 100 applies only when no
            // value is set. The result is cached in a volatile static, so a changed setting takes
            // effect only after a restart.
            batchSize = param != null ? Math.max(DEFAULT_BATCH_SIZE, Math.min(param, 1000))
                    : DEFAULT_BATCH_SIZE;
        }
        return batchSize;
    }
}
