/*
 * Creates and keeps a task record in the bos_log_etl_task entity for each ETL run, then updates
 * its finish count as the run goes on. create() stamps the start time and status and builds a task
 * code from the start time and the newest stored task code. It gets the row count to move from
 * countTaskNum, which the subclass implements, and then saves the record. saveDB stores the saved
 * object in the job field for updateDB to reuse, so updateDB does nothing until create() has run.
 */
package kd.bos.log.business.etl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.business.etl.dto.EtlJob;
import kd.bos.log.business.etl.utils.GenIDUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description: ETL作业抽象实现
 */
public abstract  class AbstractEtlJobService implements EtlJobService {
    private static String ENTITY_LOG_ETL_TASK= "bos_log_etl_task";
    private  static  String  ENTITY_TASK_ID = "taskid";
    /**
     * Saved task row from the latest create(); null before it, which turns updateDB into a no-op.
     */
    private DynamicObject job;



    protected EtlJob create(){
        EtlJob etlJob = new EtlJob();
        etlJob.setStartTime(new Date());
        etlJob.setStatus("STARTING");
        etlJob.setFinishCount(0L);
        String lastJobId = getLastJobId();
        // The new code depends on both the start time and the previous code; the previous code is
        // null when no task row exists yet.
        etlJob.setTaskCode(GenIDUtils.nextID(etlJob.getStartTime(),lastJobId));
        etlJob.setMoveCount(countTaskNum(etlJob));
        saveDB(etlJob);
        return etlJob;
    }

    /**
     * 更新作业运行
     *
     * @param etlJob  ETL作业
     */
    protected void updateDB(EtlJob etlJob) {
        if (null != job) {
            job.set("finishcount", etlJob.getFinishCount());
            SaveServiceHelper.update(new DynamicObject[] { job });
        }
    }

    /**
     * 保存作业信息
     *
     * @param etlJob ETL作业
     */
    private void saveDB(EtlJob etlJob) {
        DynamicObject dobj = BusinessDataServiceHelper.newDynamicObject(ENTITY_LOG_ETL_TASK);
        dobj.set("taskid",etlJob.getTaskCode());
        dobj.set("status", etlJob.getStatus());
        dobj.set("movecount", etlJob.getMoveCount());
        dobj.set("finishcount", etlJob.getFinishCount());
        dobj.set("starttime", etlJob.getStartTime());
        // The first saved object carries the generated id, which goes into etlJob's pkid so the
        // record can be reloaded by id later.
        Object[] result = SaveServiceHelper.save(new DynamicObject[] { dobj });
        this.job = (DynamicObject)result[0];
        etlJob.setPkid((Long)job.get("id"));
    }

    /**
     * 查询上一个作业编码
     */
    private String getLastJobId() {
        // Loads at most one row ordered by id descending, so the result is the most recently
        // created task; an empty table yields null.
        DynamicObject[] dobj = BusinessDataServiceHelper.load(ENTITY_LOG_ETL_TASK, ENTITY_TASK_ID,
                null, "id desc", 1);
        if (dobj.length == 0) {
            return null;
        } else {
            return dobj[dobj.length - 1].getString(ENTITY_TASK_ID);
        }
    }



}
