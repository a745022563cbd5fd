/*
 * Tests the upgrade plugin: with the base settings it opens oplog_demo_acct01_<yyyy-MM>-1 in
 * Elasticsearch and records it in t_log_index with status 1 and strategy time; with another
 * tenant's template it fails, names the template in its error and creates nothing.
 */
package kd.bos.log.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Set;

import kd.bos.log.HostTestBase;
import kd.bos.log.service.elasticsearch.ElasticsearchService;
import kd.bos.service.upgrade.UpgradeResult;

import org.junit.jupiter.api.Test;

class EsUpgradeServicePluginTest extends HostTestBase {

    @Test
    void upgradeOpensTheFirstIndex() {
        UpgradeResult result = new EsUpgradeServicePlugin().afterExecuteSqlWithResult(null, null, null, null);
        String index = "oplog_demo_acct01_" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM")) + "-1";
        assertTrue(result.isSuccess());
        // Set.of equality shows this is the only index in Elasticsearch.
        assertEquals(Set.of(index), ElasticsearchService.getInstance().getAllIndexInElasticsearch());
        assertEquals(index + " 1 time", value("select fname || ' ' || fstatus || ' ' || fstrategy from t_log_index"));
        assertEquals(1L, value("select count(*) from t_log_index"));
    }

    @Test
    void templateOfAnotherTenantFails() {
        // The prefix oplog_other does not match the context's tenant demo.
        settings("time", "oplog_other_acct01_*");
        UpgradeResult result = new EsUpgradeServicePlugin().afterExecuteSqlWithResult(null, null, null, null);
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("oplog_other_acct01_*"), result.getErrorInfo());
        // Failure leaves both the table and Elasticsearch empty.
        assertEquals(0L, value("select count(*) from t_log_index"));
        assertTrue(ElasticsearchService.getInstance().getAllIndexInElasticsearch().isEmpty());
    }
}
