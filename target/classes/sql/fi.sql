-- 事件触发中间表（fi 路由）：原始事件表与待处理队列
CREATE TABLE IF NOT EXISTS t_iep_event_raw (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(100) NOT NULL,
    foperation VARCHAR(100) NOT NULL,
    fsrcids_tag CLOB,
    fstatus VARCHAR(20) NOT NULL,
    fcreatetime TIMESTAMP NOT NULL
);
CREATE TABLE IF NOT EXISTS t_iep_event_pending (
    fid BIGINT NOT NULL PRIMARY KEY,
    fschemaid BIGINT NOT NULL,
    fbussiness VARCHAR(100),
    foper VARCHAR(100),
    fmatchedids_tag CLOB,
    fexecutorid BIGINT,
    fstatus VARCHAR(20) NOT NULL,
    fcreatetime TIMESTAMP NOT NULL,
    fentitynumber VARCHAR(100),
    foperation VARCHAR(100)
);
