package cz.lordenia.telemetry.domain;

/**
 * Immutable IO element of an AVL record: its id and its value widened to long.
 */
public class IOProperty {

    private final int id;
    private final long value;

    public static IOProperty create(int id, long value) {
        return new IOProperty(id, value);
    }

    private IOProperty(int id, long value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public long getValue() {
        return value;
    }
}
