/*
 * Tests the archive job through ArchiveTask on 3001 rows 40 days old and 2 current rows: old rows
 * move to the archive table stamped with the job's start time, a row already archived is not
 * duplicated, no job runs when archiving is off or another job is STARTING, and task codes count
 * up per day.
 */
package kd.bos.log.business.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.log.HostTestBase;
import kd.bos.log.business.ArchiveTask;
import kd.bos.log.business.etl.utils.GenIDUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ArchiveJobServiceTest extends HostTestBase {
    /**
     * Day prefix of today's task codes, in the yyyyMMdd format nextID uses.
     */
    static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /** 3001 rows 40 days old, two batches, and 2 new ones. */
    @BeforeEach
    void logs() {
        // generate_series makes fid and fuserid equal, 1 to 3001, so the archive check can tell
        // that columns were copied row by row.
        sql("insert into t_log_app_v3 (fid, foptime, fopname, fuserid) select g, now() - interval '40 days', 'old', g from generate_series(1, 3001) g;"
                + "insert into t_log_app_v3 (fid, foptime, fopname) values (4001, now(), 'new'), (4002, now(), 'new')");
    }

    void runTask() {
        new ArchiveTask().execute(RequestContext.get(), new HashMap<>());
    }

    @Test
    void archivesTheOldLogs() {
        runTask();
        // Only the two rows stamped now() remain in the live table.
        assertEquals("4001,4002", value("select string_agg(fid::text, ',' order by fid) from t_log_app_v3"));
        // Each archived row keeps its fid, user, name and time, and its farchivetime equals the
        // task's start time.
        assertEquals(3001L, value("select count(*) from t_log_app_archive_v3 where fuserid = fid and fopname = 'old' "
                + "and foptime < now() - interval '39 days' and farchivetime = (select fstarttime from t_log_etl_task)"));
        // The first code today ends in 0001, both counts are 3001 and the end time is not before
        // the start.
        assertEquals(TODAY + "0001 Finish 3001 3001 true", value("select ftaskid || ' ' || fstatus || ' ' || fmovecount || ' ' || ffinishcount || ' ' "
                + "|| (fendtime >= fstarttime) from t_log_etl_task"));
        // A second run on the same day takes the next code, ending in 0002, and finishes with
        // nothing moved.
        runTask();
        assertEquals(TODAY + "0002 Finish 0", value("select ftaskid || ' ' || fstatus || ' ' || ffinishcount from t_log_etl_task order by fid desc"));
    }

    @Test
    void rowAlreadyArchivedLeavesOnceAndItsBatchIsKept() {
        // Leaves only rows 1 and 2 as old rows and copies row 1 into the archive first, so row 1
        // is old and already archived.
        sql("delete from t_log_app_v3 where fid between 3 and 3001;"
                + "insert into t_log_app_archive_v3 (fid, foptime, fopname) select fid, foptime, fopname from t_log_app_v3 where fid = 1");
        runTask();
        // Both old rows leave the live table and row 1 is in the archive once, not twice.
        assertEquals(2L, value("select count(*) from t_log_app_v3"));
        assertEquals("1,2", value("select string_agg(fid::text, ',' order by fid) from t_log_app_archive_v3"));
        assertEquals("Finish", value("select fstatus from t_log_etl_task"));
    }

    @Test
    void idleWhenSwitchedOffOrWhileAJobRuns() {
        // fstatus 'false' turns archiving off, so no task row is written.
        sql("update t_log_archive_setting set fstatus = 'false'");
        runTask();
        assertEquals(0L, value("select count(*) from t_log_etl_task"));
        // A task already STARTING makes ArchiveLogSettingService.exists true, so this run adds no
        // task and moves no row.
        sql("update t_log_archive_setting set fstatus = 'true';"
                + "insert into t_log_etl_task (fid, ftaskid, fstatus) values (1, '" + TODAY + "0001', 'STARTING')");
        runTask();
        assertEquals(1L, value("select count(*) from t_log_etl_task"));
        assertEquals(3003L, value("select count(*) from t_log_app_v3"));
        assertEquals(0L, value("select count(*) from t_log_app_archive_v3"));
    }

    @Test
    void taskCodeStartsAgainOnANewDay() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Same day: the sequence after 0009 is 0010.
        assertEquals("202612310010", GenIDUtils.nextID(format.parse("20261231"), "202612310009"));
        // New day: the sequence restarts at 0001 whatever the previous code's sequence was.
        assertEquals("202701010001", GenIDUtils.nextID(format.parse("20270101"), "202612310010"));
        // With no previous code the sequence also starts at 0001.
        assertEquals("202701010001", GenIDUtils.nextID(format.parse("20270101"), null));
    }
}
