// Stand-in for the platform's kd.bos.db.DBRoute: names the log database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute log = new DBRoute();
}
