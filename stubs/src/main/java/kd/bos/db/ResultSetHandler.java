// Stand-in for the Kingdee Cosmic platform interface kd.bos.db.ResultSetHandler (written from this project's calls).
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
