// Stand-in for the Kingdee Cosmic platform class kd.bos.db.DBRoute (written from this project's calls).
package kd.bos.db;

/** A database route by key; every route reaches the same in-memory database. */
public class DBRoute {
    public static final DBRoute basedata = new DBRoute("basedata");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
