/*
 * Process-wide client for the tenant's Elasticsearch, built lazily by getInstance from the tenant
 * settings at first use and kept until close clears it. Listing indices and reading stats go
 * through sendUnchecked, which rethrows IOException as KDException, while createIndex lets
 * IOException reach its caller so StrategyContext can count a failed try.
 */
package kd.bos.log.service.elasticsearch;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.log.service.util.EsPropertiesUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

/**
 * The tenant's Elasticsearch, over the low-level REST client, connected from the tenant's settings
 * (host, port, schema; basic auth with userName and passwd when given).
 */
public class ElasticsearchService {
    /**
     * One instance for all callers, whatever the tenant: its host, port and credentials are those
     * of the tenant current when it was built.
     */
    private static ElasticsearchService instance;
    private final RestClient client;

    /**
     * Settings are read only here, so a later change to the system property has no effect until
     * close drops this instance.
     */
    private ElasticsearchService() {
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
        RestClientBuilder builder = RestClient.builder(new HttpHost(properties.getString("host"),
                properties.getIntValue("port"), properties.getString("schema")));
        // An empty or absent userName sends no Authorization header; otherwise the header carries
        // base64 of userName:passwd, so user a with passwd b gives Basic YTpi.
        if (StringUtils.isNotEmpty(properties.getString("userName"))) {
            String auth = properties.getString("userName") + ":" + properties.getString("passwd");
            builder.setDefaultHeaders(new Header[] {new BasicHeader("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)))});
        }
        client = builder.build();
    }

    /**
     * Synchronized so that concurrent first calls build a single client.
     */
    public static synchronized ElasticsearchService getInstance() {
        if (instance == null) {
            instance = new ElasticsearchService();
        }
        return instance;
    }

    private String send(String method, String endpoint) throws IOException {
        // The low-level client throws ResponseException, an IOException, for error statuses, so
        // only bodies of successful responses come back as text.
        return EntityUtils.toString(client.performRequest(new Request(method, endpoint)).getEntity());
    }

    /**
     * Sends the request where no checked exception may leave: an IOException leaves as a KDException.
     */
    private String sendUnchecked(String method, String endpoint) {
        try {
            return send(method, endpoint);
        } catch (IOException e) {
            throw new KDException(e);
        }
    }

    public Set<String> getAllIndexInElasticsearch() {
        // The _cat output holds one index name per line; StringUtils.split drops empty tokens, so
        // an empty body gives an empty set.
        return new HashSet<>(Arrays.asList(StringUtils.split(sendUnchecked("GET", "/_cat/indices?h=index"), "\n")));
    }

    /**
     * The parsed body of GET /&lt;index&gt;/_stats.
     */
    public Map<String, Object> getIndexStats(String index) {
        // A fastjson JSONObject is a Map; StrategyUtil reads $._all.total.store.size_in_bytes from
        // it.
        return JSONObject.parseObject(sendUnchecked("GET", "/" + index + "/_stats"));
    }

    /**
     * PUT /&lt;index&gt;, true when acknowledged.
     */
    public boolean createIndex(String index) throws IOException {
        // A missing acknowledged key gives false; an error status throws from send instead of
        // returning false.
        return JSONObject.parseObject(send("PUT", "/" + index)).getBooleanValue("acknowledged");
    }

    /**
     * Closes the client; getInstance then connects a new service.
     */
    public void close() throws IOException {
        // Cleared under the same class lock getInstance takes, so the next getInstance builds a
        // new client instead of returning this one.
        synchronized (ElasticsearchService.class) {
            instance = null;
        }
        client.close();
    }
}
