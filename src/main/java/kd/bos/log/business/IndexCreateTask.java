/*
 * A scheduled task that keeps the operation-log Elasticsearch indexes rolling over. It first
 * checks that the current rollover strategy can be read. It then looks up the newest index
 * recorded in the t_log_index table. If no index is recorded, it creates and registers a first
 * index, trying up to five times. Otherwise StrategyUtil decides whether a time, capacity or
 * combined strategy calls for a new index; that strategy runs, the new index is recorded, and the
 * size and document count of the previous index are stored. Index names come from the tenant
 * template, with "*" replaced by the current year-month and a generated id appended.
 */
package kd.bos.log.business;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.log.business.es.Strategy;
import kd.bos.log.business.es.StrategyContext;
import kd.bos.log.business.es.StrategyEnum;
import kd.bos.log.business.es.StrategyUtil;
import kd.bos.log.business.es.config.StrategyConfig;
import kd.bos.log.business.es.impl.CapacityStrategy;
import kd.bos.log.business.es.impl.CombineStrategy;
import kd.bos.log.business.es.impl.TimeStrategy;
import kd.bos.log.service.elasticsearch.ElasticsearchService;
import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class IndexCreateTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(IndexCreateTask.class);

    /**
     * Fails fast if the current strategy cannot be fetched, because later steps call
     * StrategyUtil.getCurrentStrategy() again to write its value into each new t_log_index row.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> customParams) throws KDException {
        logger.info("create index scheduled task start");
        try {
            //校验当前策略是否可获取
            StrategyUtil.getCurrentStrategy();
        } catch (Exception e) {
            logger.error("elasticsearch getCurrentStrategy error", e);
            // The original exception is only logged; the thrown KDBizException carries just the
            // message text.
            throw new KDBizException("elasticsearch getCurrentStrategy error");
        }

        //初始化ES配置信息
        Properties config = initConfig();
        //添加新索引
        doCreateIndex(config, rc);
    }

    /**
     * Copies the tenant ES properties into a Properties object and renames two keys on the way:
     * passwd becomes password and schema becomes scheme.
     */
    private Properties initConfig() {
        JSONObject esProperty = EsPropertiesUtils.getTenantEsProperties();
        Properties config = new Properties();
        config.put("hostname", esProperty.getString("host"));
        config.put("port", esProperty.getString("port"));
        config.put("userName", esProperty.getString("userName"));
        config.put("password", esProperty.getString("passwd"));
        config.put("scheme", esProperty.getString("schema"));
        return config;
    }

    /**
     * Builds the name for the next index from the lower-cased template. For example, a template
     * ending in "-*" becomes "...-yyyy-MM-<generated id>" for the current month. Throws
     * KDBizException if the template is missing or lacks the current ids.
     */
    private String buildCreateIndex(RequestContext rc, String maxVersion) {
        String indexTep = EsPropertiesUtils.getTenantEsIndexTep();
        if (indexTep == null){
            logger.error("索引创建定时任务，索引模板为空");
            throw new KDBizException(ResManager.loadKDString("索引创建定时任务失败，索引模板为空。", "IndexCreateTask_0", "bos-log-business", new Object[0]));
        }
        indexTep = indexTep.toLowerCase();

        LocalDate localDate = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM");
        String time = localDate.format(formatter);

        String tenantId = rc.getTenantId().toLowerCase();
        String dc = rc.getAccountId().toLowerCase();
        // Both checks are substring tests on lower-cased values, so the template must literally
        // contain the current tenant id and account id.
        if (indexTep.contains(tenantId) && indexTep.contains(dc)) {
            ElasticsearchService elasticsearchService = ElasticsearchService.getInstance();
            // 生成不同的索引
            Set<String> allIndexInElasticsearch = elasticsearchService.getAllIndexInElasticsearch();
            // 最多尝试3次生成ES中不存在的索引名
            for (int i = 0; i < 3; i++) {
                String indexName = indexTep.replace("*",time) + "-" + ID.genLongId();
                if (!allIndexInElasticsearch.contains(indexName)) {
                    return indexName;
                }
            }
            // If all three candidates already exist, a fourth name is returned without checking
            // it.
            return indexTep.replace("*",time) + "-" + ID.genLongId();
        } else {
            String msg =
                    String.format(
                            ResManager.loadKDString(
                                    "索引创建定时任务，操作日志ES配置索引模板的租户ID和数据中心ID与当前环境不一致，indexTep：%1$s，当前租户ID：%2$s，当前数据中心ID：%3$s。",
                                    "IndexCreateTask_1", "bos-log-business", new Object[0]),
                            indexTep,
                            tenantId,
                            dc);
            logger.error(msg);
            throw new KDBizException(msg);
        }
    }

    // 添加任务
    public void doCreateIndex(Properties config, RequestContext rc) {
        // The ElasticsearchService instance is shared by the strategy decision and the stats
        // update of the previous index.
        ElasticsearchService elasticsearchService = ElasticsearchService.getInstance();
        // Fetches only the most recently created row: its id, name and creation time, which are
        // read by column position below.
        String sql = "select top 1,0  fid,fname,fcreatetime  from t_log_index order by fcreatetime desc";
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql);
        // Try-with-resources closes the DataSet on every exit path, including the early returns.
        try(dataSet) {
            // An empty table means no index has been registered yet. createFirstIndex returns true
            // or throws. Each thrown failure is logged and followed by a three-second pause before
            // the next of five attempts.
            if (dataSet == null || dataSet.isEmpty()) {
                logger.error("索引创建定时任务，数据库中查询索引不存在");
                for (int i = 0; i < 5; i++) {
                    //新环境首次创建索引
                    try {
                        boolean createResult = createFirstIndex();
                        if (createResult) {
                            return;
                        }
                    } catch (Exception e) {
                        logger.error("索引创建定时任务，首个索引创建失败", e);
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e2) {
                            // ignore the interruption here, just let the loop go on.
                        }
                    }
                    // The loop counter starts at zero, so the first failure is logged as attempt
                    // 0.
                    logger.error(("索引创建定时任务，首个创建索引失败，进行第" + i + "次重试"));
                }
                // After five failed attempts the task fails.
                throw new KDBizException(ResManager.loadKDString("索引创建定时任务失败，索引创建异常。", "IndexCreateTask_2", "bos-log-business", new Object[0]));
            }

            try {
                Row next = dataSet.iterator().next();
                Long fid = next.getLong(0);
                String versionName = next.getString(1);
                // Formatting the creation time as yyyy-MM-dd text and parsing it back drops the
                // time of day. lastDate is therefore a plain calendar date when it is passed to
                // buildStrategy.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String lastTime = dateFormat.format(next.get(2));
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                LocalDate lastDate = LocalDate.parse(lastTime, formatter);

                // The candidate name is built before the strategy decision. A missing template or
                // mismatched ids therefore fails the task even when no index would be created.
                // That exception reaches the catch below and is rethrown with the generic message.
                Tuple<StrategyEnum, StrategyConfig> result = StrategyUtil.buildStrategy(lastDate, elasticsearchService, versionName, buildCreateIndex(rc,versionName));
                // A null result or NO_ONE means nothing is due this run, so no row is written and
                // the previous index is left untouched.
                if (result == null || result.item1 == StrategyEnum.NO_ONE) {
                    // 暂不创建
                    return;
                }
                Strategy strategyActual = null;
                // Each of the three strategy values maps to one implementation. Any other value
                // leaves strategyActual null, and the run ends without changes.
                if (StrategyEnum.TIME == result.item1) {
                    strategyActual = new TimeStrategy();
                } else if (StrategyEnum.CAPACITY == result.item1) {
                    strategyActual = new CapacityStrategy();
                } else if (StrategyEnum.TIMEWITHCAPACITY == result.item1) {
                    strategyActual = new CombineStrategy();
                }

                if (strategyActual != null) {
                    // 存在的话 进行策略运行
                    StrategyContext strategyContext = new StrategyContext(strategyActual, result.item2);
                    // A row is inserted only when the strategy reports success. The new row
                    // becomes the newest one that the next run reads, and the index it replaces
                    // gets its final statistics afterwards.
                    boolean create = strategyContext.create(3);
                    if (create){
                        long id= ID.genLongId();
                        String sqlCreate = "insert into t_log_index (fid,fname,fcreatetime,fstatus,fstrategy) values (?,?,?,?,?)";
                        // Stores the name chosen in the strategy config, today's date, status "1"
                        // and the current strategy value, the same columns that createFirstIndex
                        // writes.
                        DB.execute(DBRoute.log, sqlCreate,
                                new Object[] {id, result.item2.getCreateIndex(),new Date(System.currentTimeMillis()),"1", StrategyUtil.getCurrentStrategy().getValue()});
                        //修改上一个索引的容量、文档量
                        updateLastIndexCapAndDocs(fid,versionName,elasticsearchService);
                    }
                }
            } catch (Exception e) {
                // Any failure in this block is rethrown with one generic message; the cause
                // appears only in the log.
                logger.error("索引创建定时任务，索引创建出现异常", e);
                throw new KDBizException(ResManager.loadKDString("索引创建定时任务失败，索引创建异常。", "IndexCreateTask_2", "bos-log-business", new Object[0]));
            }
        }
    }

    /**
     * Reads _all.total.store.size_in_bytes and _all.total.docs.count from the stats of the named
     * index and writes them to the row with the given fid. Null or empty stats leave the row
     * unchanged. A missing nested key throws, and doCreateIndex's handler catches it.
     */
    private void updateLastIndexCapAndDocs(Long fid, String versionName, ElasticsearchService elasticsearchService) {
        Map<String, Object> indexStats = elasticsearchService.getIndexStats(versionName);
        if (indexStats != null && indexStats.size() > 0) {
            //索引容量
            Map<String, Object> _allDoc = (Map<String, Object>) indexStats.get("_all");
            Map<String, Object> totalDoc = (Map<String, Object>) _allDoc.get("total");
            Map<String, Object> storeDoc = (Map<String, Object>) totalDoc.get("store");
            // Concatenating with an empty string lets the value parse whether the stats map holds
            // a number or a string.
            Long sizeInByte = Long.parseLong(storeDoc.get("size_in_bytes")+"");
            //索引文档量
            Map<String, Object> docsDoc = (Map<String, Object>) totalDoc.get("docs");
            Long docsLong = Long.parseLong(docsDoc.get("count")+"");
            //字节转KB
            BigDecimal sizeDecimal = new BigDecimal(sizeInByte);
            BigDecimal kb = new BigDecimal(1024);
            // Rounds half up to two decimals. For example, 1536 bytes gives 1.50, doubleValue
            // yields 1.5, and "1.5KB" is stored.
            BigDecimal divide = sizeDecimal.divide(kb, 2, BigDecimal.ROUND_HALF_UP);
            double doubleValue = divide.doubleValue();
            String currentSize = doubleValue+"KB";
            //修改数据库
            String sql="update t_log_index set fcapacity=?,fdocs=? where fid=?";
            List<SqlParameter> inputParams = new ArrayList<>(10);
            inputParams.add(new SqlParameter("FCAPACITY", Types.VARCHAR, currentSize));
            inputParams.add(new SqlParameter("FDOCS", Types.BIGINT, docsLong));
            inputParams.add(new SqlParameter("FID", Types.BIGINT, fid));
            // The three parameters bind in order to the capacity, docs and fid placeholders.
            DB.update(DBRoute.log, sql, inputParams.toArray(new SqlParameter[inputParams.size()]));
        }
    }

    /**
     * 索引创建方法
     */
    private boolean createFirstIndex() throws IOException {
        // Registers the first index when t_log_index is empty. Unlike buildCreateIndex, it reads
        // the template from the indexTep property and takes the ids from RequestContext.get(). It
        // either returns true or throws KDBizException.
        JSONObject esProperty = EsPropertiesUtils.getTenantEsProperties();
        if (esProperty==null) {
            throw new KDBizException(ResManager.loadKDString("脚本升级执行创建操作日志ES索引，操作日志ES配置为空。",
                    "EsUpgradeServicePlugin_2", "bos-log-business", new Object[0]));
        }
        // 索引模板
        String indexTep = esProperty.getString("indexTep").toLowerCase();
        LocalDate localDate = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM");
        String time = localDate.format(formatter);

        String tenantId = RequestContext.get().getTenantId().toLowerCase();
        String dc = RequestContext.get().getAccountId().toLowerCase();
        if (indexTep.contains(tenantId) && indexTep.contains(dc)) {
            ElasticsearchService elasticsearchService = ElasticsearchService.getInstance();
            // 生成不同的索引
            Set<String> allIndexInElasticsearch = elasticsearchService.getAllIndexInElasticsearch();
            // 先生成一个索引
            String indexName = indexTep.replace("*",time) + "-1";
            for (int i = 0; i < 3; i++) {
                indexName = indexTep.replace("*",time) + "-" + ID.genLongId();
                if (!allIndexInElasticsearch.contains(indexName)) {
                    break;
                }
            }

            // 创建索引
            logger.info("脚本升级上机操作日志ES索引创建升级，创建索引为："+indexName);
            // When creation reports false, the exception below carries the index name and no row
            // is inserted.
            boolean result = elasticsearchService.createIndex(indexName);

            if (!result){
                String format = String.format(
                        ResManager.loadKDString(
                                "脚本升级执行上机日志ES索引创建升级,索引:%1$s创建失败",
                                "EsUpgradeServicePlugin_4", "bos-log-business", new Object[0]),
                                indexName);
                throw new KDBizException(format);
            }
           //插入数据库记录
            long id= ID.genLongId();
            String sqlCreate = "insert into t_log_index (fid,fname,fcreatetime,fstatus,fstrategy) values (?,?,?,?,?)";
            // Writes the same columns as the insert in doCreateIndex, so the next run finds this
            // index as the newest row and applies the strategy to it.
            DB.execute(DBRoute.log, sqlCreate, new Object[] {id, indexName, new Date(System.currentTimeMillis()),"1", StrategyUtil.getCurrentStrategy().getValue()});
            return true;
        } else {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString(
                                    "脚本升级操作日志ES配置索引模板的租户ID和数据中心ID与当前环境不一致，indexTep：%1$s，当前租户ID：%2$s，当前数据中心ID：%3$s。",
                                    "EsUpgradeServicePlugin_3","bos-log-business", new Object[0]),
                            indexTep, tenantId, dc));
        }
    }

}
