// Stand-in for the platform's ORM (kd.bos.orm.ORM): entities are tables named in the project's
// resource entity-table.properties, and property x is column fx.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class ORM {
    private static final Properties TABLES = new Properties();

    static {
        try (InputStream in = ORM.class.getResourceAsStream("/entity-table.properties")) {
            TABLES.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ORM create() {
        return new ORM();
    }

    public static String table(String entity) {
        return TABLES.getProperty(entity);
    }

    /** The filters joined by and, their values added to params. */
    public static String where(QFilter[] filters, List<Object> params) {
        StringJoiner where = new StringJoiner(" and ", " where ", "").setEmptyValue("");
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            where.add(filter.toSql(params));
        }
        return where.toString();
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        String sql = "select count(*) from " + table(entity) + where(filters, params);
        try (DataSet ds = DB.query(sql, params.toArray())) {
            return ds.next().getLong(0).intValue();
        }
    }
}
