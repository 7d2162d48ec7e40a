/*
 * Asynchronous access to the maplog schema through a shared PostgreSQL pool. It writes telemetry
 * observations singly or in batches and reads units, campaigns, campaign-to-unit links and the
 * observations tied to a campaign. Every method returns a Vert.x Future that completes once the
 * query and row mapping finish. Row columns are turned into domain objects by the two static
 * mapping functions or by inline lambdas.
 */
package cz.lordenia.telemetry.database.repository;

import cz.lordenia.telemetry.database.DataNotFoundException;
import cz.lordenia.telemetry.database.domain.Campaign;
import cz.lordenia.telemetry.database.domain.Location;
import cz.lordenia.telemetry.database.domain.ObsTelemetry;
import cz.lordenia.telemetry.database.domain.Unit;

import io.vertx.core.Future;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.RowSet;
import io.vertx.sqlclient.SqlResult;
import io.vertx.sqlclient.Tuple;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MapLogRepository {

    /**
     * Only saveTelemetry writes to this logger.
     */
    private static final Logger logger = LogManager.getLogger(MapLogRepository.class);
    private final PgPool client;
    /**
     * Maps a row that has unit_id and imei columns. Both unit queries select exactly those
     * columns.
     */
    private static final Function<Row, Unit> ROW_TO_UNIT = row -> Unit.of(row.getLong("unit_id"), row.getString("imei"));
    /**
     * Needs all four campaign columns, which allCampaigns and findCampaignById select.
     */
    private static final Function<Row, Campaign> ROW_TO_CAMPAIGN = row -> Campaign.of(row.getLong("campaign_id"), row.getString("description"), row.getOffsetDateTime("from_time"), row.getOffsetDateTime("to_time"));

    public static MapLogRepository create(PgPool client) {
        return new MapLogRepository(client);
    }

    private MapLogRepository(PgPool client) {
        this.client = client;
    }

    /**
     * Inserts one observation and resolves to its generated id. observed_values is sent as a JSON
     * object, so it is stored as an object and not as a JSON string. The point is built as
     * (longitude, latitude), since ST_MakePoint takes x then y, and is tagged SRID 4326.
     */
    public Future<Integer> saveTelemetry(ObsTelemetry data) {
        return client.preparedQuery("" +
                "INSERT INTO maplog.obs_telemetry(time_stamp, unit_id, observed_values, the_geom) " +
                "VALUES ($1, $2, $3::json, ST_SetSRID(ST_MakePoint($4, $5), 4326)) " +
                "RETURNING (obs_id)")
                .execute(
                        Tuple.of(
                                data.getTimestamp(),
                                data.getUnitId(),
                                data.getObservedValues(),
                                data.getLongitude(),
                                data.getLatitude()
                        ))
                .onComplete(res -> {
                    // Logs the raw row set on success or the cause on failure. It does not alter
                    // the result that flows on to map.
                    if (res.succeeded()) {
                        logger.info(res.result());
                    } else logger.error(res.cause());
                })
                .map(rs -> rs.iterator().next().getInteger("obs_id"))
                .onFailure(logger::error);
    }


    /**
     * Inserts all observations in one batch of the same statement. It resolves to the rows counted
     * by every statement of the batch, not to generated ids, and logs nothing.
     */
    public Future<Integer> saveAllTelemetry(List<ObsTelemetry> data) {

        // The tuple values must stay in the order of the placeholders $1 to $5 in the statement
        // below: timestamp, unit, values, longitude, latitude.
        List<Tuple> tuples = data.stream().map(d -> Tuple.of(
                d.getTimestamp(),
                d.getUnitId(),
                d.getObservedValues(),
                d.getLongitude(),
                d.getLatitude()))
                .collect(Collectors.toList());
        return client
                .preparedQuery(
                        "" +
                                "INSERT INTO maplog.obs_telemetry(time_stamp, unit_id, observed_values, the_geom) " +
                                "VALUES ($1, $2,  $3::json, ST_SetSRID(ST_MakePoint($4, $5), 4326))")
                .executeBatch(tuples)
                .map(rs -> Stream.iterate(rs, Objects::nonNull, RowSet::next).mapToInt(SqlResult::rowCount).sum());
    }

    /**
     * There is no ORDER BY, so the list comes back in the order the database returns it.
     */
    public Future<List<Unit>> loadAllUnits() {
        return client.query("" +
                "SELECT unit_id, imei " +
                "FROM maplog.unit")
                .execute()
                .map(rs -> StreamSupport.stream(rs.spliterator(), false)
                        .map(row -> Unit.of(row.getLong("unit_id"), row.getString("imei")))
                        .collect(Collectors.toList()));
    }

    /**
     * Resolves to null, not a failure, when no unit has this imei. If several rows match, the
     * first returned row wins.
     */
    public Future<Unit> findUnitByIMEI(String imei) {
        return client
                .preparedQuery("" +
                        "SELECT unit_id, imei " +
                        "FROM maplog.unit WHERE imei = $1")
                .execute(Tuple.of(imei))
                .map(RowSet::iterator)
                .map(iterator -> iterator.hasNext() ? ROW_TO_UNIT.apply(iterator.next()) : null);
    }

    /**
     * Sorted by campaign_id ascending.
     */
    public Future<List<Campaign>> allCampaigns() {
        return client
                .query("" +
                        "SELECT campaign_id, description, from_time, to_time " +
                        "FROM maplog.campaign " +
                        "ORDER BY campaign_id")
                .execute()
                .map(rs -> StreamSupport.stream(rs.spliterator(), false).map(ROW_TO_CAMPAIGN).collect(Collectors.toList()));
    }

    /**
     * A missing row becomes null, then an empty Optional, and then a failed future. For id 7 the
     * message reads "Campaign ID '7' not found."
     */
    public Future<Campaign> findCampaignById(final long campaignId) {
        return client
                .preparedQuery("" +
                        "SELECT campaign_id, description, from_time, to_time " +
                        "FROM maplog.campaign " +
                        "WHERE campaign_id = $1")
                .execute(Tuple.of(campaignId))
                .map(RowSet::iterator)
                .map(iterator -> iterator.hasNext() ? ROW_TO_CAMPAIGN.apply(iterator.next()) : null)
                .map(Optional::ofNullable)
                .map(p -> p.orElseThrow(() -> new DataNotFoundException(String.format("Campaign ID '%d' not found.", campaignId))));
    }

    /**
     * Resolves to an empty list when no link rows name this campaign.
     */
    public Future<List<Long>> findUnitIdsByCampaignId(final long campaignId) {
        return client.preparedQuery("" +
                "SELECT unit_id " +
                "FROM maplog.unit_to_campaign " +
                "WHERE camp_id = $1")
                .execute(Tuple.of(campaignId))
                .map(rs -> StreamSupport.stream(rs.spliterator(), false)
                        .map(r -> r.getLong("unit_id"))
                        .collect(Collectors.toList()));
    }

    /**
     * Follows each observation through its unit and link rows to the campaign. It keeps only links
     * whose window lies inside the campaign window, and obs.time_stamp is not compared with either
     * window. An observation appears once for each link row that matches. The geometry is
     * transformed to SRID 4326, and X is read as longitude and Y as latitude. The two-argument
     * Location leaves altitude and angle at 0.
     */
    public Future<List<ObsTelemetry>> findObservationsByCampaignId(final long campaignId) {
        return client.preparedQuery("" +
                "SELECT obs.obs_id, obs.time_stamp, obs.unit_id, obs.observed_values, " +
                "ST_X (ST_Transform (obs.the_geom, 4326)) AS long, " +
                "ST_Y (ST_Transform (obs.the_geom, 4326)) AS lat " +
                "FROM maplog.obs_telemetry AS obs " +
                "JOIN maplog.unit AS u ON u.unit_id = obs.unit_id " +
                "JOIN maplog.unit_to_campaign AS u_cam ON u_cam.unit_id = u.unit_id " +
                "JOIN maplog.campaign AS c ON c.campaign_id = u_cam.camp_id " +
                "WHERE c.campaign_id = $1 AND c.from_time <= u_cam.from_time AND c.to_time >= u_cam.to_time")
                .execute(Tuple.of(campaignId))
                .map(rs -> StreamSupport.stream(rs.spliterator(), false)
                        .map(r -> ObsTelemetry.of(r.getLong("obs_id"), r.getOffsetDateTime("time_stamp"),
                                                  r.getLong("unit_id"), Location.of(r.getFloat("long"), r.getFloat("lat")),
                                                  r.getJsonObject("observed_values"))
                        )
                        .collect(Collectors.toList()));
    }

}
