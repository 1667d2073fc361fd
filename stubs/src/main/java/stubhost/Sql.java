/* Stand-in for the host platform: the one in-memory SQL database behind DB, created from src/main/resources/schema.sql. */
package stubhost;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class Sql {
    public static final String URL = "jdbc:h2:mem:stubhost;MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    private static Connection connection;

    private Sql() {
    }

    /** The shared connection; the schema is created on first use. */
    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                try (InputStream in = Sql.class.getClassLoader().getResourceAsStream("schema.sql")) {
                    if (in != null) {
                        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                            org.h2.tools.RunScript.execute(connection, r);
                        }
                    }
                }
            }
            return connection;
        } catch (Exception e) {
            throw new IllegalStateException("in-memory database: " + e.getMessage(), e);
        }
    }

    /** Drops everything and creates the schema again (between scenarios). */
    public static synchronized void reset() {
        try {
            if (connection != null && !connection.isClosed()) {
                try (java.sql.Statement st = connection.createStatement()) {
                    st.execute("drop all objects");
                }
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        connection = null;
        connection();
    }
}
