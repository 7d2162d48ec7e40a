/*
 * Immutable record of one campaign: its id, description and the start and end of its time window.
 * It is built only through of, because the constructor is private, and MapLogRepository fills it
 * from campaign rows.
 */
package cz.lordenia.telemetry.database.domain;

import java.time.OffsetDateTime;

public class Campaign {

    private final long id;
    private final String description;
    private final OffsetDateTime fromTime;
    private final OffsetDateTime toTime;

    public static Campaign of(long id, String description, OffsetDateTime fromTime, OffsetDateTime toTime) {
        return new Campaign(id, description, fromTime, toTime);
    }

    private Campaign(long id, String description, OffsetDateTime fromTime, OffsetDateTime toTime) {
        this.id = id;
        this.description = description;
        this.fromTime = fromTime;
        this.toTime = toTime;
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public OffsetDateTime getFromTime() {
        return fromTime;
    }

    public OffsetDateTime getToTime() {
        return toTime;
    }
}
