// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: save inserts with
// a new id, update writes the properties by id.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dobjs) {
        for (DynamicObject dobj : dobjs) {
            dobj.set("id", ID.genLongId());
            DB.execute(DBRoute.log, "insert into " + ORM.table(dobj.entity) + " (f" + String.join(",f", dobj.values.keySet())
                    + ") values (" + String.join(",", Collections.nCopies(dobj.values.size(), "?")) + ")", dobj.values.values().toArray());
        }
        return dobjs;
    }

    public static void update(DynamicObject dobj) {
        List<Object> params = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        dobj.values.forEach((property, value) -> {
            if (!"id".equals(property)) {
                columns.add("f" + property + " = ?");
                params.add(value);
            }
        });
        params.add(dobj.get("id"));
        DB.execute(DBRoute.log, "update " + ORM.table(dobj.entity) + " set " + String.join(",", columns) + " where fid = ?", params.toArray());
    }

    public static void update(DynamicObject[] dobjs) {
        for (DynamicObject dobj : dobjs) {
            update(dobj);
        }
    }
}
