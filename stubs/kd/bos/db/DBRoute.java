// Stand-in of the Kingdee Cosmic platform (kd.bos): names a database; here every route reaches the one database of DB.
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
