/*
 * Serves the OpenAPI operations bound in HttpVertxServer: a build and uptime summary, the campaign
 * list, one campaign with its unit ids, and the observations of a campaign. Each method reads from
 * MapLogRepository asynchronously and writes a JSON reply in its success callback. Navigation
 * links are built from the request's host, and a repository failure goes to rc.fail(400, th),
 * which the router's failure handler turns into a JSON error body.
 */
package cz.lordenia.telemetry.server;

import cz.lordenia.telemetry.app.Application;
import cz.lordenia.telemetry.database.repository.MapLogRepository;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OpenAPIHandler {

    private static final Logger logger = LogManager.getLogger(OpenAPIHandler.class);

    private final MapLogRepository repo;

    private OpenAPIHandler(MapLogRepository repo) {
        this.repo = repo;
    }

    public static OpenAPIHandler create(MapLogRepository repo) {
        return new OpenAPIHandler(repo);
    }

    /**
     * Replies at once with no repository call; uptime is sent both formatted and as milliseconds,
     * both taken from Application.
     */
    public void info(RoutingContext rc) {
        rc.response().setStatusCode(200).end(
                JsonObject.of(
                                "name", Application.PROJECT_NAME,
                                "version", Application.COMPILED_VERSION,
                                "build", Application.BUILD_VERSION,
                                "uptime", Application.uptimeFormatted(),
                                "uptimeMillis", Application.uptime())
                        .encode());
    }

    public void campaignAll(RoutingContext rc) {
        // host is the Host header value with no scheme, so with host H a campaign with id 7 gets
        // the link "H/campaigns/7".
        final var host = rc.request().host();
        // On success the status stays at the default of 200.
        this.repo.allCampaigns().onSuccess(data -> {
                    var response = new JsonArray(
                            data.stream()
                                    .map(c -> JsonObject.of(
                                            "Campaign@NavigationLink", String.format("%s/campaigns/%d", host, c.getId()),
                                            "id", c.getId(),
                                            "description", c.getDescription(),
                                            "from_time", c.getFromTime().toString(),
                                            "to_time", c.getToTime().toString()
                                    ))
                                    .collect(Collectors.toList())).encode();
                    rc.response().end(response);
                })
                .onFailure(th -> rc.fail(400, th));
    }

    public void campaignById(RoutingContext rc) {
        final var host = rc.request().host();
        // A non-numeric id makes parseLong throw out of the handler, which Vert.x Web turns into a
        // failure of the context.
        final var campaignId = Long.parseLong(rc.pathParam("id"));
        // Two lookups run in sequence, the campaign first and then the unit ids for that
        // campaign's own id; a failure in either ends the request with 400.
        this.repo.findCampaignById(campaignId)
                .onSuccess(c -> this.repo.findUnitIdsByCampaignId(c.getId())
                        .onSuccess(units -> {
                            // Each unit id u gets a link "H/units/u", so unit 12 gives
                            // "H/units/12".
                            var response = JsonObject.of(
                                    "Observations@NavigationLink", String.format("%s/campaigns/%d/observations", host, c.getId()),
                                    "id", c.getId(),
                                    "description", c.getDescription(),
                                    "from_time", c.getFromTime().toString(),
                                    "to_time", c.getToTime().toString(),
                                    "units", units.stream().map(
                                                    u -> JsonObject.of(
                                                            "Unit@NavigationLink", String.format("%s/units/%d", host, u),
                                                            "unit_id", u))
                                            .collect(Collectors.toList())
                            ).encode();
                            rc.response().end(response);
                        })
                        .onFailure(th -> rc.fail(400, th)))
                .onFailure(th -> rc.fail(400, th));
    }

    public void campaignByIdObservations(RoutingContext rc) {
        final var host = rc.request().host();
        final var campaignId = Long.parseLong(rc.pathParam("id"));
        // Only the observations are loaded; the campaign link is built from the requested id
        // itself.
        this.repo.findObservationsByCampaignId(campaignId)
                .onSuccess(observations -> {
                    // Speed and angle are left out of the reply: location holds only longitude,
                    // latitude and altitude, time_stamp is formatted with ISO_DATE_TIME, and
                    // observed_values is passed on as the repository returns it.
                    var response = JsonObject.of(
                            "Campaign@NavigationLink", String.format("%s/campaigns/%d", host, campaignId),
                            "data", observations.stream().map(o -> JsonObject.of(
                                    "unit_id", o.getUnitId(),
                                    "time_stamp", o.getTimestamp().format(DateTimeFormatter.ISO_DATE_TIME),
                                    "location", JsonObject.of(
                                            "longitude", o.getLongitude(),
                                            "latitude", o.getLatitude(),
                                            "altitude", o.getAltitude()
                                    ),
                                    "observed_values", o.getObservedValues()
                            )).collect(Collectors.toList())
                    ).encode();
                    rc.response().end(response);
                })
                .onFailure(th -> rc.fail(400, th));
    }

}
