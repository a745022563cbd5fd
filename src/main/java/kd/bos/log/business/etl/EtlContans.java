/*
 * Table and entity names for the live log, the log archive and the ETL task entity used by the
 * archive job.
 */
package kd.bos.log.business.etl;

public interface EtlContans {
    /**日志普通表*/
    String LOG_APP_TABLE_NAME="t_log_app_v3";
    /**日志实体*/
    String ENTITY_LOG_OPERATION = "bos_log_operation_v3";
    String ENTITY_LOG_ARCHIVE = "bos_log_archive_v3";
    /**日志归档表*/
    String LOG_ARCHIVE_TABLE_NAME = "t_log_app_archive_v3";
    /**ETL作业实体*/
    String ENTITY_LOG_ETL_TASK="bos_log_etl_task";
}
