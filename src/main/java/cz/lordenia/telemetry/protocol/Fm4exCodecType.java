/*
 * Maps the codec ID byte of a data field to a parser. CODEC_8 with ID 8 is the only entry, and its
 * parser is created once with the enum.
 */
package cz.lordenia.telemetry.protocol;

import java.util.Optional;

public enum Fm4exCodecType {
    CODEC_8(8, new Fm4exC8())
    ;

    private final int codecId;
    private final Fm4exParser parser;

    Fm4exCodecType(int codecId, Fm4exParser parser) {
        this.codecId = codecId;
        this.parser = parser;
    }

    /**
     * Linear scan over the constants; an unknown ID gives an empty Optional, which Fm4ex.parseAVL
     * turns into an exception.
     */
    public static Optional<Fm4exCodecType> getType(int codeId) {
        for (Fm4exCodecType value : Fm4exCodecType.values()) {
            if (value.codecId == codeId) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    public Fm4exParser parser() {
        return parser;
    }

}
