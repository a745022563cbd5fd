/*
 * Mutable holder for one ETL job run: its key and task code, a status, how many rows were to move
 * and how many did, and when it started and ended. Every field is a wrapper type, so each stays
 * null until its setter is called.
 */
package kd.bos.log.business.etl.dto;

import java.util.Date;

/**
 * @Description: ETL作业
 */
public class EtlJob {
    private Long pkid;
    private String taskCode;
    private String status;
    private Long moveCount;
    private Long finishCount;
    private Date startTime;
    private Date endTime;

    public Long getPkid() {
        return pkid;
    }

    public void setPkid(Long pkid) {
        this.pkid = pkid;
    }

    public String getTaskCode() {
        return taskCode;
    }

    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getMoveCount() {
        return moveCount;
    }

    public void setMoveCount(Long moveCount) {
        this.moveCount = moveCount;
    }

    public Long getFinishCount() {
        return finishCount;
    }

    public void setFinishCount(Long finishCount) {
        this.finishCount = finishCount;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
