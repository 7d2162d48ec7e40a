/*
 * Decodes tracker messages held in Vert.x buffers. parseIMEI reads a length-prefixed IMEI string.
 * parseAVL checks a packet's preamble and length, cuts out the data field, and passes it to the
 * parser that Fm4exCodecType picks from the field's first byte.
 */
package cz.lordenia.telemetry.protocol;

import cz.lordenia.telemetry.domain.TelemetryAVLRecord;

import io.vertx.core.buffer.Buffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Fm4ex {

    private static final Logger logger = LogManager.getLogger(Fm4ex.class);

    public static String parseIMEI(Buffer buffer) {
        // Reads a 2-byte big-endian length, then the string from offset 2 up to but excluding
        // length + 2, so a length of 15 reads bytes 2 to 16.
        return buffer.getString(2, buffer.getShort(0) + 2);
    }

    public static TelemetryAVLRecord[] parseAVL(Buffer buffer) {
        // Data field
        int preamble = buffer.getInt(0);
        if (preamble != 0) {
            return new TelemetryAVLRecord[0];
        }

        int dataLen = buffer.getInt(4);
        if (dataLen == 0) {
            return new TelemetryAVLRecord[0];
        }

        // The 12 bytes are the 4-byte preamble, the 4-byte length and the 4-byte CRC, so passing
        // this check keeps the CRC read below inside the buffer.
        if (dataLen < 0 || dataLen > buffer.length() - 12) {
            logger.error("Data field length {} does not fit the received {} bytes.", dataLen, buffer.length());
            return new TelemetryAVLRecord[0];
        }

        int crc16 = buffer.getInt(dataLen + 8);

        // AVL Data field
        Buffer avlBuffer = buffer.getBuffer(8, dataLen + 8);

        // Check the codec type
        return Fm4exCodecType.getType(avlBuffer.getByte(0))
                .orElseThrow(
                        () -> new IllegalArgumentException("Unsupported codec type.")
                )
                .parser()
                .parse(avlBuffer)
                ;
    }

}
