/*
 * Turns the "db" object of a verticle's JSON config into a Vert.x PostgreSQL pool bound to the
 * given Vertx instance. The class cannot be instantiated, so createWithVertx is its one entry
 * point.
 */
package cz.lordenia.telemetry.database;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.PoolOptions;

/**
 * Builds the PostgreSQL pool from the "db" object of a verticle config, as PropertyConfig.db() writes it.
 */
public final class ConnectionPool {

    private ConnectionPool() {
    }

    public static PgPool createWithVertx(Vertx vertx, JsonObject config) {
        final JsonObject db = config.getJsonObject("db");
        final PgConnectOptions connectOptions = new PgConnectOptions()
                .setPort(db.getInteger("port"))
                .setHost(db.getString("host"))
                .setDatabase(db.getString("database"))
                .setUser(db.getString("user"))
                .setPassword(db.getString("password"));
        // The pool size is read from the flat key "pool.size" inside "db". If that key or "port"
        // is missing, getInteger returns null, and unboxing it to int throws NullPointerException.
        return PgPool.pool(vertx, connectOptions, new PoolOptions().setMaxSize(db.getInteger("pool.size")));
    }
}
