/*
 * Starts the HTTP side of the service as a Vert.x verticle: it loads the OpenAPI spec from the
 * classpath, then builds the database pool, every route and the server inside the success callback
 * of that load. Spec operations go to OpenAPIHandler over a MapLogRepository, the /posts routes go
 * to TestHandler over a PostRepository, and both repositories share one pool. The start promise
 * completes only once the server listens, and fails if either the spec load or the listen fails.
 */
package cz.lordenia.telemetry.server;

import cz.lordenia.telemetry.database.ConnectionPool;
import cz.lordenia.telemetry.database.repository.MapLogRepository;
import cz.lordenia.telemetry.database.repository.PostRepository;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.jackson.DatabindCodec;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.CorsHandler;
import io.vertx.ext.web.openapi.RouterBuilder;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class HttpVertxServer extends AbstractVerticle {

    private static final Logger logger = LogManager.getLogger(HttpVertxServer.class);

    @Override
    public void start(Promise<Void> startPromise) throws URISyntaxException {
        // The spec is looked up as a classpath resource, so openAPISpec.yaml must sit at the root
        // of the resources.
        URL openApiUrl = this.getClass().getClassLoader().getResource("openAPISpec.yaml");
        logger.info("Loading the OpenAPI spec from '{}'", openApiUrl);
        // Checked only when the JVM runs with assertions enabled.
        assert openApiUrl != null;
        RouterBuilder.create(this.vertx, openApiUrl.toURI().toString())
                .onSuccess(loaded -> {
                    logger.info("The OpenAPI specification was loaded successfully.");
                    // The pool takes its settings from this verticle's deployment config and
                    // serves both repositories created below.
                    final var pgPool = ConnectionPool.createWithVertx(this.vertx, config());
                    final var repo = MapLogRepository.create(pgPool);
                    final var apiHandler = OpenAPIHandler.create(repo);
                    // Each string must equal an operationId in the spec; the handler then serves
                    // the path and method of that operation.
                    loaded.operation("infoGET").handler(apiHandler::info);
                    loaded.operation("campaignAllGET").handler(apiHandler::campaignAll);
                    loaded.operation("campaignIdGET").handler(apiHandler::campaignById);
                    loaded.operation("campaignIdObservationGET").handler(apiHandler::campaignByIdObservations);
                    // The /posts routes below are added straight to this router rather than as
                    // spec operations.
                    Router router = loaded.createRouter();
                    // Posts are encoded with Jackson, which writes their created_on as ISO text.
                    DatabindCodec.mapper().registerModule(new JavaTimeModule())
                            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
                    final var posts = TestHandler.create(PostRepository.create(pgPool));
                    router.get("/posts").handler(posts::all);
                    router.post("/posts").handler(posts::save);
                    router.get("/posts/:id").handler(posts::get);
                    router.put("/posts/:id").handler(posts::update);
                    router.delete("/posts/:id").handler(posts::delete);
                    // Builds a handler from a fixed message that reuses the status code already
                    // set on the context, so rc.fail(400, th) in OpenAPIHandler replies 400 with a
                    // body like {"code":400,"message":"..."}.
                    final Function<String, Handler<RoutingContext>> errorHandler =
                            msg -> rc -> rc.response()
                            .setStatusCode(rc.statusCode())
                            .end(JsonObject.of(
                                    "code", rc.statusCode(),
                                    "message", msg
                            ).encode());
                    // Covers requests that no route matches.
                    router.errorHandler(404, errorHandler.apply("Resource not found."));
                    // Any failed route replies through errorHandler with the failure's own message
                    // as the text.
                    router.route().failureHandler(th -> errorHandler.apply(th.failure().getMessage()).handle(th));
                    // Order -1 puts the CORS handler before the operation routes, which end
                    // their responses and would otherwise never reach it.
                    router.route().order(-1).handler(CorsHandler.create()
                            .allowedMethod(HttpMethod.GET)
                            .allowedHeader("x-requested-with")
                            .allowedHeader("Access-Control-Allow-Origin")
                            .allowedHeader("Origin")
                            .allowedHeader("Content-Type")
                            .allowedHeader("Accept"));
                    // The port is read as the literal key "http.port" inside the "server" object,
                    // e.g. {"server":{"http.port":8080}}, not as a nested path.
                    JsonObject serverConfig = config().getJsonObject("server");
                    vertx.createHttpServer().requestHandler(router)
                            .listen(serverConfig.getInteger("http.port"))
                            .onSuccess(started -> {
                                // actualPort is the port actually bound, which differs from the
                                // configured one when that is 0.
                                logger.info("HTTP server running on port {}.", started.actualPort());
                                startPromise.complete();
                            })
                            .onFailure(cause -> startPromise.fail(cause));
                }).onFailure(cause -> startPromise.fail(cause));
    }

}
