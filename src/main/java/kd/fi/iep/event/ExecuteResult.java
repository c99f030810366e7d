/*
 * Holds the outcome of one operation step: counts, a status, detail text, a log id, and the set of
 * source document ids that failed. Executors fill it in. The execution plan reads the status to
 * decide whether to report the step, and removes the failed source ids from the input of the next
 * step.
 */
package kd.fi.iep.event;

import java.util.HashSet;
import java.util.Set;

import kd.fi.iep.enums.ExecuteStatus;

/**
 * 执行结果
 * <p>
 * 封装单个操作分录的执行结果，包括成功数、失败数、执行状态等
 */
public class ExecuteResult {

    private final EventOperInfo operInfo;
    private int totalCount;
    private int successCount;
    private int failCount;
    /**
     * Starts as PROCESSING, so a result whose status is never set is not reported as a failure.
     */
    private ExecuteStatus executeStatus = ExecuteStatus.PROCESSING;
    /**
     * A set, so adding the same id twice records it once. The ids are kept as Object and compared
     * with equals against the Long ids of the next step.
     */
    private final Set<Object> failSrcBillIds = new HashSet<>();
    private String execDetails;
    private long operLogId;

    public ExecuteResult(EventOperInfo operInfo) {
        this.operInfo = operInfo;
    }

    public EventOperInfo getOperInfo() {
        return operInfo;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public ExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(ExecuteStatus executeStatus) {
        this.executeStatus = executeStatus;
    }

    public Set<Object> getFailSrcBillIds() {
        // Returns the live set rather than a copy, so callers see every later addition.
        return failSrcBillIds;
    }

    public void addFailSrcBillId(Object id) {
        this.failSrcBillIds.add(id);
    }

    public void addFailSrcBillIds(Set<Object> ids) {
        this.failSrcBillIds.addAll(ids);
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

    public long getOperLogId() {
        return operLogId;
    }

    public void setOperLogId(long operLogId) {
        this.operLogId = operLogId;
    }

}
