package cz.lordenia.telemetry.app;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.CompositeFuture;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deployment class for Vertx application. This is just a helper class which deploys an array of the AbstractVerticles
 * objects in the asynchronous manner with the Verticle configuration.
 */
public class VertxDeployer extends AbstractVerticle {

    private static final Logger logger = LogManager.getLogger(VertxDeployer.class);

    private final AbstractVerticle[] verticles;

    /**
     * Instances are created only through deploy.
     */
    private VertxDeployer(AbstractVerticle[] verticles) {
        this.verticles = verticles;
    }

    /**
     * Prepares AbstractVerticle objects. The {@code config()} is injected into each verticle while deployed.
     *
     * @param verticles The modules to deploy.
     * @return The deployer instance
     */
    public static VertxDeployer deploy(AbstractVerticle... verticles) {
        return new VertxDeployer(verticles);
    }

    /**
     * Deploy the verticles and wait for their completion.
     *
     * @param startPromise The promise completed once all verticles are deployed.
     */
    @Override
    public void start(Promise<Void> startPromise) {
        // Uses the raw Future type because CompositeFuture.all takes a List of raw Futures.
        final List<Future> futureModules = new ArrayList<>(this.verticles.length);

        for (AbstractVerticle v : this.verticles) {
            // Each verticle gets its own options object and is deployed as a worker. The
            // deployer's own config is passed down, so every module receives the same server and
            // db settings.
            final DeploymentOptions options = new DeploymentOptions().setWorker(true)
                    .setConfig(this.config());
            futureModules.add(deployHelper(vertx, options, v));
        }
        // The start promise completes only after every module has deployed. The first failure
        // fails it, and the caller then logs that deployment failed.
        CompositeFuture.all(futureModules)
                .onSuccess(composite -> startPromise.complete())
                .onFailure(startPromise::fail);
    }

    /**
     * Helper method for module deployment in asynchronous manner.
     *
     * @param vertx     The vertx instance.
     * @param options   The options with the module configuration.
     * @param verticle  The module instance to be deployed.
     * @return Asynchronous container for the module deployment result.
     */
    private static Future<Void> deployHelper(Vertx vertx, DeploymentOptions options,
                                             AbstractVerticle verticle) {
        logger.info("Deploying module: " + verticle.getClass().getName());

        Promise<Void> promise = Promise.promise();
        // This callback runs asynchronously. The failure cause is logged here and also passed to
        // the caller through the promise.
        vertx.deployVerticle(verticle, options, res -> {
            if (res.failed()) {
                logger.error("Module '{}' was not deployed.", verticle.getClass().getSimpleName());
                logger.catching(res.cause());
                promise.fail(res.cause());
            } else {
                logger.info("Module '{}' was deployed successfully.",
                        verticle.getClass().getSimpleName());
                promise.complete();
            }
        });
        return promise.future();
    }
}
