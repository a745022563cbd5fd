package kd.bos.log.business.es;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.time.LocalDate;

import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.log.business.es.config.StrategyConfig;
import kd.bos.log.service.elasticsearch.ElasticsearchService;
import kd.bos.log.service.util.EsPropertiesUtils;

/**
 * Reads the tenant's strategy settings: strategy, days (whole days) and capacity (MB).
 */
public class StrategyUtil {

    /**
     * The strategy whose value is the settings' strategy key; throws when it is missing or unknown.
     */
    public static StrategyEnum getCurrentStrategy() {
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
        String value = properties == null ? null : properties.getString("strategy");
        for (StrategyEnum strategy : StrategyEnum.values()) {
            if (strategy.getValue().equals(value)) {
                return strategy;
            }
        }
        throw new KDBizException("unknown elasticsearch index strategy: " + value);
    }

    /**
     * The current strategy with a config for createIndex when the newest index, versionName opened
     * on lastDate, is due under it; else NO_ONE.
     */
    public static Tuple<StrategyEnum, StrategyConfig> buildStrategy(LocalDate lastDate, ElasticsearchService service,
            String versionName, String createIndex) {
        StrategyEnum strategy = getCurrentStrategy();
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
        boolean due;
        switch (strategy) {
            case TIME:
                due = timeDue(properties, lastDate);
                break;
            case CAPACITY:
                due = capacityDue(properties, service, versionName);
                break;
            case TIMEWITHCAPACITY:
                due = timeDue(properties, lastDate) || capacityDue(properties, service, versionName);
                break;
            default:
                due = false;
        }
        return due ? new Tuple<>(strategy, new StrategyConfig(createIndex, service)) : new Tuple<>(StrategyEnum.NO_ONE, null);
    }

    private static boolean timeDue(JSONObject properties, LocalDate lastDate) {
        return !LocalDate.now().isBefore(lastDate.plusDays(properties.getIntValue("days")));
    }

    private static boolean capacityDue(JSONObject properties, ElasticsearchService service, String versionName) {
        Object size = JSONPath.eval(service.getIndexStats(versionName), "$._all.total.store.size_in_bytes");
        return ((Number) size).longValue() >= properties.getLongValue("capacity") * 1024 * 1024;
    }
}
