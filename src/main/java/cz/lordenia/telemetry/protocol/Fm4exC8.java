/*
 * Parses a Codec 8 AVL data field into records. The field holds a codec byte and a record count,
 * then per record the fixed GPS fields and four IO groups with 1-, 2-, 4- and 8-byte values, then
 * a trailing count. One local cursor, byteIndex, walks the buffer in this fixed order, and a wrong
 * width anywhere shifts every later read. Any codec mismatch, zero count or disagreeing trailing
 * count yields an empty array.
 */
package cz.lordenia.telemetry.protocol;

import cz.lordenia.telemetry.domain.IOProperty;
import cz.lordenia.telemetry.domain.TelemetryAVLRecord;

import io.vertx.core.buffer.Buffer;

import java.time.Instant;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-call state in fields, since the cursor is local, so Fm4exCodecType keeps one shared
 * instance.
 */
public class Fm4exC8 implements Fm4exParser {

    private static final Logger logger = LogManager.getLogger(Fm4exC8.class);

    public Fm4exC8() {
    }

    @Override
    public TelemetryAVLRecord[] parse(Buffer buffer) {
        int byteIndex = 0;
        Optional<Fm4exCodecType> codecType = Fm4exCodecType.getType(buffer.getByte(byteIndex++));

        // Repeats the dispatcher's codec check, so calling parse directly on another codec's data
        // returns an empty array instead of misreading it.
        if (codecType.isEmpty() || (codecType.get() != Fm4exCodecType.CODEC_8)) {
            return new TelemetryAVLRecord[0];
        }

        // Read unsigned so counts above 127 stay positive; 0xC8 gives 200.
        int dataNm = Byte.toUnsignedInt(buffer.getByte(byteIndex++));

        if (dataNm == 0) {
            return new TelemetryAVLRecord[0];
        }

        TelemetryAVLRecord[] records = new TelemetryAVLRecord[dataNm];

        for (int recordIndex = 0; recordIndex < records.length; recordIndex++) {

            TelemetryAVLRecord tel = new TelemetryAVLRecord();

            // Eight big-endian bytes of milliseconds since the Unix epoch.
            tel.setTimestamp(Instant.ofEpochMilli(buffer.getLong(byteIndex)));
            byteIndex += 8;

            tel.setPriority(buffer.getByte(byteIndex++));
            // Longitude comes before latitude in the record.
            tel.setLongitude(coordinationToDecimalDegrees(buffer.getInt(byteIndex)));
            byteIndex += 4;

            tel.setLatitude(coordinationToDecimalDegrees(buffer.getInt(byteIndex)));
            byteIndex += 4;

            tel.setAltitude(buffer.getShort(byteIndex));
            byteIndex += 2;

            tel.setAngle(buffer.getShort(byteIndex));
            byteIndex += 2;

            tel.setSatellites(buffer.getByte(byteIndex++));

            tel.setSpeed(buffer.getShort(byteIndex));
            byteIndex += 2;

            // IO Event ID
            buffer.getByte(byteIndex++);

            // Total IO count
            buffer.getByte(byteIndex++);

            // The group count is read as a signed byte, so a value above 127 turns negative and
            // the loop runs zero times.
            int nmOf1BIOs = buffer.getByte(byteIndex++);
            for (int i = 0; i < nmOf1BIOs; i++) {
                // IDs are read unsigned, so 0x95 gives 149.
                int io1BId = Byte.toUnsignedInt(buffer.getByte(byteIndex++));
                byte io1BVal = buffer.getByte(byteIndex++);
                tel.getIoProperties().add(IOProperty.create(io1BId, io1BVal));
            }

            int nmOf2BIOs = buffer.getByte(byteIndex++);
            for (int i = 0; i < nmOf2BIOs; i++) {
                int io2BId = Byte.toUnsignedInt(buffer.getByte(byteIndex++));
                // Two bytes, big-endian.
                short io2BVal = buffer.getShort(byteIndex);
                byteIndex += 2;
                tel.getIoProperties().add(IOProperty.create(io2BId, io2BVal));
            }

            int nmOf4BIOs = buffer.getByte(byteIndex++);
            for (int i = 0; i < nmOf4BIOs; i++) {
                int io4BId = Byte.toUnsignedInt(buffer.getByte(byteIndex++));
                int io4BVal = buffer.getInt(byteIndex);
                byteIndex += 4;
                tel.getIoProperties().add(IOProperty.create(io4BId, io4BVal));
            }

            int nmOf8BIOs = buffer.getByte(byteIndex++);
            for (int i = 0; i < nmOf8BIOs; i++) {
                int io8BId = Byte.toUnsignedInt(buffer.getByte(byteIndex++));
                long io8BVal = buffer.getLong(byteIndex);
                byteIndex += 8;
                tel.getIoProperties().add(IOProperty.create(io8BId, io8BVal));
            }

            records[recordIndex] = tel;
        }

        // Read without advancing the cursor, since it is the last byte of the data field.
        int nmTotalRecords = Byte.toUnsignedInt(buffer.getByte(byteIndex));

        // On a mismatch all parsed records are dropped rather than returned in part.
        if (nmTotalRecords != records.length) {
            logger.error("Number of records does not match, expected {} was {}.", nmTotalRecords, records.length);
            return new TelemetryAVLRecord[0];
        }

        return records;
    }

    /**
     * The raw value is a signed two's complement integer of degrees times 10^7, so it is only
     * divided by 10^7. For example, 497384000 gives 49.7384, and -315351000 gives -31.5351.
     */
    public static float coordinationToDecimalDegrees(int coordination) {
        // The f suffix makes this a float division; integer division would turn 497384000 into 49.
        return coordination / 10000000f;
    }

}
