/*
 * Runs as an upgrade hook after a SQL script executes: it creates this month's operation-log
 * Elasticsearch index for the current tenant and records it in t_log_index.
 * afterExecuteSqlWithResult wraps createIndex and turns any exception into a failed UpgradeResult,
 * logging the error. createIndex reads the tenant's ES properties and checks that the index
 * template matches the current tenant and account. It then builds the index name, creates the
 * index and inserts a row whose fid comes from getId.
 */
package kd.bos.log.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.log.business.es.StrategyUtil;
import kd.bos.log.service.elasticsearch.ElasticsearchService;
import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang.math.RandomUtils;

public class EsUpgradeServicePlugin implements IUpgradeService {

    private static Log logger = LogFactory.getLog(EsUpgradeServicePlugin.class);

    /**
     * The result is always at warning level. Success mirrors createIndex, and any exception,
     * including configuration errors, is caught so the upgrade gets a failed result instead of an
     * error thrown to it.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {

            result.setLog(ResManager.loadKDString("脚本升级开始执行创建操作日志ES索引。", "EsUpgradeServicePlugin_0", "bos-log-business", new Object[0]));
            // 创建索引
            boolean upgradeResult = createIndex();
            result.setSuccess(upgradeResult);
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("脚本升级操作日志ES索引创建升级执行异常。", "EsUpgradeServicePlugin_1", "bos-log-business", new Object[0]);
            logger.error(errorInfo, e);
        }

        return result;
    }

    private boolean createIndex() throws IOException {
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
        if (properties == null) {
            throw new KDBizException(ResManager.loadKDString("脚本升级执行创建操作日志ES索引，操作日志ES配置为空。", "EsUpgradeServicePlugin_2", "bos-log-business", new Object[0]));
        }
        // The template and both IDs below are lowercased, so the containment check ignores case.
        String indexTep = properties.getString("indexTep").toLowerCase();
        LocalDate now = LocalDate.now();
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM");
        String time = now.format(timeFormatter);
        String tenantId = RequestContext.get().getTenantId().toLowerCase();
        String accountId = RequestContext.get().getAccountId().toLowerCase();

        // If either ID is missing from the template, the upgrade stops before any index is
        // created.
        if (!indexTep.contains(tenantId) || !indexTep.contains(accountId)) {

            throw new KDBizException(String.format(ResManager.loadKDString("脚本升级操作日志ES配置索引模板的租户ID和数据中心ID与当前环境不一致，indexTep：%1$s，当前租户ID：%2$s，当前数据中心ID：%3$s。", "EsUpgradeServicePlugin_3", "bos-log-business", new Object[0]), indexTep ,tenantId ,accountId));
        }
        // Each '*' becomes the year-month and '-1' is appended, so template 'oplog_*' yields
        // 'oplog_<yyyy-MM>-1'.
        String createIndex = indexTep.replace("*", time) + "-1";
        logger.info("脚本升级上机操作日志ES索引创建升级，创建索引为：" + createIndex);

        ElasticsearchService service = ElasticsearchService.getInstance();
        // The finally block closes the service whether the index creation fails, the insert fails
        // or both succeed.
        try {
            boolean result = service.createIndex(createIndex);
            // A false return becomes an exception, so the caller marks the upgrade as failed.
            if (!result) {
                String msg = String.format(ResManager.loadKDString("脚本升级执行上机日志ES索引创建升级,索引:%1$s创建失败", "EsUpgradeServicePlugin_4", "bos-log-business", new Object[0]), createIndex);
                throw new KDBizException(msg);
            }
            long id = getId();
            String sql = "insert into t_log_index (fid,fname,fcreatetime,fstatus,fstrategy) values (?,?,?,?,?)";
            Object[] record = new Object[5];
            record[0] = id;
            record[1] = createIndex;
            record[2] = new Date(System.currentTimeMillis());
            record[3] = "1";
            record[4] = StrategyUtil.getCurrentStrategy().getValue();
            // The insert runs on the log database route and only after the index creation has
            // reported success.
            DB.execute(DBRoute.log, sql, record);
            return true;
        } finally {
            service.close();
        }
    }

    /**
     * The ID is the current milliseconds shifted six decimal places plus a random value from
     * 100000 to 999999. For time 1000 and random 123456, the ID is 1000123456. Two calls in the
     * same millisecond differ only in the random part.
     */
    private long getId() {
        long time = System.currentTimeMillis();
        int max = 999999;
        int min = 100000;
        int randomValue = RandomUtils.nextInt(max - min + 1) + min;
        return time * 1000000l + randomValue;
    }
}
