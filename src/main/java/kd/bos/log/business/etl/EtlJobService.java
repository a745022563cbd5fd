package kd.bos.log.business.etl;

import kd.bos.log.business.etl.dto.EtlJob;

/**
 * @Description: ETL作业
 */
public interface EtlJobService {
    void execute();

    /**
     * The rows that the job is to move.
     */
    long countTaskNum(EtlJob job);
}
