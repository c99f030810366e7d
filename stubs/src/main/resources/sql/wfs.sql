-- Stand-in for the host's event-centre tables (wfs route) and the views its event and subscription entities read.
CREATE TABLE IF NOT EXISTS t_evt_event (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreater BIGINT,
    fmodifier BIGINT,
    fsource VARCHAR(100),
    fentity VARCHAR(100),
    fispreinsdata VARCHAR(1),
    fismodified VARCHAR(1),
    fstatus VARCHAR(1),
    fnumber VARCHAR(200),
    fscene VARCHAR(50),
    fcreatedate TIMESTAMP,
    fmodifydate TIMESTAMP,
    fopernumber VARCHAR(100),
    foperation VARCHAR(200),
    ftype VARCHAR(50),
    fdescription VARCHAR(500),
    fnumberview VARCHAR(200),
    fname VARCHAR(200),
    fpassoperparam VARCHAR(1)
);
CREATE TABLE IF NOT EXISTS t_evt_event_L (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fdescription VARCHAR(500),
    fname VARCHAR(200),
    flocaleid VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS t_evt_eventconfig (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fconfignumber VARCHAR(100),
    fconfigtype VARCHAR(500),
    fconfigname VARCHAR(200),
    fconfigdescription VARCHAR(200),
    fiscustom VARCHAR(1),
    fistransfer VARCHAR(1)
);
CREATE TABLE IF NOT EXISTS t_evt_subscription (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodifier BIGINT,
    fcreater BIGINT,
    fservice BIGINT,
    fevent BIGINT,
    fismodified VARCHAR(1),
    fispreinsdata VARCHAR(1),
    fexecutor VARCHAR(200),
    fexecutorvalue VARCHAR(500),
    fstatus VARCHAR(1),
    ferrornotify VARCHAR(200),
    fnotifytext VARCHAR(500),
    fservicenumber VARCHAR(100),
    feventnumber VARCHAR(200),
    ftimingstrategy VARCHAR(50),
    fsequence INT,
    fmodifydate TIMESTAMP,
    fcreatedate TIMESTAMP,
    ferrorstrategy VARCHAR(50),
    fcondition VARCHAR(500),
    fexpression VARCHAR(500),
    fisconcurrent VARCHAR(1),
    fname VARCHAR(200),
    fnumber VARCHAR(50),
    fserviceconfig VARCHAR(2000),
    fappid VARCHAR(50),
    feventsplitconfig VARCHAR(500),
    fexecutionstrategy VARCHAR(1)
);
CREATE TABLE IF NOT EXISTS t_evt_subscription_L (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fname VARCHAR(200),
    flocaleid VARCHAR(20)
);
CREATE VIEW IF NOT EXISTS evt_event AS
    SELECT e.fid AS id, e.fstatus AS status, e.fpassoperparam AS passoperparam, e.ftype AS type,
           e.fentity AS "entity.number", e.fopernumber AS opernumber, c.fconfignumber AS "config.confignumber"
    FROM t_evt_event e LEFT JOIN t_evt_eventconfig c ON c.fid = e.fid;
CREATE VIEW IF NOT EXISTS evt_subscription AS
    SELECT fid AS id, fevent AS event, fservice AS service, fservicenumber AS servicenumber,
           fserviceconfig AS serviceconfig, fstatus AS status
    FROM t_evt_subscription;
