/*
 * One operation step of an event-trigger scheme, as EventDataMatcher.buildOperInfo fills it from a
 * scheme row: the scheme, its executor, the target business and operation, how targets are found
 * (relation type, source and target fields, parsed data filter) and the front-end parameters. The
 * executors add the display names of the business and operation. Steps order by seq.
 */
package kd.fi.iep.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 事件触发方案操作分录信息
 */
public class EventOperInfo implements Comparable<EventOperInfo> {

    /** 方案ID */
    private Long schemaId;
    /**
     * Plain carriers copied from the scheme row; nothing in this class reads them.
     */
    private String schemaNumber;
    private String schemaName;
    /** 方案执行人 */
    private Long creatorId;
    /**
     * Display name of the executor, kept next to creatorId; EventFailLogTest sets it by hand
     * because it is not derived here.
     */
    private String creatorName;
    /** 目标业务对象及显示名称 */
    private String bussiness;
    /**
     * Stays null until a caller sets it; this class never derives it from bussiness.
     */
    private String bussinessName;
    /** 操作编码及显示名称 */
    private String oper;
    private String operName;
    /**
     * The three app fields are only stored and returned; no method here uses them.
     */
    private String appId;
    private String appNumber;
    private String appName;
    /** 前端参数（JSON 文本） */
    private String params;
    /**
     * The only key compareTo uses, so the order of steps in a scheme depends on seq alone and not
     * on the order the entries were added.
     */
    private int seq;
    /**
     * The tests use self, upStream, downStream, customUp and customDown.
     */
    private String relationtype;
    /**
     * As the matcher tests use it: for customUp, a path on the source bill, such as
     * entryentity.paybill or the multi-select paybills; for customDown, the source field whose
     * value is looked up in targetfield, with the source id used when srcfield is null.
     */
    private String srcfield;
    private String targetfield;
    private String remark;
    /** 解析后的数据过滤条件，未配置时为 null */
    private QFilter datafilter;

    /**
     * Two steps with equal seq compare as 0, so their relative order after a sort depends on the
     * sort being stable, as Collections.sort is.
     */
    @Override
    public int compareTo(EventOperInfo other) {
        // Integer.compare instead of subtraction, so seq = Integer.MIN_VALUE against 1 still
        // orders as less instead of wrapping round to a positive difference.
        return Integer.compare(seq, other.seq);
    }

    /**
     * 前端参数：存储的 JSON 文本解析为 JSONObject，为空时返回 null
     */
    public JSONObject getParams() {
        // Null and "" both give null. Other text is parsed again on every call, so each call
        // returns a new JSONObject, and edits to it never reach the stored text. Malformed text
        // makes the call throw instead of returning null.
        return StringUtils.isEmpty(params) ? null : JSON.parseObject(params);
    }

    public void setParams(String params) {
        // Stored unchecked, so a bad JSON string only surfaces when getParams parses it.
        this.params = params;
    }

    public Long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getBussiness() {
        return bussiness;
    }

    public void setBussiness(String bussiness) {
        this.bussiness = bussiness;
    }

    public String getBussinessName() {
        return bussinessName;
    }

    public void setBussinessName(String bussinessName) {
        this.bussinessName = bussinessName;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getOperName() {
        return operName;
    }

    public void setOperName(String operName) {
        this.operName = operName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getRelationtype() {
        return relationtype;
    }

    public void setRelationtype(String relationtype) {
        this.relationtype = relationtype;
    }

    public String getSrcfield() {
        return srcfield;
    }

    public void setSrcfield(String srcfield) {
        this.srcfield = srcfield;
    }

    public String getTargetfield() {
        return targetfield;
    }

    public void setTargetfield(String targetfield) {
        this.targetfield = targetfield;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public QFilter getDatafilter() {
        return datafilter;
    }

    public void setDatafilter(QFilter datafilter) {
        this.datafilter = datafilter;
    }
}
