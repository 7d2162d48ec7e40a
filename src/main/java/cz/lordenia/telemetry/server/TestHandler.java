/*
 * HTTP route handlers that create, read, update and delete posts through a PostRepository,
 * replying with JSON or bare status codes. Every repository failure is turned into a 404. The id
 * path parameter goes through Integer.parseInt, so a non-numeric id throws before any repository
 * call.
 */
package cz.lordenia.telemetry.server;

import cz.lordenia.telemetry.database.domain.Post;
import cz.lordenia.telemetry.database.repository.PostRepository;

import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

public class TestHandler {

    PostRepository posts;

    private TestHandler(PostRepository posts) {
        this.posts = posts;
    }

    public static TestHandler create(PostRepository posts) {
        return new TestHandler(posts);
    }

    /**
     * Encodes the whole result of findAll as one JSON value in the response body.
     */
    public void all(RoutingContext rc) {
        posts.findAll()
                .onSuccess(data -> rc.response().end(Json.encode(data)))
                .onFailure(throwable -> rc.fail(404, throwable));
    }

    public void get(RoutingContext rc) {
        String id = rc.pathParams().get("id");
        posts.findById(Integer.parseInt(id))
                .onSuccess(post -> rc.response().end(Json.encode(post)))
                .onFailure(throwable -> rc.fail(404, throwable));
    }

    /**
     * Stores a post with the "text" of the JSON request body. On success it replies 201 with a
     * Location of /posts/{new id}.
     */
    public void save(RoutingContext rc) {
        posts.save(Post.newPost(rc.body().asJsonObject().getString("text")))
                .onSuccess(savedId -> rc.response()
                        .putHeader("Location", "/posts/" + savedId)
                        .setStatusCode(201)
                        .end())
                .onFailure(throwable -> rc.fail(404, throwable));
    }

    /**
     * The body is read before the lookup, so its text is ready when the found post is changed.
     */
    public void update(RoutingContext rc) {
        String id = rc.pathParams().get("id");
        String formText = rc.body().asJsonObject().getString("text");

        // compose runs the update only if findById succeeds, so a missing post fails with 404 and
        // nothing is written.
        posts.findById(Integer.parseInt(id))
                .compose(post -> {
                    post.setText(formText);
                    return posts.update(post);
                }).onSuccess(data -> rc.response().setStatusCode(204).end())
                .onFailure(throwable -> rc.fail(404, throwable));
    }

    /**
     * The lookup serves only as an existence check, so deleting a missing post gives 404 rather
     * than 204.
     */
    public void delete(RoutingContext rc) {
        Integer id = Integer.parseInt(rc.pathParams().get("id"));
        // The post returned by findById is ignored, and deletion uses the parsed id.
        posts.findById(id)
                .compose(post -> posts.deleteById(id))
                .onSuccess(data -> rc.response()
                        .setStatusCode(204)
                        .end())
                .onFailure(throwable -> rc.fail(404, throwable));
    }

}
