/*
 * Runs an ordered chain of operation steps for one scheme and returns the results of the steps
 * that failed. Each step gets a context and an executor: a voucher-batch executor when the target
 * entity defines the step's operation as a voucher type, otherwise a general executor. Only the
 * first entry's matched ids are used as input. Every later step receives the ids of the previous
 * step minus the source ids that step reported as failed. The chain stops as soon as a step has no
 * ids left. After the run, one notification is sent with whatever failures were gathered.
 */
package kd.fi.iep.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.event.impl.EventGeneralExecutor;
import kd.fi.iep.event.impl.EventVchBatchExecutor;

/**
 * 方案执行计划
 * <p>
 * 按顺序执行方案下的操作步骤。第一个操作使用匹配结果中的 matchedIds，
 * 后续操作继承上一步的成功 ID（排除 failSrcBillIds）。
 * <p>
 * 使用方式：
 * <pre>
 * EventSchemaExecPlan execPlan = new EventSchemaExecPlan(schemaId, matchedEntries, taskId, traceId,
 *         entityNumber, operation);
 * execPlan.execute();
 * </pre>
 */
public class EventSchemaExecPlan {

    private static final Log LOGGER = LogFactory.getLog(EventSchemaExecPlan.class);

    private final long schemaId;
    private final List<OperMatchResult> matchedEntries;
    private final String taskId;
    private final String traceId;
    private final String entityNumber;
    private final String operation;

    /** 方案开始执行时间（方案级公共时间戳） */
    private Date execStartDate;

    public EventSchemaExecPlan(long schemaId, List<OperMatchResult> matchedEntries,
                               String taskId, String traceId,
                               String entityNumber, String operation) {
        this.schemaId = schemaId;
        this.matchedEntries = matchedEntries;
        this.taskId = taskId;
        this.traceId = traceId;
        this.entityNumber = entityNumber;
        this.operation = operation;
    }

    /**
     * 执行方案
     *
     * @return 失败结果列表
     */
    public List<ExecuteResult> execute() {
        // The start time is set before the empty check, so it exists even when nothing runs. The
        // same value goes into every step's context, so all steps of one run share one timestamp.
        this.execStartDate = new Date();
        if (matchedEntries.isEmpty()) {
            LOGGER.warn("EventSchemaExecPlan: 方案 {} 无可执行操作，跳过", schemaId);
            // An empty entry list returns a new empty list, and no notification is sent.
            return new ArrayList<>();
        }

        List<ExecuteResult> failedResults = new ArrayList<>();
        try {
            // If a step throws, the assignment never completes, so the failures of earlier steps
            // are dropped. The list stays the empty one created above and gets only the error
            // result built below.
            failedResults = executeOperList(matchedEntries, execStartDate);
        } catch (Exception e) {
            LOGGER.error("方案 {} 执行异常: {}", schemaId, e.getMessage(), e);
            // 记录底层异常，避免丢失根因
            EventFailLogDao.insertSchemaErrorLog(schemaId, "", "", "", e.getMessage(),
                    entityNumber, operation);
            // 根因信息合并到 failedResults
            OperMatchResult firstEntry = matchedEntries.get(0);
            ExecuteResult errorResult = new ExecuteResult(firstEntry.getOperInfo());
            errorResult.setExecuteStatus(ExecuteStatus.FAIL);
            errorResult.setExecDetails(e.getMessage());
            // Every id handed to the first step is marked as failed, because the exception does
            // not tell how far the chain got.
            Set<Object> errorIds = new HashSet<>(firstEntry.getMatchedIds());
            errorResult.addFailSrcBillIds(errorIds);
            failedResults.add(errorResult);
        }

        try {
            // A notification failure is only logged, so the caller still receives the failed
            // results.
            EventMessageService.sendNotification(schemaId, failedResults, !matchedEntries.isEmpty());
        } catch (Exception e) {
            LOGGER.error("方案 {} 发送消息异常: {}", schemaId, e.getMessage(), e);
        }

        return failedResults;
    }

    /**
     * 执行方案中的所有操作
     * <p>
     * 第一个操作使用匹配结果中的 matchedIds，
     * 后续操作使用上一步的成功 ID（排除失败的源单数据）。
     *
     * @param entries 分录项列表
     * @param execStartDate 方案开始执行时间（方案级公共时间戳）
     * @return 失败结果列表
     */
    private List<ExecuteResult> executeOperList(List<OperMatchResult> entries, Date execStartDate) {
        List<ExecuteResult> failedResults = new ArrayList<>();
        // Stays null until the first step has run; it is read only from the second iteration
        // onward.
        List<Long> currentIds = null;

        for (int i = 0; i < entries.size(); i++) {
            OperMatchResult entry = entries.get(i);
            EventOperInfo operInfo = entry.getOperInfo();

            // 第一个操作使用 matchedIds，后续使用上一步的成功 ID
            List<Long> idsToExecute = (i == 0) ? entry.getMatchedIds() : currentIds;

            if (idsToExecute == null || idsToExecute.isEmpty()) {
                LOGGER.info("方案 {} 第 {} 个操作无可执行数据，终止执行", schemaId, i + 1);
                break;
            }

            // 构建执行上下文
            EventExecuteContext evtCtx = new EventExecuteContext(taskId, operInfo, traceId,
                    execStartDate, idsToExecute, entityNumber, operation);

            // 执行
            IEventExecutor executor = createExecutor(operInfo, evtCtx);
            ExecuteResult execResult = executor.execute();

            // 收集异常
            if (ExecuteStatus.FAIL == execResult.getExecuteStatus() || !execResult.getFailSrcBillIds().isEmpty()) {
                // Results with status FAIL are reported, and so is a result with another status
                // that still lists failed source ids.
                failedResults.add(execResult);
            }

            // 计算下一步的输入 ID：过滤掉失败的源单数据ID
            currentIds = buildSuccessIds(idsToExecute, execResult);
            if (currentIds.isEmpty()) {
                LOGGER.info("方案 {} 第 {} 个操作成功数=0，终止执行", schemaId, i + 1);
                break;
            }
        }

        return failedResults;
    }

    /**
     * 创建执行器
     * <p>
     * 生成凭证操作使用 EventVchBatchExecutor，
     * 其他业务操作使用 EventGeneralExecutor
     */
    private IEventExecutor createExecutor(EventOperInfo operInfo, EventExecuteContext evtCtx) {
        // Any step that is not recognised as a voucher operation, including when the metadata
        // lookup returns null, falls through to the general executor.
        if (isGenerateVoucherOperation(operInfo)) {
            return new EventVchBatchExecutor(evtCtx);
        }
        return new EventGeneralExecutor(evtCtx);
    }

    /**
     * 判断当前操作是否为生成凭证操作
     * 通过 operInfo 中的 bussiness 和 oper 类型判断
     */
    private boolean isGenerateVoucherOperation(EventOperInfo operInfo) {
        List<Map<String, Object>> ops =
                EntityMetadataCache.getDataEntityOperate(operInfo.getBussiness());
        if (ops == null) {
            return false;
        }
        // The first definition whose key equals the step's operation decides the result. Later
        // definitions with the same key are never checked.
        for (Map<String, Object> each : ops) {
            String key = String.valueOf(each.get("key"));
            String type = String.valueOf(each.get("type"));
            if (key != null && key.equals(operInfo.getOper())) {
                return "buildvoucher".equals(type) || "generatevoucher".equals(type);
            }
        }
        return false;
    }

    /**
     * 构建成功 ID 列表
     * <p>
     * 排除失败的源单数据 ID，保留其余输入 ID
     *
     * @param inputIds 输入 ID 列表
     * @param execResult 执行结果
     * @return 下一步输入 ID 列表
     */
    private List<Long> buildSuccessIds(List<Long> inputIds, ExecuteResult execResult) {
        if (execResult.getFailSrcBillIds().isEmpty()) {
            // 无异常 ID，所有 ID 都继续
            return inputIds;
        }

        // 有异常 ID，排除掉异常的源单数据 ID，保留其余源单数据 ID
        Set<Object> failIds = execResult.getFailSrcBillIds();
        List<Long> successIds = new ArrayList<>();
        for (Long id : inputIds) {
            // Membership uses equals on the Long. A failed id stored in the set as another type,
            // such as a String, will not remove the matching Long.
            if (!failIds.contains(id)) {
                successIds.add(id);
            }
        }
        return successIds;
    }

}
