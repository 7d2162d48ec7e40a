/*
 * Reads the project name, version and build from gradle.properties once, when the class is first
 * used, and records that moment as the start time. start() logs those values, wraps the HTTP and
 * TCP server verticles in a VertxDeployer and deploys it on a new Vert.x instance. The server and
 * database settings from PropertyConfig go along as deployment config. The deployment callback
 * logs the deployment id and the seconds elapsed since class initialization, or the failure
 * message.
 */
package cz.lordenia.telemetry.app;

import cz.lordenia.telemetry.server.HttpVertxServer;
import cz.lordenia.telemetry.server.TCPVertxServer;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Application {

    private static final Logger logger = LogManager.getLogger(Application.class);
    private static final String DEFAULT_UNKNOWN = "unknown";
    /**
     * Set during class initialization, so uptime() counts from the first use of Application, which
     * Main triggers by calling start().
     */
    private final static long START_UP = System.currentTimeMillis();

    public static String COMPILED_VERSION;
    public static String BUILD_VERSION;
    public static String PROJECT_NAME;

    static {
        // A relative path, resolved against the process working directory.
        try (InputStream input = new FileInputStream("gradle.properties")) {
            Properties prop = new Properties();
            prop.load(input);
            // Each key falls back to "unknown" when the file lacks it.
            PROJECT_NAME = prop.getProperty("projectName", DEFAULT_UNKNOWN);
            COMPILED_VERSION = prop.getProperty("projectVersion", DEFAULT_UNKNOWN);
            BUILD_VERSION = prop.getProperty("buildVersion", DEFAULT_UNKNOWN);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static long uptime() {
        return System.currentTimeMillis() - START_UP;
    }

    public static String uptimeFormatted() {
        // Example: 3,723,500 ms gives 1 hour, 2 minutes and 3 seconds, formatted as 01:02:03;
        // hours are not wrapped at 24.
        final Duration duration = Duration.ofMillis(uptime());
        long HH = duration.toHours();
        long MM = duration.toMinutesPart();
        long SS = duration.toSecondsPart();
        return String.format("%02d:%02d:%02d", HH, MM, SS);
    }

    public static void start() {

        logger.info("Starting app '{}', version '{}', build '{}'.",
                PROJECT_NAME, COMPILED_VERSION, BUILD_VERSION);

        final PropertyConfig config = PropertyConfig.getInstance();
        //  Deployment
        final DeploymentOptions options = new DeploymentOptions()
                .setConfig(JsonObject.of(
                        "server", config.server(),
                        "db", config.db()
                ));

        // The config set on options reaches the deployer, which passes it on to each inner
        // verticle as that verticle's config.
        Vertx.vertx().deployVerticle(
                VertxDeployer.deploy(
                        new HttpVertxServer(), new TCPVertxServer()),
                options,
                res -> {
                    if (res.succeeded()) {
                        logger.info("Deployment id is: {}", res.result());
                        // Dividing by 1000.0 keeps the fraction, so 1234 ms is logged as 1.234.
                        logger.info("Started in {} second.", uptime() / 1000.0);
                    } else {
                        logger.error("Deployment failed! The reason is '{}'", res.cause().getMessage());
                    }
                });
    }
}
