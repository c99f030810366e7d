/*
 * Status of one operation step's execution: PROCESSING until the executor sets FINISH (no failed
 * record) or FAIL (at least one failed record, or an exception).
 */
package kd.fi.iep.enums;

/**
 * 执行状态
 */
public enum ExecuteStatus {

    /** 执行中 */
    PROCESSING,

    /** 执行完成 */
    FINISH,

    /** 执行失败 */
    FAIL
}
