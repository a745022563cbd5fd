/*
 * Moves operation log rows older than a retention cutoff from the live log table to the archive
 * table, in batches, and tracks progress in an ETL task record. execute returns early when the
 * setting is missing or disabled, or when archiveLogSettingService.exists() is true. Otherwise it
 * creates the task and computes the cutoff. Each loop pass then runs in one transaction: select up
 * to 3000 old rows, batch-insert them into the archive, delete them by id, and add to the count.
 * It stops after the planned number of batches, after three hours, or on the first error, and
 * saveTaskInfo then writes the final status and count.
 */
package kd.bos.log.business.etl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.business.etl.dto.EtlJob;
import kd.bos.log.service.ArchiveLogSettingService;
import kd.bos.log.service.dto.LogSetting;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 归档管理实现
 */
public class ArchiveJobService extends AbstractEtlJobService {
    private static final Log logger = LogFactory.getLog(ArchiveJobService.class);
    /**
     * Order matters: the select lists these columns after a leading constant, so row index j+1
     * holds COLUMN[j].
     */
    private static final String[] COLUMN = {"FID", "FOPTIME", "FKEYWORD", "FUSERID", "FUSERNAME", "FBIZAPPID", "FBIZOBJID", "FBIZOBJNAME", "FORGID", "FCLIENTTYPE", "FCLIENTIP", "FOPKEY", "FOPNAME", "FOPPROJID", "FOPRESID", "FOPDESC", "FOPDESCPROJID", "FOPDESCRESID", "FSTATUS", "FEXT1", "FEXT2", "FEXT3", "FEXT4", "FEXT5", "FEXT6", "FEXT7", "FEXT8"};
    /**
     * COLUMN's 27 names plus FARCHIVETIME, giving 28 insert columns; the static block fills it.
     */
    private static String[] ARCHIVE_COLUMN = new String[COLUMN.length + 1];
    private static final String OPTIME_KEY = "optime";
    private static final String BIZAPPID_KEY = "bizappid";
    private static final String OPNAME_KEY = "opname";
    private static final String DESCRIPTION_KEY = "opdescription";
    private static final String CLIENTNAME_KEY = "clientname";
    private EtlService etlService;
    private LogSetting logSetting;
    private ArchiveLogSettingService archiveLogSettingService;

    static {
        for(int i = 0; i < ARCHIVE_COLUMN.length - 1; ++i) {
            ARCHIVE_COLUMN[i] = COLUMN[i];
        }
        ARCHIVE_COLUMN[ARCHIVE_COLUMN.length - 1] = "FARCHIVETIME";
    }

    public ArchiveJobService() {
        this.etlService = new EtlService();
        this.archiveLogSettingService = new ArchiveLogSettingService();
        // execute uses this snapshot, but countTaskNum reloads the setting through EtlService on
        // each call.
        this.logSetting = archiveLogSettingService.getLogSetting();
    }

    @Override
    public void execute() {
        if (logSetting == null || "false".equals(logSetting.getStatus())) {
            return;
        }
        if (archiveLogSettingService.exists()) {
            return;
        }
        EtlJob etlJob = super.create();
        Date dateTime = this.etlService.getArchiveDateTime(etlJob.getStartTime(), this.logSetting);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int batchSize = 3000;
        // 10800000 ms is three hours; the budget is only checked before each batch, so a batch
        // that has started runs to completion.
        long executeTime = 10800000L;
        long startTime = System.currentTimeMillis();
        Long count = this.countTaskNum(etlJob);
        // Example: 7001 matching rows gives ceil(7001 / 3000) = 3 passes.
        int batch = (int)Math.ceil((double)count / batchSize);
        String writeRecordSql = this.calcWriteRecordSql(ARCHIVE_COLUMN, EtlContans.LOG_ARCHIVE_TABLE_NAME);
        // The query has no ordering or paging; because each batch deletes the rows it copied,
        // running the same TOP 3000 query again returns the next rows still older than the cutoff.
        String sql = "SELECT " + String.format("TOP %s 0,", batchSize) + StringUtils.join(COLUMN, ",") + String.format(" FROM %s WHERE FOPTIME < ", EtlContans.LOG_APP_TABLE_NAME) + String.format("{ts'%s'}", format.format(dateTime));
        int archiveCount = 0;
        // Status starts as "Finish"; only the catch block below changes it.
        etlJob.setStatus("Finish");
        int i = 0;
        while(i < batch && System.currentTimeMillis() - startTime < executeTime) {
            try (TXHandle txHandle = TX.required()) {
                try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)) {
                    List<Object[]> writeBuffer = new ArrayList<>(batchSize);
                    List<String> pkList = new ArrayList<>(batchSize);

                    while (ds.hasNext()) {
                        Row row = ds.next();
                        Object[] record = new Object[ARCHIVE_COLUMN.length];

                        // Offset by one to skip the leading constant column.
                        for(int j = 0; j < ARCHIVE_COLUMN.length - 1; ++j) {
                            record[j] = row.get(j + 1);
                        }

                        // Every row archived in this run gets the same archive time, the job's
                        // start time.
                        record[ARCHIVE_COLUMN.length - 1] = etlJob.getStartTime();
                        pkList.add(row.getString("FID"));
                        writeBuffer.add(record);
                    }

                    if (!writeBuffer.isEmpty()) {
                        this.batchInsert(writeBuffer, writeRecordSql);
                        this.deleteOri(pkList);
                        archiveCount += writeBuffer.size();
                        // No progress update on the last planned batch, since the final count is
                        // written after the loop.
                        if (i != batch - 1) {
                            etlJob.setFinishCount((long)archiveCount);
                            this.updateDB(etlJob);
                        }

                        writeBuffer.clear();
                    }
                } catch (Exception e) {
                    // Marks the per-batch transaction for rollback and stops the loop; the count
                    // from earlier batches is kept for the task record.
                    txHandle.markRollback();
                    etlJob.setStatus("Fialed");
                    logger.error("业务日志归档发生异常，本次数据库事物回滚" + e);
                    break;
                }
            }

            ++i;
        }

        etlJob.setFinishCount((long)archiveCount);
        etlJob.setEndTime(new Date());
        this.saveTaskInfo(etlJob);
    }

    private void saveTaskInfo(EtlJob etlJob) {
        // Reloads the task by the pkid that create() set and overwrites its status, finish count
        // and end time.
        DynamicObject etlJobDo = BusinessDataServiceHelper.loadSingleFromCache(EtlContans.ENTITY_LOG_ETL_TASK, "id,status,finishcount,endtime", new QFilter[]{new QFilter("id", "=", etlJob.getPkid())});
        etlJobDo.set("status", etlJob.getStatus());
        etlJobDo.set("finishcount", etlJob.getFinishCount());
        etlJobDo.set("endtime", new Date());
        SaveServiceHelper.update(etlJobDo);
    }

    private void deleteOri(List<String> pkList) {
        // Deletes through the operation log entity by the FID values just copied to the archive
        // table.
        DeleteServiceHelper.delete(EtlContans.ENTITY_LOG_OPERATION, new QFilter[]{new QFilter("id", "in", pkList)});
    }

    private Integer getLogSetting() {
        return this.logSetting.getDay();
    }

    private void batchInsert(List<Object[]> records, String writeRecordSql) {
        try (TXHandle txHandle = TX.requiresNew()) {
            DB.executeBatch(DBRoute.log, writeRecordSql, records);
        } catch (Exception e) {
            // Duplicate-key failures are recognized by message text in three database dialects;
            // any other error is rethrown to the caller.
            String errorMsg = e.getCause().toString();
            if (!errorMsg.contains("ORA-00001") && !errorMsg.contains("Duplicate entry") && !errorMsg.contains("duplicate key value violates unique")) {
                throw e;
            }

            logger.info("数据唯一性约束的条件忽略");
            // A failed batch may have inserted none of its rows, so each row is tried on its own.
            if (records.size() > 1) {
                for (Object[] record : records) {
                    this.batchInsert(Collections.singletonList(record), writeRecordSql);
                }
            }
        }

    }

    /**
     * Builds an INSERT with one "?" per column, so ARCHIVE_COLUMN yields 28 placeholders in column
     * order.
     */
    public String calcWriteRecordSql(String[] column, String table) {
        List<String> valueHolders = new ArrayList<>(column.length);

        for(int i = 0; i < column.length; ++i) {
            valueHolders.add("?");
        }

        String writeSqlTemplate = "INSERT INTO %s (" + StringUtils.join(column, ",") + ") VALUES(" + StringUtils.join(valueHolders, ",") + ")";
        return String.format(writeSqlTemplate, table);
    }

    @Override
    public long countTaskNum(EtlJob job) {
        // Counts operation log rows whose optime is before the cutoff derived from the job start
        // time.
        return this.etlService.getCountByTime(job.getStartTime());
    }
}
