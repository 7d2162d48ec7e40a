package cz.lordenia.telemetry.server;

import cz.lordenia.telemetry.database.domain.ObsTelemetry;
import cz.lordenia.telemetry.database.domain.Unit;
import cz.lordenia.telemetry.database.repository.MapLogRepository;
import cz.lordenia.telemetry.domain.IOProperty;
import cz.lordenia.telemetry.domain.TelemetryAVLRecord;
import cz.lordenia.telemetry.protocol.Fm4ex;

import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Fm4exSocketHandler {

    /**
     * Every invoker built by init gets its own copy of this handler list. Both handlers are
     * registered without a count, so neither is ever removed and each socket alternates: IMEI, AVL
     * data, IMEI, AVL data, and so on.
     */
    private static final LoopInvoker.Initializer<Buffer, Byte, SocketContext> invoker = LoopInvoker
            .<Buffer, Byte, SocketContext>create()
            //1. Retrieve the IMEI.
            .registerHandler((b, c) -> c.handleIMEI(b))
            //2. Receive the AVL data.
            .registerHandler((b, c) -> c.persistAVLData(b));

    /**
     * One invoker per socket ID, created on the first buffer from that socket and removed by close.
     */
    private final Map<String, LoopInvoker<Buffer, Byte, SocketContext>> sockets = new HashMap<>();
    private final Function<String, LoopInvoker<Buffer, Byte, SocketContext>> newContext;

    private Fm4exSocketHandler(MapLogRepository repo) {
        this.newContext = socId -> Fm4exSocketHandler.invoker.init(new SocketContext(socId, repo));
    }

    public static Fm4exSocketHandler create(MapLogRepository repo) {
        return new Fm4exSocketHandler(repo);
    }

    /**
     * Replies with a single byte, 1 on success and 0 on rejection. A failed repository lookup
     * while handling the IMEI fails the returned future instead of producing a byte.
     */
    public Future<Buffer> process(String socketID, Buffer buffer) {
        return this.sockets.computeIfAbsent(socketID, this.newContext)
                .invoke(buffer).map(res -> Buffer.buffer(new byte[]{res}));
    }

    /**
     * Forgets the invoker and context of a socket that has closed.
     */
    public void close(String socketID) {
        this.sockets.remove(socketID);
    }

    private static class SocketContext {

        private static final Logger logger = LogManager.getLogger(SocketContext.class);

        private static final Byte SUCCESS = 1;
        private static final Byte ERROR = 0x0;

        private final MapLogRepository repo;
        private final String socketId;

        private Unit contextUnit;

        private SocketContext(String socketId, MapLogRepository repo) {
            logger.info("[{}] New socket handling.", socketId);
            this.socketId = socketId;
            this.repo = repo;
        }

        public Future<Byte> handleIMEI(Buffer buffer) {
            var imei = Fm4ex.parseIMEI(buffer);
            var futureUnit = this.repo.findUnitByIMEI(imei);
            //Evaluate the unit and IMEI.
            return futureUnit.map(u -> {
                if (u != null) {
                    this.contextUnit = u;
                    logger.info("[{}] Enabling communication for IMEI '{}' as the unit '{}'.",
                            this.socketId, u.getImei(), u.getUnitId());
                    return SUCCESS;
                }
                // Clearing the unit makes the next AVL packet on this socket answer ERROR without
                // parsing it.
                this.contextUnit = null;
                logger.warn("[{}] Rejecting communication for the IMEI '{}' due to: Unit does not exist.",
                        this.socketId, imei);
                return ERROR;
            });
        }

        public Future<Byte> persistAVLData(Buffer buffer) {
            if (this.contextUnit == null) {
                return Future.succeededFuture(ERROR);
            }
            TelemetryAVLRecord[] avlRecords;
            //Parse and evaluate the AVL data
            try {
                avlRecords = Fm4ex.parseAVL(buffer);
            } catch (Exception e) {
                logger.catching(e);
                // Parse errors become an ERROR reply rather than a failed future.
                return Future.succeededFuture(ERROR);
            }
            // An empty batch is rejected before any repository call.
            if (avlRecords.length == 0) {
                return Future.succeededFuture(ERROR);
            }
            //Bind data with the Unit.
            List<ObsTelemetry> telemetries = new ArrayList<>(avlRecords.length);
            for (final var avl : avlRecords) {
                var obs = new ObsTelemetry();
                telemetries.add(obs);
                obs.setUnitId(this.contextUnit.getUnitId());
                // The parsed timestamp is taken as UTC wall time.
                obs.setTimestamp(avl.getTimestamp().atZone(ZoneOffset.UTC).toOffsetDateTime());
                obs.setLatitude(avl.getLatitude());
                obs.setLongitude(avl.getLongitude());
                obs.setAltitude(avl.getAltitude());
                obs.setSpeed(avl.getSpeed());
                obs.setAngle(avl.getAngle());
                var observedValues = new JsonObject();
                for (IOProperty io : avl.getIoProperties()) {
                    // Keys are the IO ids as strings; a repeated id keeps the last value.
                    observedValues.put(Integer.toString(io.getId()), io.getValue());
                }
                obs.setObservedValues(observedValues);
            }
            //Persist the AVL data. The reply waits for the save: SUCCESS only when at least one
            // row was saved; 0 rows or a failed save (logged) give ERROR.
            return this.repo.saveAllTelemetry(telemetries)
                    .map(saved -> saved > 0 ? SUCCESS : ERROR)
                    .otherwise(cause -> {
                        logger.catching(cause);
                        return ERROR;
                    });
        }

    }

}
