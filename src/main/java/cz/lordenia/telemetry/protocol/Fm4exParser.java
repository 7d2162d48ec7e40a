/*
 * Contract for turning one AVL data field, starting at its codec byte, into records.
 */
package cz.lordenia.telemetry.protocol;

import cz.lordenia.telemetry.domain.TelemetryAVLRecord;

import io.vertx.core.buffer.Buffer;

public interface Fm4exParser {

    TelemetryAVLRecord[] parse(Buffer buffer);

}
