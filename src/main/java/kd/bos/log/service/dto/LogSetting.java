package kd.bos.log.service.dto;

/**
 * @Description: 日志归档设置
 */
public class LogSetting {
    private final String status;
    private final Integer day;

    public LogSetting(String status, Integer day) {
        this.status = status;
        this.day = day;
    }

    /**
     * "false" stops archiving.
     */
    public String getStatus() {
        return status;
    }

    /**
     * The days that logs stay.
     */
    public Integer getDay() {
        return day;
    }
}
