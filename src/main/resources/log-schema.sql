-- The log database: operation-log indices, operation logs and their archive, ETL tasks and the
-- archive setting.
create table if not exists t_log_index (
    fid bigint primary key,
    fname varchar(255),
    fcreatetime timestamp,
    fstatus varchar(10),
    fstrategy varchar(50),
    fcapacity varchar(50),
    fdocs bigint
);
create table if not exists t_log_app_v3 (
    FID bigint primary key,
    FOPTIME timestamp,
    FKEYWORD varchar(255),
    FUSERID bigint,
    FUSERNAME varchar(255),
    FBIZAPPID varchar(255),
    FBIZOBJID varchar(255),
    FBIZOBJNAME varchar(255),
    FORGID bigint,
    FCLIENTTYPE varchar(255),
    FCLIENTIP varchar(255),
    FOPKEY varchar(255),
    FOPNAME varchar(255),
    FOPPROJID varchar(255),
    FOPRESID varchar(255),
    FOPDESC varchar(255),
    FOPDESCPROJID varchar(255),
    FOPDESCRESID varchar(255),
    FSTATUS varchar(255),
    FEXT1 varchar(255),
    FEXT2 varchar(255),
    FEXT3 varchar(255),
    FEXT4 varchar(255),
    FEXT5 varchar(255),
    FEXT6 varchar(255),
    FEXT7 varchar(255),
    FEXT8 varchar(255)
);
create table if not exists t_log_app_archive_v3 (
    like t_log_app_v3 including all,
    FARCHIVETIME timestamp
);
create table if not exists t_log_etl_task (
    fid bigint primary key,
    ftaskid varchar(20),
    fstatus varchar(20),
    fmovecount bigint,
    ffinishcount bigint,
    fstarttime timestamp,
    fendtime timestamp
);
create table if not exists t_log_archive_setting (
    fstatus varchar(10),
    fday int
);
insert into t_log_archive_setting (fstatus, fday) select 'true', 30 where not exists (select 1 from t_log_archive_setting);
