/*
 * Provides binary test inputs with their expected decoded values, and assertions that compare
 * decoded or stored telemetry against them. Each factory method returns an anonymous
 * BinaryDataSet. Its evaluate either checks equality directly, checks for an empty result, or
 * delegates to the private array comparison. The public evaluate matches a record against a stored
 * ObsTelemetry row.
 */
package cz.lordenia.telemetry;

import cz.lordenia.telemetry.database.domain.ObsTelemetry;
import cz.lordenia.telemetry.domain.IOProperty;
import cz.lordenia.telemetry.domain.TelemetryAVLRecord;

import io.vertx.core.buffer.Buffer;

import java.time.Instant;

import org.junit.jupiter.api.Assertions;

public class DataSet {

    /**
     * Compares position, speed and angle, then looks up each expected IO value in the observed
     * values by its id written in decimal, so id 66 is found under the key "66".
     */
    public static void evaluate(final TelemetryAVLRecord expected, final ObsTelemetry actual) {

        Assertions.assertEquals(expected.getLongitude(), actual.getLongitude());
        Assertions.assertEquals(expected.getLatitude(), actual.getLatitude());
        Assertions.assertEquals(expected.getAltitude(), actual.getAltitude());
        Assertions.assertEquals(expected.getSpeed(), actual.getSpeed());
        Assertions.assertEquals(expected.getAngle(), actual.getAngle());

        // Only ids present in the expected record are checked; extra observed values do not fail
        // the test.
        for (IOProperty ioExp : expected.getIoProperties()) {
            Assertions.assertEquals(ioExp.getValue(),
                    actual.getObservedValues().getValue(Integer.toString(ioExp.getId())),
                    String.format("Value does not match for the IO ID %d", ioExp.getId()));
        }
    }

    /**
     * Checks that both arrays have the same length, then compares the fields of the record at
     * index 0 of each.
     */
    private static void evaluate(final TelemetryAVLRecord[] expected, final TelemetryAVLRecord[] actual) {
        // Evaluate size first
        Assertions.assertEquals(expected.length, actual.length);

        // Obtain records
        final TelemetryAVLRecord ref = expected[0];
        final TelemetryAVLRecord eval = actual[0];

        // Evaluate priority
        Assertions.assertEquals(ref.getPriority(), eval.getPriority());
        // Evaluate latitude
        Assertions.assertEquals(ref.getLatitude(), eval.getLatitude());
        // Evaluate longitude
        Assertions.assertEquals(ref.getLongitude(), eval.getLongitude());
        // Evaluate altitude
        Assertions.assertEquals(ref.getAltitude(), eval.getAltitude());
        // Evaluate satellites
        Assertions.assertEquals(ref.getSatellites(), eval.getSatellites());
        // Evaluate speed
        Assertions.assertEquals(ref.getSpeed(), eval.getSpeed());

        // Matching the sizes first keeps the indexed loop below within the bounds of the actual
        // list.
        Assertions.assertEquals(ref.getIoProperties().size(), eval.getIoProperties().size());
        // Properties are compared by position, so the decoder must produce them in the same order
        // as the expected list; the same ids in another order fail.
        for (int i = 0; i < ref.getIoProperties().size(); i++) {
            // Evaluate IO id
            Assertions.assertEquals(ref.getIoProperties().get(i).getId(),
                    eval.getIoProperties().get(i).getId());
            // Evaluate IO value
            Assertions.assertEquals(ref.getIoProperties().get(i).getValue(),
                    eval.getIoProperties().get(i).getValue());
        }
    }

    /**
     * The expected result is the plain identifier string, compared with assertEquals.
     */
    public static BinaryDataSet<String> IMEI_nm1() {
        return new BinaryDataSet<String>(
                Buffer.buffer(new byte[]{
                        0x00, 0x0F, 0x33, 0x35, 0x36, 0x33, 0x30, 0x37, 0x30,
                        0x34, 0x32, 0x34, 0x34, 0x31, 0x30, 0x31, 0x33, 0x0D,
                        0x0A
                }),
                "356307042441013") {
            @Override
            public void evaluate(String object) {
                Assertions.assertEquals(getObject(), object);
            }
        };
    }

    /**
     * Input buffer paired with one expected record carrying five IO properties; evaluate runs the
     * array comparison.
     */
    public static BinaryDataSet<TelemetryAVLRecord[]> AVLData_nm1() {
        return new BinaryDataSet<TelemetryAVLRecord[]>(
                Buffer.buffer(new byte[]{
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x36, 0x08, 0x01, 0x00, 0x00, 0x01, 0x6B, 0x40,
                        0x3F, 0x3F, 0x30, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x05, 0x02, 0x15, 0x03, 0x01, 0x01, 0x01,
                        0x42, 0x5E, 0x0F, 0x01, 0x3F, 0x00, 0x00, 0x60, 0x1A, 0x01, 0x4E, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x3F, 0x3F, 0x0D, 0x0A
                }), new TelemetryAVLRecord[]{
                new TelemetryAVLRecord() {{
                    setTimestamp(Instant.parse("2019-06-10T10:04:46Z"));
                    setPriority(1);
                    setLatitude(0f);
                    setLongitude(0f);
                    setAltitude(0f);
                    setSpeed(0);
                    setSatellites(0);
                    // The order of these additions is the order the positional comparison expects
                    // from the decoder.
                    getIoProperties().add(IOProperty.create(21, 3L));
                    getIoProperties().add(IOProperty.create(1, 1L));
                    getIoProperties().add(IOProperty.create(66, 24079L));
                    getIoProperties().add(IOProperty.create(63, 24602L));
                    getIoProperties().add(IOProperty.create(78, 0L));
                }}
        }) {
            @Override
            public void evaluate(TelemetryAVLRecord[] object) {
                // The expected array goes first, matching the private method's parameter order.
                DataSet.evaluate(getObject(), object);
            }
        };
    }

    /**
     * Like AVLData_nm1, but the expected record carries three IO properties.
     */
    public static BinaryDataSet<TelemetryAVLRecord[]> AVLData_nm2() {
        return new BinaryDataSet<TelemetryAVLRecord[]>(
                Buffer.buffer(new byte[]{
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x28, 0x08, 0x01, 0x00, 0x00, 0x01, 0x6B, 0x40,
                        0x3F, 0x3F, 0x3F, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x03, 0x02, 0x15, 0x03, 0x01, 0x01, 0x01,
                        0x42, 0x5E, 0x10, 0x00, 0x00, 0x01, 0x00, 0x00, 0x3F, 0x2A, 0x0D, 0x0A
                }), new TelemetryAVLRecord[]{
                new TelemetryAVLRecord() {{
                    setTimestamp(Instant.parse("2019-06-10T10:05:36Z"));
                    setPriority(1);
                    setLatitude(0f);
                    setLongitude(0f);
                    setAltitude(0f);
                    setSpeed(0);
                    setSatellites(0);
                    // The first two properties match AVLData_nm1; id 66 is 24080 here instead of
                    // 24079, and ids 63 and 78 are absent.
                    getIoProperties().add(IOProperty.create(21, 3L));
                    getIoProperties().add(IOProperty.create(1, 1L));
                    getIoProperties().add(IOProperty.create(66, 24080L));
                }}
        }) {
            @Override
            public void evaluate(TelemetryAVLRecord[] object) {
                DataSet.evaluate(getObject(), object);
            }
        };
    }

    /**
     * Short input paired with an expected empty array.
     */
    public static BinaryDataSet<TelemetryAVLRecord[]> AVLData_empty() {
        return new BinaryDataSet<TelemetryAVLRecord[]>(
                Buffer.buffer(new byte[]{
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00
                }), new TelemetryAVLRecord[0]) {
            @Override
            public void evaluate(TelemetryAVLRecord[] object) {
                // Only the length is checked here, since the array comparison reads element 0 and
                // cannot be used for an empty result.
                Assertions.assertEquals(0, object.length);
            }
        };
    }
}
