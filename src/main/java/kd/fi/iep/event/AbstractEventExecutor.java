/*
 * Runs one event-triggered operation over the record IDs matched in a shared EventExecuteContext
 * and turns the outcome into an ExecuteResult. execute puts display names on the context's
 * operation info, then doExecute builds an OperateOption, passes the IDs to the subclass's
 * invokeOperation and splits the targets into succeeded and failed by comparing them with the
 * returned success keys. Failed IDs go to EventFailLogDao in one batch, each with a per-record
 * message. Any exception marks every target as failed instead.
 */
package kd.fi.iep.event;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.enums.ExecuteStatus;

/**
 * 事件执行器抽象基类
 * <p>
 * 提供通用的 doExecute 骨架流程，子类只需实现差异化步骤：
 * <ul>
 *   <li>{@link #invokeOperation} — 调用的具体操作接口</li>
 * </ul>
 * <p>
 * 通用逻辑由基类统一处理：
 * <ul>
 *   <li>操作结果处理（成功/失败 ID 收集）</li>
 *   <li>失败明细日志批量写入（单据维度）</li>
 *   <li>执行结果填充</li>
 * </ul>
 */
public abstract class AbstractEventExecutor implements IEventExecutor {

    /**
     * One static logger is shared by all subclasses, so each message includes
     * getClass().getSimpleName() to tell the executors apart.
     */
    protected static final Log LOGGER = LogFactory.getLog(AbstractEventExecutor.class);

    /** 执行上下文 */
    protected final EventExecuteContext ctx;

    /**
     * The context is read throughout the run for matched IDs, task ID, trace ID, start date,
     * entity number and operation.
     */
    protected AbstractEventExecutor(EventExecuteContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public ExecuteResult execute() {
        ExecuteResult result = new ExecuteResult(ctx.getOperInfo());

        // 设置操作显示名称
        String operName = FormDesignDao.getOperationNameWithVoucher(ctx.getOperInfo().getBussiness(), ctx.getOperInfo().getOper());
        // The names are written into the context's operInfo before doExecute, so the same object
        // later passed to the fail-log writer already carries them.
        ctx.getOperInfo().setOperName(operName);

        // 设置对象显示名称
        String bussinessName = FormDesignDao.getFormName(ctx.getOperInfo().getBussiness());
        ctx.getOperInfo().setBussinessName(bussinessName);
        // ---- 执行操作 ----
        doExecute(result);
        return result;
    }

    // ==================== 抽象方法（子类差异点） ====================

    /**
     * 调用操作接口，由子类实现
     *
     * @param targetIds 目标 ID 列表
     * @param option    操作选项（已注入 iep_eventexecschema 等变量）
     * @return 操作结果
     */
    protected abstract OperationResult invokeOperation(List<Long> targetIds, OperateOption option);

    // ==================== 通用骨架流程 ====================

    /**
     * 构建 OperateOption（公共逻辑，子类可复用）
     */
    protected OperateOption buildOperateOption(EventOperInfo operInfo) {
        OperateOption option = OperateOption.create();
        // Exposes the scheme ID to the invoked operation as a string variable; taskid is taken
        // from the context.
        option.setVariableValue("iep_eventexecschema", String.valueOf(operInfo.getSchemaId()));
        option.setVariableValue("taskid",ctx.getTaskId());
        // 回传前端参数
        JSONObject params = operInfo.getParams();
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                // Every front-end parameter is copied as a string, and a null value becomes an
                // empty string; params are applied after the two fixed variables, so a key with
                // the same name is set last.
                option.setVariableValue(key, value != null ? value.toString() : "");
            }
        }
        return option;
    }

    protected void doExecute(ExecuteResult execResult) {
        EventOperInfo operInfo = ctx.getOperInfo();
        List<Long> targetIds = ctx.getMatchedIds();
        // A null or empty target list ends as FINISH without calling the operation; total, success
        // and fail counts keep the ExecuteResult defaults.
        if (targetIds == null || targetIds.isEmpty()) {
            LOGGER.info("{}: 操作 {}.{} 目标数据为空",
                    getClass().getSimpleName(), operInfo.getBussiness(), operInfo.getOper());
            execResult.setExecuteStatus(ExecuteStatus.FINISH);
            return;
        }

        LOGGER.info("{}: 开始执行 {}.{}, 目标数据量={}",
                getClass().getSimpleName(), operInfo.getBussiness(), operInfo.getOper(), targetIds.size());

        // The total is set before the call, so it is present even when the call throws.
        execResult.setTotalCount(targetIds.size());

        try {
            // ---- 构建操作选项 ----
            OperateOption option = buildOperateOption(operInfo);

            // ---- 调用操作接口 ----
            long operStart = System.currentTimeMillis();
            // The subclass chooses the operation; an exception thrown here skips straight to the
            // catch below.
            OperationResult result = invokeOperation(targetIds, option);
            long operElapsed = System.currentTimeMillis() - operStart;

            LOGGER.info("{}: 操作调用耗时 {}ms, schemaId={}, {}.{}, 数据量={}",
                    getClass().getSimpleName(), operElapsed, operInfo.getSchemaId(),
                    operInfo.getBussiness(), operInfo.getOper(), targetIds.size());

            // ---- 处理操作结果 ----
            List<Object> successPkIds = result.getSuccessPkIds();

            // 收集成功 ID（转 String 比较，避免 Long/String 类型不匹配）
            Set<String> successSet = successPkIds.stream()
                    .map(String::valueOf)
                    .collect(Collectors.toSet());

            // 构建错误信息 Map：单据级别（从 OperationResult 获取）
            Map<Object, String> errorMap = buildErrorMap(result);

            // 收集失败 ID：targetIds 中不在 successSet 里的 ID 即为失败
            // 同时为没有具体错误信息的失败 ID 填充操作级别的 message
            List<Object> failIds = new ArrayList<>();
            // Example: targets [101, 102, 103] and success keys ["101", 103L] give successSet
            // {"101", "103"}, so only 102 fails; if errorMap has no entry for 102, it gets the
            // operation-level message.
            for (Long id : targetIds) {
                if (!successSet.contains(String.valueOf(id))) {
                    failIds.add(id);
                    if (!errorMap.containsKey(id)) {
                        errorMap.put(id, result.getMessage());
                    }
                }
            }

            // ---- 填充执行结果 ----
            execResult.setSuccessCount(successPkIds.size());
            // The success count is the size of the returned success list, while the fail count is
            // derived from the targets, so the two come from different sources.
            execResult.setFailCount(failIds.size());

            // A single failed record makes the whole execution FAIL; only a run with no failures
            // is FINISH.
            if (!failIds.isEmpty()) {
                // 写入失败明细日志（批量插入，单据维度）
                writeFailDetailLog(operInfo, failIds.toArray(), errorMap);
                execResult.setExecuteStatus(ExecuteStatus.FAIL);
                execResult.addFailSrcBillIds(new HashSet<>(failIds));
            } else {
                execResult.setExecuteStatus(ExecuteStatus.FINISH);
            }

        } catch (Exception e) {
            // 异常处理：所有目标数据标记为失败
            LOGGER.error("{}: 执行异常, schemaId={}, count={}: {}",
                    getClass().getSimpleName(), operInfo.getSchemaId(), targetIds.size(), e.getMessage(), e);
            // The catch also covers exceptions from result handling and log writing above; every
            // target is counted as failed and logged with the exception message, and the success
            // count goes back to zero.
            execResult.setSuccessCount(0);
            execResult.setFailCount(targetIds.size());
            // 写入单据维度的异常明细
            writeFailDetailLog(operInfo, targetIds.toArray(new Object[0]), e.getMessage());
            execResult.setExecuteStatus(ExecuteStatus.FAIL);
            execResult.addFailSrcBillIds(new HashSet<>(targetIds));
        }

        LOGGER.info("{}: 执行完成 {}.{}, 总数={}, 成功={}, 失败={}",
                getClass().getSimpleName(), operInfo.getBussiness(), operInfo.getOper(),
                execResult.getTotalCount(), execResult.getSuccessCount(), execResult.getFailCount());

    }

    /**
     * 将单据错误信息结果填充到 Map
     */
    private Map<Object, String> buildErrorMap(OperationResult result) {
        Map<Object, String> errorMap = new HashMap<>();
        // Entries without a primary key are skipped; when several messages share a key, the last
        // one is kept.
        if (result.getAllErrorOrValidateInfo() != null) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                if (info.getPkValue() != null) {
                    errorMap.put(info.getPkValue(), info.getMessage());
                }
            }
        }
        return errorMap;
    }

    /**
     * 写入失败明细日志（批量插入，单据维度）
     * <p>
     * 收集所有失败明细一次性批量插入
     *
     * @param operInfo 操作信息
     * @param failIds  失败的单据ID列表
     * @param errorMap 错误信息映射 {单据ID -> 错误信息}
     */
    protected void writeFailDetailLog(EventOperInfo operInfo, Object[] failIds, Map<Object, String> errorMap) {
        // All failures are written in one call, together with the start date, trace ID, entity
        // number and operation from the context.
        EventFailLogDao.batchInsertFailLog(operInfo, ctx.getExecStartDate(), failIds, errorMap, ctx.getTraceId(), ctx.getEntityNumber(), ctx.getOperation());
    }

    /**
     * 写入失败明细日志（无具体错误信息，用于异常场景，单据维度）
     *
     * @param operInfo 操作信息
     * @param failIds  失败的单据ID列表
     * @param errorMsg 统一的错误信息
     */
    protected void writeFailDetailLog(EventOperInfo operInfo, Object[] failIds, String errorMsg) {
        Map<Object, String> errorMap = new HashMap<>();
        // When errorMsg is null the map stays empty, but all IDs are still passed to the batch
        // insert.
        if (errorMsg != null) {
            for (Object id : failIds) {
                errorMap.put(id, errorMsg);
            }
        }
        EventFailLogDao.batchInsertFailLog(operInfo, ctx.getExecStartDate(), failIds, errorMap, ctx.getTraceId(), ctx.getEntityNumber(), ctx.getOperation());
    }

}
