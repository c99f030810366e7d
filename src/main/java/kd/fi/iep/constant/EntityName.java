/*
 * Entity numbers used by the intelligent workflow and event-trigger features, kept as constants so
 * callers refer to each entity by name; the gl_ entries and the iep_ entries are separate
 * entities, including the two result-detail ones.
 */
package kd.fi.iep.constant;

/**
 * 实体标识
 */
public class EntityName {

    /**
     * 智能工作流执行方案
     */
    public static final String IEP_GL_INTELLEXECSCHEMA = "gl_intellexecschema";

    /**
     * 智能工作流结果统计
     */
    public static final String IEP_GL_INTELSCHEMASUMLOG = "gl_intelschemasumlog";

    /**
     * 智能工作流结果明细
     */
    public static final String IEP_GL_INTELLEXECDETAILLOG = "gl_intellexecdetaillog";

    /**
     * 智能工作流结果明细
     */
    public static final String IEP_GL_INTELLEXECDETAILLOGNEW = "iep_intellexecdetaillog";

    /**
     * 凭证执行归档
     */
    public static final String IEP_VOUCHERFILINGHIST = "iep_voucherfilinghist";

    /**
     * 事件触发方案
     */
    public static final String IEP_EVENTEXECSCHEMA = "iep_eventexecschema";
    /**
     * Entity number for the event-trigger failure log, with the iep_ prefix like the two constants
     * above it.
     */
    public static final String IEP_EVENT_FAIL_LOG = "iep_event_fail_log";
}
