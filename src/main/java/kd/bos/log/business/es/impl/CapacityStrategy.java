/*
 * Logs the index name, then has the config's service PUT that index and returns whether
 * Elasticsearch acknowledged it; an IOException reaches StrategyContext, which counts it as a
 * failed try.
 */
package kd.bos.log.business.es.impl;

import java.io.IOException;

import kd.bos.log.business.es.Strategy;
import kd.bos.log.business.es.config.StrategyConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CapacityStrategy implements Strategy {
    private static final Log logger = LogFactory.getLog(CapacityStrategy.class);

    @Override
    public boolean create(StrategyConfig config) throws IOException {
        logger.info("索引创建定时任务，按容量策略创建索引：" + config.getCreateIndex());
        return config.getService().createIndex(config.getCreateIndex());
    }
}
