/*
 * Integration test of MapLogRepository's inserts against a live database configured by
 * PropertyConfig. Before each test it creates a unit type and a test unit so that observations
 * have a unit to reference. Afterwards it deletes them in reverse order. Each step chains the next
 * in its completion handler, so the inserts and deletes run one after another.
 */
package cz.lordenia.telemetry.database.repository;

import cz.lordenia.telemetry.BinaryDataSet;
import cz.lordenia.telemetry.DataSet;
import cz.lordenia.telemetry.app.PropertyConfig;
import cz.lordenia.telemetry.database.ConnectionPool;
import cz.lordenia.telemetry.database.domain.ObsTelemetry;
import cz.lordenia.telemetry.database.domain.Unit;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.junit5.VertxExtension;
import io.vertx.junit5.VertxTestContext;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.Tuple;

import java.time.OffsetDateTime;
import java.util.List;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(VertxExtension.class)
class TelemetryRepositoryTest {

    /**
     * Fixed unit id that setup inserts and cleanup deletes.
     */
    private static final long TEST_UNIT_ID = 100001L;
    private static final BinaryDataSet<String> IMEI_DATASET = DataSet.IMEI_nm1();
    private static final Unit TEST_UNIT = Unit.of(TEST_UNIT_ID, IMEI_DATASET.getObject());

    private PgPool pgPool;

    /**
     * Inserts the type first, then the unit carrying the type id returned from the first insert.
     * The test context completes only after the unit insert returns TEST_UNIT's id.
     */
    @BeforeEach
    void create_repository(Vertx vertx, VertxTestContext testContext) {
        pgPool = ConnectionPool.createWithVertx(vertx, JsonObject.of("db", PropertyConfig.getInstance().db()));
        pgPool.preparedQuery("" +
                "INSERT INTO maplog.unit_type(unit_type_id, type_name) " +
                "VALUES($1, $2) " +
                "RETURNING (unit_type_id)")
                .execute(Tuple.of("T", "test"))
                .map(rs -> rs.iterator().next().getString("unit_type_id"))
                .onComplete(res -> {
                    pgPool.preparedQuery("" +
                            "INSERT INTO  maplog.unit(unit_id, imei, unit_type_id) " +
                            "VALUES($1, $2, $3) " +
                            "RETURNING (unit_id)")
                            .execute(Tuple.of(TEST_UNIT.getUnitId(), TEST_UNIT.getImei(), res.result()))
                            .map(rs -> rs.iterator().next().getLong("unit_id"))
                            .onComplete(testContext.succeeding(unitId -> {
                                testContext.verify(() -> {
                                    Assertions.assertThat(unitId).isEqualTo(TEST_UNIT.getUnitId());
                                    testContext.completeNow();
                                });
                            }));
                });
    }

    @Test
    void save(Vertx vertx, VertxTestContext testContext) {
        // Speed, altitude and angle are set on the object but are not part of either insert
        // statement.
        ObsTelemetry obs = new ObsTelemetry();
        obs.setUnitId(TEST_UNIT_ID);
        obs.setObservedValues(JsonObject.of());
        obs.setLongitude(49.7384f);
        obs.setLatitude(13.3736f);
        obs.setSpeed(0f);
        obs.setAltitude(0f);
        obs.setAngle(0f);
        obs.setTimestamp(OffsetDateTime.now());

        final List<ObsTelemetry> data = List.of(obs);

        final MapLogRepository repo = MapLogRepository.create(pgPool);
        // The batch of one observation must report 1 affected row. Only then is the same
        // observation inserted again on its own.
        repo.saveAllTelemetry(data).compose(res -> {
            testContext.verify(() -> Assertions.assertThat(res).isEqualTo(data.size()));
            return repo.saveTelemetry(obs);
        }).onComplete(testContext.succeeding(id -> testContext.verify(() -> {
            // The single insert must return a generated obs_id greater than 0.
            Assertions.assertThat(id).isPositive();
            testContext.completeNow();
        })));
    }

    /**
     * Deletes the unit first and uses the unit_type_id it returns to delete the type.
     */
    @AfterEach
    void clean(Vertx vertx, VertxTestContext testContext) {

        pgPool.preparedQuery("DELETE FROM maplog.unit " +
                "WHERE unit_id = $1 " +
                "RETURNING (unit_type_id)")
                .execute(Tuple.of(TEST_UNIT_ID))
                .map(rs -> rs.iterator().next().getString("unit_type_id"))
                .onComplete(delUnit -> {
                    // Completes the test context only when the type delete succeeds.
                    pgPool.preparedQuery("DELETE FROM maplog.unit_type WHERE unit_type_id = $1")
                            .execute(Tuple.of(delUnit.result()))
                            .onComplete(testContext.succeedingThenComplete());
                });
    }
}
