/*
 * Base for the integration tests: before each test it starts an EsServer on port 0, sets the
 * request context to tenant demo and account acct01, writes that tenant's settings with the time
 * strategy, and rebuilds the schema on emptied tables; after each test it closes the shared
 * Elasticsearch client and stops the server. Subclasses set up and check data through sql, value
 * and post.
 */
package kd.bos.log;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.service.elasticsearch.ElasticsearchService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stub.EsServer;

/** The host's part for the tests: the schema on an emptied database, and an Elasticsearch stand-in. */
public abstract class HostTestBase {
    /**
     * Index name template for the demo tenant and acct01 account set in startHost; names opened
     * from it look like oplog_demo_acct01_<yyyy-MM>-1.
     */
    protected static final String TEMPLATE = "oplog_demo_acct01_*";
    protected EsServer es;

    @BeforeEach
    void startHost() throws Exception {
        // Must run before settings, which writes es.port() into the tenant's properties.
        es = new EsServer(0);
        // Tenant demo makes EsPropertiesUtils read the system property log.es.demo.
        RequestContext.set(new RequestContext("demo", "acct01"));
        settings("time", TEMPLATE);
        try (InputStream in = getClass().getResourceAsStream("/log-schema.sql")) {
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The first schema run makes sure every table exists before truncate, and the second
            // puts back whatever rows the schema script itself inserts.
            sql(schema + "truncate t_log_index, t_log_app_v3, t_log_app_archive_v3, t_log_etl_task, t_log_archive_setting;" + schema);
        }
    }

    @AfterEach
    void stopHost() throws IOException {
        // Closing clears the shared instance, so the next test connects to its own EsServer port
        // instead of a client aimed at this stopped one.
        ElasticsearchService.getInstance().close();
        es.stop();
    }

    /** The tenant's Elasticsearch settings; a null strategy leaves the key out. */
    protected void settings(String strategy, String indexTep) {
        // days 1 and capacity 1 (MB) keep the rollover limits small: one day of age or 1048576
        // bytes of store; the empty userName means no Authorization header.
        JSONObject settings = JSONObject.parseObject("{host:'localhost',schema:'http',userName:'',passwd:'',days:1,capacity:1}");
        // toJSONString leaves out null values by default, which is how a null strategy or indexTep
        // drops its key.
        settings.fluentPut("port", es.port()).fluentPut("indexTep", indexTep).fluentPut("strategy", strategy);
        // EsPropertiesUtils reads this property on every call, so new settings apply at once,
        // except the connection already cached in ElasticsearchService.
        System.setProperty("log.es.demo", settings.toJSONString());
    }

    protected static void sql(String sql) {
        // With no transaction open on the thread, DB.run gives each statement its own
        // autocommitting connection.
        DB.execute(DBRoute.log, sql, new Object[0]);
    }

    protected static Object value(String sql) {
        try (DataSet ds = DB.queryDataSet("test", DBRoute.log, sql)) {
            // Null when no row comes back; otherwise the first column as JDBC typed it, so
            // count(*) arrives as a Long and the tests compare with 2L.
            return ds.isEmpty() ? null : ds.next().get(0);
        }
    }

    protected void post(String index, String doc) throws Exception {
        // Indexes a document straight into EsServer over HTTP, bypassing ElasticsearchService; the
        // response body is discarded unchecked.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + es.port() + "/" + index + "/_doc"))
                .POST(HttpRequest.BodyPublishers.ofString(doc)).build(), HttpResponse.BodyHandlers.discarding());
    }
}
