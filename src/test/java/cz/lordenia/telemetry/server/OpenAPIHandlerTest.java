/*
 * Integration tests start the HTTP verticle with a PostgreSQL pool before each test and drive it
 * over HTTP: the /info body is validated against the Info schema of the OpenAPI spec, which is
 * parsed once per class, the campaign endpoints are queried after campaigns, a unit link and
 * telemetry are inserted, and the post endpoints go through create, read, update and delete. Each
 * asynchronous test chains its steps with Future.compose and ends through the Vert.x test context,
 * so a failed future or failed verify ends the test. After each test, rows keyed by the test unit
 * ID and campaign description are deleted. One test instead calls handlers directly with Mockito
 * mocks.
 */
package cz.lordenia.telemetry.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.lordenia.telemetry.app.PropertyConfig;
import cz.lordenia.telemetry.database.ConnectionPool;
import cz.lordenia.telemetry.database.domain.Campaign;
import cz.lordenia.telemetry.database.domain.Location;
import cz.lordenia.telemetry.database.domain.ObsTelemetry;
import cz.lordenia.telemetry.database.repository.MapLogRepository;
import cz.lordenia.telemetry.database.repository.PostRepository;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;
import io.vertx.junit5.VertxExtension;
import io.vertx.junit5.VertxTestContext;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.Tuple;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.OffsetDateTime;
import java.util.List;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mockito;
import org.openapi4j.core.exception.ResolutionException;
import org.openapi4j.core.validation.ValidationException;
import org.openapi4j.parser.OpenApi3Parser;
import org.openapi4j.parser.model.v3.OpenApi3;
import org.openapi4j.parser.model.v3.Schema;
import org.openapi4j.schema.validator.ValidationContext;
import org.openapi4j.schema.validator.ValidationData;
import org.openapi4j.schema.validator.v3.SchemaValidator;

/**
 * Checks HTTP server responses against the schemas in the OpenAPI spec that the server is expected
 * to follow.
 */
@ExtendWith(VertxExtension.class)
class OpenAPIHandlerTest {

    /**
     * Every request in these tests addresses the server through this fixed port and host, so the
     * deployed server has to listen there.
     */
    private final static int PORT = 8080;
    private final static String HOST = "localhost";
    /**
     * Set once in setUp and only read afterwards, so every test shares one parsed spec.
     */
    private static OpenApi3 OPEN_API;
    /**
     * openapi4j validates Jackson JsonNode trees, so response bodies are parsed with Jackson
     * rather than Vert.x JSON.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * The campaigns test inserts a unit with this ID, and clean deletes rows by the same ID, so
     * reruns start from the same state.
     */
    private static final long TEST_UNIT_ID = 100003L;
    /**
     * Marks the campaign rows this class creates: clean deletes by this description, and the
     * campaigns test filters the shared /campaigns list on it.
     */
    private static final String TEST_CAMPAIGN = "OpenAPIHandlerTest campaign";
    /**
     * Both fields are replaced in deploy_verticle before each test, so each test gets its own pool
     * and client bound to that test's Vertx instance.
     */
    private PgPool pgPool;
    private WebClient client;

    @BeforeAll
    static void setUp() throws MalformedURLException, ResolutionException, ValidationException {
        // The relative file URL resolves against the working directory, so tests must run from the
        // module root. The second argument asks the parser to validate the spec too.
        OPEN_API = new OpenApi3Parser().parse(new URL("file:src/main/resources/openAPISpec.yaml"), true);
    }

    @AfterAll
    static void tearDown() {
    }

    @DisplayName("Deploy the HTTP Server verticle")
    @BeforeEach
    void deploy_verticle(Vertx vertx, VertxTestContext testContext) {
        // A fresh server is deployed on port 8080 before each test. The test body runs only after
        // deployment succeeds.
        final JsonObject config = JsonObject.of(
                "server", PropertyConfig.getInstance().server(), "db", PropertyConfig.getInstance().db());
        // The test's own pool uses the same db config as the server, so rows it writes are the
        // rows the server reads.
        pgPool = ConnectionPool.createWithVertx(vertx, config);
        // Only a default port is set, so WebClient calls that pass just a path go to this port.
        client = WebClient.create(vertx, new WebClientOptions().setDefaultPort(PORT));
        vertx.deployVerticle(
                new HttpVertxServer(),
                new DeploymentOptions().setConfig(config),
                testContext.succeedingThenComplete());
    }

    @AfterEach
    void clean(VertxTestContext testContext) {
        // The campaign delete is composed after the unit delete, so it runs only if that delete
        // succeeds, and the test context completes only when both finish.
        pgPool.preparedQuery("DELETE FROM maplog.unit WHERE unit_id = $1").execute(Tuple.of(TEST_UNIT_ID))
                .compose(rs -> pgPool.preparedQuery("DELETE FROM maplog.campaign WHERE description = $1")
                        .execute(Tuple.of(TEST_CAMPAIGN)))
                .onComplete(testContext.succeedingThenComplete());
    }

    @DisplayName("Check that the verticle is still there")
    @AfterEach
    void lastChecks(Vertx vertx) {
        // Exactly one deployment must remain, so a test that undeploys the server or deploys
        // another verticle fails here.
        Assertions.assertThat(vertx.deploymentIDs())
                .isNotEmpty()
                .hasSize(1);
    }

    @Test
    @DisplayName("Test: /info")
    void info(Vertx vertx, VertxTestContext testContext) {
        // This local HttpClient shadows the WebClient field, so this test does not use the shared
        // client.
        HttpClient client = vertx.createHttpClient();
        client
                .request(HttpMethod.GET, PORT, HOST, "/info")
                .compose(req -> req.send().compose(HttpClientResponse::body))
                .onComplete(testContext.succeeding(buffer -> {
                    testContext.verify(() -> {
                        // The raw body text is parsed; an invalid JSON body throws here and fails
                        // the test through verify.
                        JsonNode contentNode = mapper.readTree(buffer.toString());
                        // The "Info" component schema defines the expected shape of the /info
                        // response body.
                        Schema schema = OPEN_API.getComponents().getSchema("Info");
                        JsonNode schemaNode = schema.toNode();
                        // The validation context is built from the parsed document's context so
                        // that references inside the schema can resolve.
                        SchemaValidator schemaValidator = new SchemaValidator(new ValidationContext(OPEN_API.getContext()), null, schemaNode);
                        // Collects every validation result instead of stopping at the first error.
                        ValidationData<Void> validation = new ValidationData<>();
                        schemaValidator.validate(contentNode, validation);
                        // On failure, the message lists the individual validation results rather
                        // than just "expected true".
                        Assertions.assertThat(validation.isValid())
                                .overridingErrorMessage(validation.results().toString())
                                .isTrue();
                        // This is reached only if verify raised nothing; an assertion error fails
                        // the test context instead.
                        testContext.completeNow();
                    });
                }));
    }

    @Test
    void campaigns(VertxTestContext testContext) {
        final OffsetDateTime from = OffsetDateTime.parse("2019-01-01T00:00Z");
        // The observed values are expected back unchanged in the observations response.
        final JsonObject values = JsonObject.of("21", 3);
        // The observations fall 40 and 41 days after from, inside the unit's link of days 30 to
        // 60, which is what should make them belong to the first campaign; the assertions read the
        // first Location argument back as longitude.
        final List<ObsTelemetry> observations = List.of(
                ObsTelemetry.of(0, from.plusDays(40), TEST_UNIT_ID, Location.of(14.4f, 50.1f), values),
                ObsTelemetry.of(0, from.plusDays(41), TEST_UNIT_ID, Location.of(14.5f, 50.2f), values));
        // An array holds the generated IDs because the later lambdas need effectively final
        // variables but must read values set in an earlier stage.
        final long[] ids = new long[2];
        pgPool.preparedQuery("INSERT INTO maplog.campaign(description, from_time, to_time) " +
                        "VALUES ($1, $2, $3) RETURNING campaign_id")
                .executeBatch(List.of(Tuple.of(TEST_CAMPAIGN, from, from.plusYears(1)),
                        Tuple.of(TEST_CAMPAIGN, from.plusYears(1), from.plusYears(2))))
                .compose(rs -> {
                    // With executeBatch each tuple gets its own row set, chained through next(),
                    // so the first insert's ID comes from the first set and the second's from the
                    // one after it.
                    ids[0] = rs.iterator().next().getLong(0);
                    ids[1] = rs.next().iterator().next().getLong(0);
                    // The unit's link lies inside the first campaign's period.
                    return pgPool.preparedQuery("WITH u AS (INSERT INTO maplog.unit(unit_id, imei) " +
                                    "VALUES ($1, $2) RETURNING unit_id) " +
                                    "INSERT INTO maplog.unit_to_campaign(unit_id, camp_id, from_time, to_time) " +
                                    "SELECT unit_id, $3, $4, $5 FROM u")
                            .execute(Tuple.of(TEST_UNIT_ID, "000000000100003", ids[0], from.plusDays(30), from.plusDays(60)));
                })
                .compose(rs -> MapLogRepository.create(pgPool).saveAllTelemetry(observations))
                .compose(saved -> client.get("/campaigns").putHeader("Origin", "http://localhost").send())
                .compose(all -> {
                    testContext.verify(() -> {
                        // The Origin header makes the request cross-origin, and the server is
                        // expected to allow any origin.
                        Assertions.assertThat(all.getHeader("Access-Control-Allow-Origin")).isEqualTo("*");
                        // Other campaigns may already be in the table, so only rows with the test
                        // description are compared.
                        final var ours = all.bodyAsJsonArray().stream().map(JsonObject.class::cast)
                                .filter(c -> TEST_CAMPAIGN.equals(c.getString("description")));
                        // containsExactly also checks order, so the first campaign must come
                        // before the second; the from_time strings are the inserted values written
                        // back, one year apart.
                        Assertions.assertThat(ours).extracting(c -> c.getLong("id"), c -> c.getString("from_time"),
                                        c -> c.getString("Campaign@NavigationLink"))
                                .containsExactly(
                                        Assertions.tuple(ids[0], "2019-01-01T00:00Z", "localhost:8080/campaigns/" + ids[0]),
                                        Assertions.tuple(ids[1], "2020-01-01T00:00Z", "localhost:8080/campaigns/" + ids[1]));
                    });
                    // Returning the next request from compose makes the following stage wait for
                    // its response; a failure in verify is reported to the context but does not
                    // stop the chain.
                    return client.get("/campaigns/" + ids[0]).send();
                })
                .compose(one -> {
                    testContext.verify(() -> {
                        Assertions.assertThat(one.statusCode()).isEqualTo(200);
                        // The unit linked to the first campaign must be its only unit, with a
                        // navigation link built from host, port and unit ID.
                        Assertions.assertThat(one.bodyAsJsonObject().getJsonArray("units")).isEqualTo(JsonArray.of(
                                JsonObject.of("Unit@NavigationLink", "localhost:8080/units/" + TEST_UNIT_ID,
                                        "unit_id", TEST_UNIT_ID)));
                    });
                    return client.get("/campaigns/" + ids[0] + "/observations").send();
                })
                .compose(obs -> {
                    // Timestamps are compared as strings, so the server must render them in UTC
                    // with seconds, and order is not checked.
                    testContext.verify(() -> Assertions.assertThat(obs.bodyAsJsonObject().getJsonArray("data"))
                            .map(JsonObject.class::cast)
                            .extracting(o -> o.getLong("unit_id"), o -> o.getString("time_stamp"),
                                    o -> o.getJsonObject("location").getFloat("longitude"),
                                    o -> o.getJsonObject("location").getFloat("latitude"),
                                    o -> o.getJsonObject("observed_values"))
                            .containsExactlyInAnyOrder(
                                    Assertions.tuple(TEST_UNIT_ID, "2019-02-10T00:00:00Z", 14.4f, 50.1f, values),
                                    Assertions.tuple(TEST_UNIT_ID, "2019-02-11T00:00:00Z", 14.5f, 50.2f, values)));
                    // Long.MAX_VALUE is used as an ID that no inserted campaign will have.
                    return client.get("/campaigns/" + Long.MAX_VALUE).send();
                })
                .compose(missing -> {
                    testContext.verify(() -> {
                        // A missing campaign ID is expected to give 400 with a JSON body naming
                        // the ID, not 404.
                        Assertions.assertThat(missing.statusCode()).isEqualTo(400);
                        Assertions.assertThat(missing.bodyAsJsonObject()).isEqualTo(JsonObject.of("code", 400,
                                "message", "Campaign ID '" + Long.MAX_VALUE + "' not found."));
                    });
                    // A path with no route checks the generic not-found body.
                    return client.get("/nowhere").send();
                })
                .onComplete(testContext.succeeding(unknown -> testContext.verify(() -> {
                    Assertions.assertThat(unknown.statusCode()).isEqualTo(404);
                    Assertions.assertThat(unknown.bodyAsJsonObject())
                            .isEqualTo(JsonObject.of("code", 404, "message", "Resource not found."));
                    testContext.completeNow();
                })));
    }

    @Test
    void failed_lookups_are_answered() {
        // Deep stubs make chained calls on the routing context return mocks rather than null, so
        // the handlers can use whatever they reach through it.
        final RoutingContext rc = Mockito.mock(RoutingContext.class, Mockito.RETURNS_DEEP_STUBS);
        Mockito.when(rc.pathParam("id")).thenReturn("1");
        final MapLogRepository repo = Mockito.mock(MapLogRepository.class);
        // The campaign lookup succeeds, so the 400 comes from the failed unit lookup that follows
        // it.
        Mockito.when(repo.findCampaignById(1)).thenReturn(Future.succeededFuture(Campaign.of(1, "", null, null)));
        Mockito.when(repo.findUnitIdsByCampaignId(1)).thenReturn(Future.failedFuture("down"));
        // The mocked futures are already complete when each handler is called, and there is no
        // test context to wait on, so fail is checked right after the call.
        OpenAPIHandler.create(repo).campaignById(rc);
        Mockito.verify(rc).fail(Mockito.eq(400), Mockito.any());
        final PostRepository posts = Mockito.mock(PostRepository.class);
        Mockito.when(posts.findAll()).thenReturn(Future.failedFuture("down"));
        // The same mocked context is reused; verify counts only calls with status 404, so the
        // earlier 400 call does not count toward it.
        TestHandler.create(posts).all(rc);
        Mockito.verify(rc).fail(Mockito.eq(404), Mockito.any());
    }

    @Test
    void posts(VertxTestContext testContext) {
        // Each step is returned from compose, so the outer onComplete receives the response to the
        // final GET after delete.
        client.post("/posts").sendJsonObject(JsonObject.of("text", "first")).compose(created -> {
            // The Location header is used both as the path for later calls and as the source of
            // the new post's ID.
            final String location = created.getHeader("Location");
            testContext.verify(() -> {
                Assertions.assertThat(created.statusCode()).isEqualTo(201);
                Assertions.assertThat(location).matches("/posts/\\d+");
            });
            // If the header is missing or malformed, this line throws inside compose, which fails
            // the chain and then the test through onComplete.
            final long id = Long.parseLong(location.substring("/posts/".length()));
            return client.get("/posts").send()
                    .compose(all -> {
                        // Only the post with the new ID is checked, since the list may hold posts
                        // from other runs.
                        testContext.verify(() -> Assertions.assertThat(all.bodyAsJsonArray())
                                .map(JsonObject.class::cast)
                                .filteredOn(p -> p.getLong("id") == id)
                                .extracting(p -> p.getString("text"))
                                .containsExactly("first"));
                        // The update is sent to the same path the create returned, so the ID is
                        // not rebuilt here.
                        return client.put(location).sendJsonObject(JsonObject.of("text", "second"));
                    })
                    .compose(updated -> {
                        testContext.verify(() -> Assertions.assertThat(updated.statusCode()).isEqualTo(204));
                        return client.get(location).send();
                    })
                    .compose(one -> {
                        testContext.verify(() -> {
                            Assertions.assertThat(one.bodyAsJsonObject().getString("text")).isEqualTo("second");
                            // created_on only has to be present; its value is not checked.
                            Assertions.assertThat(one.bodyAsJsonObject().getString("created_on")).isNotNull();
                        });
                        return client.delete(location).send();
                    })
                    .compose(deleted -> {
                        testContext.verify(() -> Assertions.assertThat(deleted.statusCode()).isEqualTo(204));
                        return client.get(location).send();
                    });
        }).onComplete(testContext.succeeding(gone -> testContext.verify(() -> {
            // After the delete, a GET on the same path must report the post as gone.
            Assertions.assertThat(gone.statusCode()).isEqualTo(404);
            testContext.completeNow();
        })));
    }

}
