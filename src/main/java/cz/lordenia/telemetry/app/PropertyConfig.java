/*
 * Supplies fixed HTTP, TCP and database settings as Vert.x JSON objects. A lazily created single
 * instance holds three nested holders whose getters return constants. server() and db() copy those
 * values into JsonObjects that Application places under the "server" and "db" keys of the
 * deployment config.
 */
package cz.lordenia.telemetry.app;

import io.vertx.core.json.JsonObject;

public final class PropertyConfig {

    private static PropertyConfig INSTANCE = null;

    private final HttpServer httpServerConfig;
    private final TCPServer tcpServerConfig;
    private final Database dbConfig;

    public static PropertyConfig getInstance() {
        // Created on the first call; every later call returns that same instance.
        if (INSTANCE == null) {
            INSTANCE = new PropertyConfig(new HttpServer(), new TCPServer(), new Database());
        }
        return INSTANCE;
    }

    private PropertyConfig(HttpServer httpServer, TCPServer tcpServer, Database dbConfig) {
        this.httpServerConfig = httpServer;
        this.tcpServerConfig = tcpServer;
        this.dbConfig = dbConfig;
    }

    private static class HttpServer {
        public int getPort() {
            return 8080;
        }
    }

    private static class Database {
        public int getPort() {
            return 5432;
        }

        public String getHost() {
            return "localhost";
        }

        public String getDatabase() {
            return "maplog";
        }

        public String getUser() {
            return "maplog_app";
        }

        public String getPassword() {
            return "DB_PASSWORD_PLACEHOLDER";
        }

        public int getPoolSize() {
            return 5;
        }
    }

    private static class TCPServer {

        public int getPort() {
            return 9999;
        }
    }

    /**
     * Returns configuration object of the servers.
     *
     * @return The configuration instance
     */
    public JsonObject server() {
        // Dotted names such as "http.port" are plain flat keys, not nested objects.
        return JsonObject.of("http.port", httpServerConfig.getPort(),
                "tcp.port", tcpServerConfig.getPort());
    }

    /**
     * Returns configuration object of the database connection.
     *
     * @return The configuration instance
     */
    public JsonObject db() {
        // Each call builds a new object with six keys; readers must use these exact names, for
        // example "pool.size".
        return JsonObject.of("port", dbConfig.getPort(),
                "host", dbConfig.getHost(),
                "database", dbConfig.getDatabase(),
                "user", dbConfig.getUser(),
                "password", dbConfig.getPassword(),
                "pool.size", dbConfig.getPoolSize());
    }
}
