package kd.bos.log.service.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;

/**
 * The current tenant's Elasticsearch settings: the JSON text of the system property
 * log.es.&lt;tenant id&gt;.
 */
public class EsPropertiesUtils {

    /**
     * The settings of the tenant of RequestContext.get(), or null when it has none.
     */
    public static JSONObject getTenantEsProperties() {
        String properties = System.getProperty("log.es." + RequestContext.get().getTenantId());
        return properties == null ? null : JSONObject.parseObject(properties);
    }

    /**
     * The index name template of the settings, or null.
     */
    public static String getTenantEsIndexTep() {
        JSONObject properties = getTenantEsProperties();
        return properties == null ? null : properties.getString("indexTep");
    }
}
