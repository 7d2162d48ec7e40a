/*
 * Runs a Vert.x TCP server in which each buffer received on a socket is handed to a
 * Fm4exSocketHandler together with that socket's write handler ID. A successful result is written
 * back on the same socket, and a failure is logged and closes the connection. When a socket
 * closes, the handler is told to release whatever it holds for that ID. Deployment completes only
 * once the server is listening on the configured port, and fails if binding fails.
 */
package cz.lordenia.telemetry.server;

import cz.lordenia.telemetry.database.ConnectionPool;
import cz.lordenia.telemetry.database.repository.MapLogRepository;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.NetServer;
import io.vertx.core.net.NetServerOptions;
import io.vertx.pgclient.PgPool;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TCPVertxServer extends AbstractVerticle {

    private static final Logger logger = LogManager.getLogger(TCPVertxServer.class);

    @Override
    public void start(final Promise<Void> startPromise) {
        // Registering write handlers gives each socket a write handler ID, which is the only value
        // that tells the handler which connection a buffer came from.
        final NetServerOptions serverOpt = new NetServerOptions().setRegisterWriteHandler(true);
        final NetServer server = vertx.createNetServer(serverOpt);

        // Initialize SocketHandler with database connection.
        final PgPool pgPool = ConnectionPool.createWithVertx(vertx, config());
        final MapLogRepository repo = MapLogRepository.create(pgPool);
        final Fm4exSocketHandler socHandler = Fm4exSocketHandler.create(repo);

        server.connectHandler(socket -> {
            socket.handler(buffer -> {
                // Each buffer is processed as it arrives, with no framing or joining of chunks at
                // this level.
                final Future<Buffer> fut = socHandler.process(socket.writeHandlerID(), buffer);
                fut.onSuccess(socket::write).onFailure(err -> {
                    logger.catching(err);
                    socket.close();
                });
            })
                    .exceptionHandler(logger::error)
                    .closeHandler(v -> {
                        logger.info("The socket '{}' has been closed", socket.writeHandlerID());
                        // Uses the same ID passed to process, so per-connection state keyed by it
                        // can be dropped.
                        socHandler.close(socket.writeHandlerID());
                    });
        });

        final JsonObject serverConfig = config().getJsonObject("server");
        server.listen(serverConfig.getInteger("tcp.port"))
                .onSuccess(ignored -> {
                    // actualPort reports the port actually bound, which matters when the
                    // configured port is 0.
                    logger.info("TCP server running on port {}.", server.actualPort());
                    startPromise.complete();
                })
                .onFailure(startPromise::fail); // Fail the deployment if the server cannot be started.
    }
}
