/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
