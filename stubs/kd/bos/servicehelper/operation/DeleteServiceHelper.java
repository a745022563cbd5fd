// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        String sql = "delete from " + ORM.table(entity) + ORM.where(filters, params);
        return DB.execute(DBRoute.log, sql, params.toArray());
    }
}
