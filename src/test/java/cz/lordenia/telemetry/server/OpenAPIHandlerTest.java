package cz.lordenia.telemetry.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.lordenia.telemetry.app.PropertyConfig;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.junit5.VertxExtension;
import io.vertx.junit5.VertxTestContext;

import java.net.MalformedURLException;
import java.net.URL;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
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

    private final static int PORT = 8080;
    private final static String HOST = "localhost";
    private static OpenApi3 OPEN_API;
    private final ObjectMapper mapper = new ObjectMapper();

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
        vertx.deployVerticle(
                new HttpVertxServer(),
                new DeploymentOptions().setConfig(JsonObject.of(
                        "server", PropertyConfig.getInstance().server(), "db", PropertyConfig.getInstance().db())),
                testContext.succeedingThenComplete());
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
        HttpClient client = vertx.createHttpClient();
        client
                .request(HttpMethod.GET, PORT, HOST, "/info")
                .compose(req -> req.send().compose(HttpClientResponse::body))
                .onComplete(testContext.succeeding(buffer -> {
                    testContext.verify(() -> {
                        JsonNode contentNode = mapper.readTree(buffer.toString());
                        // The "Info" component schema defines the expected shape of the /info
                        // response body.
                        Schema schema = OPEN_API.getComponents().getSchema("Info");
                        JsonNode schemaNode = schema.toNode();
                        // The validation context is built from the parsed document's context so
                        // that references inside the schema can resolve.
                        SchemaValidator schemaValidator = new SchemaValidator(new ValidationContext(OPEN_API.getContext()), null, schemaNode);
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

}
