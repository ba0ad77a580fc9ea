/*
 * Shared database settings: database names, retry constants, and the JDBC URL and credentials,
 * each of which can be overridden by a system property.
 */
package ai.core;

public class AiGlobalDB {

    public static final String defaultDB = "ai";
    public static final String temporaryDB = "ai_temp";
    public static final int POOL_RETRY_TIME = 3;
    public static final int POOL_RETRY_INTERVAL = 1;

    /**
     * Conn appends the database name to this URL, which is why the default ends with a slash.
     */
    public static final String url = System.getProperty("ai.db.url", "jdbc:mariadb://localhost:3306/");
    public static final String user = System.getProperty("ai.db.user", "ai");
    public static final String password = System.getProperty("ai.db.password", "ai");
}
