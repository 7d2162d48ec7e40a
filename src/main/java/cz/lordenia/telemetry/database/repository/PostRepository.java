/*
 * CRUD access to the post table through a shared PostgreSQL pool, with each call returning a
 * Vert.x Future. Reads map rows into Post through one shared mapper. Writes send only text and id
 * values, leaving created_on to the database, and resolve to generated ids or affected row counts.
 */
package cz.lordenia.telemetry.database.repository;

import cz.lordenia.telemetry.database.DataNotFoundException;
import cz.lordenia.telemetry.database.domain.Post;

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

public class PostRepository {

    private static final Logger logger = LogManager.getLogger(PostRepository.class);
    /**
     * Reads id, text and created_on by name, so any query that uses it must return those columns.
     */
    private static Function<Row, Post> MAPPER = (row) -> Post.of(row.getInteger("id"), row.getString("text"), row.getLocalDateTime("created_on"));
    private final PgPool client;

    public static PostRepository create(PgPool client) {
        return new PostRepository(client);
    }

    private PostRepository(PgPool client) {
        this.client = client;
    }

    /**
     * Ordered by id ascending.
     */
    public Future<List<Post>> findAll() {
        return client
                .query("SELECT id, text, created_on FROM post ORDER BY id")
                .execute()
                .map(rs -> StreamSupport.stream(rs.spliterator(), false)
                        .map(MAPPER)
                        .collect(Collectors.toList()));
    }

    /**
     * SELECT * returns every column, but the mapper reads only its three. When no row exists, the
     * future fails with DataNotFoundException and the id as its message.
     */
    public Future<Post> findById(Integer id) {
        return client
                .preparedQuery("SELECT * FROM post WHERE id=$1")
                .execute(Tuple.of(id))
                .map(RowSet::iterator)
                .map(iterator -> iterator.hasNext() ? MAPPER.apply(iterator.next()) : null)
                .map(Optional::ofNullable)
                .map(p -> p.orElseThrow(() -> new DataNotFoundException(id.toString())))
                ;
    }

    /**
     * Only text is inserted, so the database supplies id and created_on. The id comes back from
     * RETURNING.
     */
    public Future<Integer> save(Post data) {
        return client.preparedQuery("INSERT INTO post(text) VALUES ($1) RETURNING (id)")
                .execute(Tuple.of(data.getText()))
                .map(rs -> rs.iterator().next().getInteger("id"));
    }

    /**
     * Like the telemetry batch, it sums rowCount over the chained per-statement results, so n
     * posts normally give n.
     */
    public Future<Integer> saveAll(List<Post> data) {
        List<Tuple> tuples = data.stream().map(d -> Tuple.of(
                d.getText())).collect(Collectors.toList());
        return client.preparedQuery("INSERT INTO post (text) VALUES ($1)")
                .executeBatch(tuples)
                .map(rs -> Stream.iterate(rs, Objects::nonNull, RowSet::next).mapToInt(SqlResult::rowCount).sum());

    }

    /**
     * Resolves to 0 when no post has the given id, so a missing post does not fail the future.
     */
    public Future<Integer> update(Post data) {
        return client
                .preparedQuery("UPDATE post SET text=$1 WHERE id=$2")
                .execute(Tuple.of(data.getText(), data.getId()))
                .map(SqlResult::rowCount);
    }

    /**
     * Removes every post and resolves to the number of rows deleted.
     */
    public Future<Integer> deleteAll() {
        return client.query("DELETE FROM post")
                .execute()
                .map(SqlResult::rowCount);
    }

    /**
     * Resolves to the number of deleted rows, which is 0 when the id matches nothing.
     */
    public Future<Integer> deleteById(Integer id) {
        return client.preparedQuery("DELETE FROM post WHERE id=$1")
                .execute(Tuple.of(id))
                .map(SqlResult::rowCount);
    }

}
