package kd.bos.log.business.es;

import kd.bos.log.business.es.config.StrategyConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs a strategy with its config.
 */
public class StrategyContext {
    private static final Log logger = LogFactory.getLog(StrategyContext.class);
    private final Strategy strategy;
    private final StrategyConfig config;

    public StrategyContext(Strategy strategy, StrategyConfig config) {
        this.strategy = strategy;
        this.config = config;
    }

    /**
     * Up to times tries, true at the first that succeeds; an exception counts as a failed try.
     */
    public boolean create(int times) {
        for (int i = 0; i < times; i++) {
            try {
                if (strategy.create(config)) {
                    return true;
                }
            } catch (Exception e) {
                logger.error("索引创建定时任务，索引" + config.getCreateIndex() + "第" + (i + 1) + "次创建失败", e);
            }
        }
        return false;
    }
}
