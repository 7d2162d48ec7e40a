/*
 * Deploys the HTTP and TCP servers with the shared property config and opens a pool on the same
 * database. Each test then drives a TCP session that sends an IMEI packet followed by an AVL
 * packet. The session helper sends each packet only after the previous one is answered and
 * collects one answer byte per packet. Each test then checks both the answer bytes and what did or
 * did not land in obs_telemetry. The unit row a test inserts is deleted after every test.
 */
package cz.lordenia.telemetry.server;

import cz.lordenia.telemetry.DataSet;
import cz.lordenia.telemetry.app.PropertyConfig;
import cz.lordenia.telemetry.app.VertxDeployer;
import cz.lordenia.telemetry.database.ConnectionPool;
import cz.lordenia.telemetry.domain.IOProperty;
import cz.lordenia.telemetry.domain.TelemetryAVLRecord;
import cz.lordenia.telemetry.protocol.Fm4ex;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.junit5.VertxExtension;
import io.vertx.junit5.VertxTestContext;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.Tuple;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * A tracker's session over TCP against the servers deployed as Application deploys them.
 */
@ExtendWith(VertxExtension.class)
class TCPVertxServerTest {

    /**
     * The unit id that known_unit_records_are_saved inserts and clean deletes.
     */
    private static final long TEST_UNIT_ID = 100002L;

    private PgPool pgPool;

    @BeforeEach
    void deploy(Vertx vertx, VertxTestContext testContext) {
        final PropertyConfig config = PropertyConfig.getInstance();
        // The servers and the test's own pool get the same "server" and "db" objects, so the
        // queries here read the database the servers write to.
        final JsonObject json = JsonObject.of("server", config.server(), "db", config.db());
        pgPool = ConnectionPool.createWithVertx(vertx, json);
        // The test starts only after deployment succeeds, because succeedingThenComplete fails the
        // context if it does not.
        vertx.deployVerticle(VertxDeployer.deploy(new HttpVertxServer(), new TCPVertxServer()),
                new DeploymentOptions().setConfig(json), testContext.succeedingThenComplete());
    }

    @AfterEach
    void clean(VertxTestContext testContext) {
        // Runs after both tests. In the test that inserts no unit, the delete matches zero rows
        // and still succeeds.
        pgPool.preparedQuery("DELETE FROM maplog.unit WHERE unit_id = $1")
                .execute(Tuple.of(TEST_UNIT_ID))
                .onComplete(testContext.succeedingThenComplete());
    }

    /**
     * Sends each packet once the previous one is answered, and resolves to all the answer bytes.
     */
    private static Future<Buffer> session(Vertx vertx, Buffer... packets) {
        final Promise<Buffer> answers = Promise.promise();
        vertx.createNetClient().connect(PropertyConfig.getInstance().server().getInteger("tcp.port"), "localhost")
                .onFailure(answers::fail)
                .onSuccess(socket -> {
                    final Buffer received = Buffer.buffer();
                    // One answer byte is expected per packet, so the number of bytes received is
                    // the index of the next packet to send. For two packets: write packets[0], a
                    // 1-byte answer makes the length 1 and packets[1] is written, and the second
                    // byte makes it 2, which completes.
                    socket.handler(answer -> {
                        received.appendBuffer(answer);
                        if (received.length() < packets.length) {
                            socket.write(packets[received.length()]);
                        } else {
                            answers.tryComplete(received);
                        }
                    });
                    // tryFail does nothing once the promise has completed, so a close after the
                    // last answer is harmless. A close before that fails the session with the
                    // count of bytes received.
                    socket.closeHandler(v -> answers.tryFail("Closed after " + received.length() + " answers."));
                    socket.write(packets[0]);
                });
        return answers.future();
    }

    /**
     * Counts every row in the table rather than filtering by unit, for use where no unit id
     * exists.
     */
    private Future<Long> countObservations() {
        return pgPool.query("SELECT count(*) AS n FROM maplog.obs_telemetry").execute()
                .map(rs -> rs.iterator().next().getLong("n"));
    }

    @Test
    void known_unit_records_are_saved(Vertx vertx, VertxTestContext testContext) {
        final var imei = DataSet.IMEI_nm1();
        final var avl = DataSet.AVLData_nm1();
        // Parses the same bytes the server will receive, so its first record gives the expected
        // stored values.
        final TelemetryAVLRecord record = Fm4ex.parseAVL(avl.getBuffer())[0];
        pgPool.preparedQuery("INSERT INTO maplog.unit(unit_id, imei) VALUES ($1, $2)")
                .execute(Tuple.of(TEST_UNIT_ID, imei.getObject()))
                .compose(inserted -> session(vertx, imei.getBuffer(), avl.getBuffer()))
                .compose(answers -> {
                    // Expects exactly two answer bytes, 1 for the IMEI packet and 1 for the AVL
                    // packet.
                    testContext.verify(() -> Assertions.assertThat(answers.getBytes()).containsExactly(1, 1));
                    return pgPool.preparedQuery("SELECT time_stamp, observed_values, " +
                                    "ST_X(the_geom) AS long, ST_Y(the_geom) AS lat " +
                                    "FROM maplog.obs_telemetry WHERE unit_id = $1")
                            .execute(Tuple.of(TEST_UNIT_ID));
                })
                .onComplete(testContext.succeeding(rows -> testContext.verify(() -> {
                    Assertions.assertThat(rows.size()).isEqualTo(1);
                    final Row row = rows.iterator().next();
                    // Comparing through toInstant makes the check independent of the offset the
                    // row is read back with.
                    Assertions.assertThat(row.getOffsetDateTime("time_stamp").toInstant()).isEqualTo(record.getTimestamp());
                    Assertions.assertThat(row.getFloat("long")).isEqualTo(record.getLongitude());
                    Assertions.assertThat(row.getFloat("lat")).isEqualTo(record.getLatitude());
                    final JsonObject values = row.getJsonObject("observed_values");
                    // Checking the size as well as each key means the stored JSON holds no keys
                    // beyond the record's IO ids.
                    Assertions.assertThat(values.size()).isEqualTo(record.getIoProperties().size());
                    for (IOProperty io : record.getIoProperties()) {
                        Assertions.assertThat(values.getLong(Integer.toString(io.getId()))).isEqualTo(io.getValue());
                    }
                    testContext.completeNow();
                })));
    }

    @Test
    void unknown_imei_is_refused_and_nothing_saved(Vertx vertx, VertxTestContext testContext) {
        // Builds an IMEI packet in the same length-prefixed shape as a real one: a 2-byte length
        // of 15 followed by 15 ASCII digits.
        final Buffer unknownImei = Buffer.buffer().appendShort((short) 15).appendString("000000000000000");
        // The second count is composed inside the first, so before is still in scope for the final
        // comparison.
        countObservations().compose(before -> session(vertx, unknownImei, DataSet.AVLData_nm1().getBuffer())
                        .compose(answers -> {
                            // Both packets are expected to be answered with 0 rather than the
                            // connection being closed.
                            testContext.verify(() -> Assertions.assertThat(answers.getBytes()).containsExactly(0, 0));
                            return countObservations();
                        })
                        .onComplete(testContext.succeeding(after -> testContext.verify(() -> {
                            // An unchanged total shows the AVL packet sent after the refused IMEI
                            // produced no observation row.
                            Assertions.assertThat(after).isEqualTo(before);
                            testContext.completeNow();
                        }))));
    }
}
