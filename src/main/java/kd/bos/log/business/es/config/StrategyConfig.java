/*
 * Immutable pair that StrategyUtil.buildStrategy hands to a Strategy: the name of the index to
 * create and the Elasticsearch service the strategy calls to create it.
 */
package kd.bos.log.business.es.config;

import kd.bos.log.service.elasticsearch.ElasticsearchService;

/**
 * The index to create and the service that creates it.
 */
public class StrategyConfig {
    private final String createIndex;
    private final ElasticsearchService service;

    public StrategyConfig(String createIndex, ElasticsearchService service) {
        this.createIndex = createIndex;
        this.service = service;
    }

    public String getCreateIndex() {
        return createIndex;
    }

    public ElasticsearchService getService() {
        return service;
    }
}
