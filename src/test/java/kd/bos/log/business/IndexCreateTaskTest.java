/*
 * Tests IndexCreateTask against EsServer and the database: one first index per day, rollover to a
 * new index once the days or the capacity limit is reached under each strategy that checks it, and
 * failure without a strategy or with another tenant's template. Rollover cases start from the
 * index the upgrade plugin opens and seed it with documents of known size.
 */
package kd.bos.log.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.log.HostTestBase;
import kd.bos.log.service.elasticsearch.ElasticsearchService;
import kd.bos.log.servicehelper.EsUpgradeServicePlugin;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class IndexCreateTaskTest extends HostTestBase {
    static final String MONTH = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM"));
    static final String FIRST = "oplog_demo_acct01_" + MONTH + "-1";

    void runTask() {
        new IndexCreateTask().execute(RequestContext.get(), new HashMap<>());
    }

    /** The upgrade's first index, with 3 documents of 30 bytes. */
    void firstIndexWithDocs() throws Exception {
        // The upgrade plugin opens FIRST and records it in t_log_index, as
        // EsUpgradeServicePluginTest checks.
        assertTrue(new EsUpgradeServicePlugin().afterExecuteSqlWithResult(null, null, null, null).isSuccess());
        for (int i = 0; i < 3; i++) {
            // Each body is padded to 30 bytes, {"opname":"save","n":0} being 23 characters plus 7
            // spaces, so three give 90 bytes, expected below as 0.09KB (90/1024 rounded to two
            // places).
            post(FIRST, "{\"opname\":\"save\",\"n\":" + i + "}       ");
        }
    }

    /**
     * After one rollover exactly two rows exist; the newest by fcreatetime is a new name of the
     * same month that exists in Elasticsearch and carries the strategy that opened it, and FIRST
     * has its size and document count recorded.
     */
    void assertRolledOver(String strategy) {
        assertEquals(2L, value("select count(*) from t_log_index"));
        String newest = (String) value("select fname from t_log_index order by fcreatetime desc");
        assertTrue(newest.matches("oplog_demo_acct01_" + MONTH + "-\\d+") && !newest.equals(FIRST), newest);
        assertTrue(ElasticsearchService.getInstance().getAllIndexInElasticsearch().contains(newest));
        assertEquals(strategy, value("select fstrategy from t_log_index where fname = '" + newest + "'"));
        assertEquals("0.09KB 3", value("select fcapacity || ' ' || fdocs from t_log_index where fname = '" + FIRST + "'"));
    }

    @Test
    void firstIndexOnceADay() {
        runTask();
        runTask();
        // The second run on the same day must not open another index.
        assertEquals(1L, value("select count(*) from t_log_index"));
        String name = (String) value("select fname from t_log_index");
        assertTrue(name.matches("oplog_demo_acct01_" + MONTH + "-\\d+"), name);
        assertTrue(ElasticsearchService.getInstance().getAllIndexInElasticsearch().contains(name));
    }

    @ParameterizedTest
    @ValueSource(strings = {"time", "timewithcapacity"})
    void rollsOverOnceTheDaysHavePassed(String strategy) throws Exception {
        settings(strategy, TEMPLATE);
        firstIndexWithDocs();
        // A freshly opened index with 90 bytes is neither a day old nor at 1 MB, so nothing rolls
        // over yet.
        runTask();
        assertEquals(1L, value("select count(*) from t_log_index"));
        // Back-dating by 2 days makes timeDue true: fcreatetime plus days 1 is yesterday, and now
        // is not before it.
        sql("update t_log_index set fcreatetime = fcreatetime - interval '2 days'");
        runTask();
        assertRolledOver(strategy);
    }

    @ParameterizedTest
    @ValueSource(strings = {"capacity", "timewithcapacity"})
    void rollsOverOnceTheCapacityIsReached(String strategy) throws Exception {
        settings(strategy, TEMPLATE);
        firstIndexWithDocs();
        // Brings FIRST one byte short of the limit: 90 + (1048576 - 91) = 1048575 bytes against
        // capacity 1 × 1024 × 1024 = 1048576.
        post(FIRST, "x".repeat(1024 * 1024 - 91));
        runTask();
        assertEquals(1L, value("select count(*) from t_log_index"));
        // One more byte makes 1048576, and capacityDue compares with >=, so this run rolls over.
        post(FIRST, "x");
        runTask();
        assertEquals(2L, value("select count(*) from t_log_index"));
        // Five documents totalling 1048576 bytes show as 1024.0KB.
        assertEquals("1024.0KB 5", value("select fcapacity || ' ' || fdocs from t_log_index where fname = '" + FIRST + "'"));
    }

    @Test
    void failsWithoutStrategyOrWithTheTemplateOfAnotherTenant() {
        // With no strategy key, getCurrentStrategy matches no value and throws KDBizException
        // before any index row is written.
        settings(null, TEMPLATE);
        assertThrows(KDBizException.class, this::runTask);
        assertEquals(0L, value("select count(*) from t_log_index"));
        settings("time", TEMPLATE);
        // With the strategy back, the run opens the first index, the one row counted below.
        runTask();
        // The template's account part, other, does not match the context's acct01, so the task
        // throws and no second row appears.
        settings("time", "oplog_demo_other_*");
        assertThrows(KDBizException.class, this::runTask);
        assertEquals(1L, value("select count(*) from t_log_index"));
    }
}
