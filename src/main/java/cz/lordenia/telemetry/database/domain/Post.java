package cz.lordenia.telemetry.database.domain;

import java.time.LocalDateTime;

/**
 * Mutable post with an id, text and creation time, built only through the static factories. Only
 * id and text have setters. created_on is set only by the three-argument of, which
 * PostRepository's row mapper uses.
 */
public class Post {
    private Integer id;
    private String text;
    private LocalDateTime created_on;

    public static Post of(Integer id, String text, LocalDateTime created_on) {
        return new Post(id, text, created_on);
    }

    public static Post of(Integer id, String text) {
        return new Post(id, text, null);
    }

    /**
     * id and created_on start as null, and PostRepository.save sends only the text.
     */
    public static Post newPost(String text) {
        return new Post(null, text, null);
    }


    private Post(Integer id, String text, LocalDateTime created_on) {
        this.id = id;
        this.text = text;
        this.created_on = created_on;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public LocalDateTime getCreated_on() {
        return created_on;
    }
}
