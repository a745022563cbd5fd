package kd.bos.log.service;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.business.etl.EtlContans;
import kd.bos.log.service.dto.LogSetting;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * @Description: 日志归档设置服务
 */
public class ArchiveLogSettingService {

    /**
     * The row of t_log_archive_setting, or null when there is none.
     */
    public LogSetting getLogSetting() {
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.log, "select fstatus,fday from t_log_archive_setting")) {
            if (ds.isEmpty()) {
                return null;
            }
            Row row = ds.next();
            return new LogSetting(row.getString(0), ((Number) row.get(1)).intValue());
        }
    }

    /**
     * True while an archive job is running, that is while a task has status STARTING.
     */
    public boolean exists() {
        QFilter[] filters = {new QFilter("status", "=", "STARTING")};
        return ORM.create().count(this.getClass().getName(), EtlContans.ENTITY_LOG_ETL_TASK, filters) > 0;
    }
}
