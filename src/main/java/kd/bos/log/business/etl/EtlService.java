/*
 * Derives the archive cutoff and counts operation log rows older than it. The cutoff is the given
 * date truncated to midnight, minus the retention days in the log setting. getCountByTime loads
 * the setting itself on each call, so it can differ from a copy the caller loaded earlier.
 */
package kd.bos.log.business.etl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.log.service.ArchiveLogSettingService;
import kd.bos.log.service.dto.LogSetting;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.time.DateUtils;

/**
 * @Description: 归档服务类
 */
public class EtlService {

    public Long getCountByTime(Date time) {
        ORM orm = ORM.create();
        ArchiveLogSettingService archiveLogSettingService= new ArchiveLogSettingService();
        LogSetting logSetting = archiveLogSettingService.getLogSetting();
        QFilter endDateFilter = new QFilter("optime", "<", getArchiveDateTime(time, logSetting));
        QFilter[] filters = { endDateFilter };
        int count = orm.count(this.getClass().getName(), EtlContans.ENTITY_LOG_OPERATION, filters);
        return (long)count;
    }

    public Date getArchiveDateTime(Date date, LogSetting logSetting) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dateText = format.format(date);
        // Example: with a day value of 30, a time of 15:20 becomes midnight of the day 30 days
        // earlier.
        int dayOffset = logSetting.getDay() * -1;
        try {
            // Parsing the date-only text drops the time part; if parsing fails, the original date
            // keeps its time.
            date = format.parse(dateText);
        } catch (Exception ignored) {
        }
        return DateUtils.addDays(date, dayOffset);
    }
}
