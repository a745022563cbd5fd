package kd.bos.log.business.es;

import java.io.IOException;

import kd.bos.log.business.es.config.StrategyConfig;

/**
 * Creates the config's index through the config's service.
 */
public interface Strategy {
    boolean create(StrategyConfig config) throws IOException;
}
