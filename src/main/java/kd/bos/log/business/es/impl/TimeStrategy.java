/*
 * Logs, then PUTs the config's index through the config's service; the result is the acknowledged
 * flag, and an IOException is left for StrategyContext's retry loop.
 */
package kd.bos.log.business.es.impl;

import java.io.IOException;

import kd.bos.log.business.es.Strategy;
import kd.bos.log.business.es.config.StrategyConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TimeStrategy implements Strategy {
    private static final Log logger = LogFactory.getLog(TimeStrategy.class);

    @Override
    public boolean create(StrategyConfig config) throws IOException {
        logger.info("索引创建定时任务，按时间策略创建索引：" + config.getCreateIndex());
        return config.getService().createIndex(config.getCreateIndex());
    }
}
