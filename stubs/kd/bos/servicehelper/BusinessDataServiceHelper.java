// Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads entities.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        String[] properties = selectProperties.split(",");
        List<Object> params = new ArrayList<>();
        String sql = "select f" + String.join(",f", properties) + " from " + ORM.table(entity) + ORM.where(filters, params)
                + (orderBy == null ? "" : " order by f" + orderBy) + " limit " + top;
        List<DynamicObject> result = new ArrayList<>();
        try (DataSet ds = DB.query(sql, params.toArray())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                DynamicObject dobj = new DynamicObject(entity);
                for (int i = 0; i < properties.length; i++) {
                    dobj.set(properties[i], row.get(i));
                }
                result.add(dobj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * This stub queries the database on every call, with no cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] result = load(entity, selectProperties, filters, null, 1);
        return result.length == 0 ? null : result[0];
    }
}
