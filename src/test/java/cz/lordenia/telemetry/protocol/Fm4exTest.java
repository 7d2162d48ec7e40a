/*
 * Tests coordinate scaling, IMEI and AVL parsing against prepared datasets from DataSet, each
 * checked through evaluate. It also builds one Codec 8 packet by hand with annotated bytes and
 * traces it through parseAVL field by field.
 */
package cz.lordenia.telemetry.protocol;

import cz.lordenia.telemetry.BinaryDataSet;
import cz.lordenia.telemetry.DataSet;
import cz.lordenia.telemetry.domain.IOProperty;
import cz.lordenia.telemetry.domain.TelemetryAVLRecord;

import io.vertx.core.buffer.Buffer;

import java.util.function.Function;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class Fm4exTest {

    @Test
    void test_coordinates() {
        Function<Integer, Float> fnc = Fm4exC8::coordinationToDecimalDegrees;
        // A tracker sends a western or southern coordinate in two's complement.
        Function<Integer, Integer> setNegative = val -> -val;
        // assertEquals on floats has no delta here, so each quotient must round to exactly the
        // float of the expected literal.
        Assertions.assertEquals(49.7384f, fnc.apply(497384000));
        Assertions.assertEquals(13.3736f, fnc.apply(133736000));
        Assertions.assertEquals(14.4218226f, fnc.apply(144218226));
        // Negating gives the two's complement int, and the sign passes straight through the
        // division, so -144218226 gives -14.4218226.
        Assertions.assertEquals(-14.4218226f, fnc.apply(setNegative.apply(144218226)));
        Assertions.assertEquals(-31.5351f, fnc.apply(setNegative.apply(315351000)));
        Assertions.assertEquals(-68.5386f, fnc.apply(setNegative.apply(685386000)));
    }


    @Test
    void test_IMEI_nm1() {
        BinaryDataSet<String> dataset = DataSet.IMEI_nm1();
        String imei = Fm4ex.parseIMEI(dataset.getBuffer());
        dataset.evaluate(imei);
    }

    @Test
    void test_AVLData_nm1() {
        BinaryDataSet<TelemetryAVLRecord[]> dataset = DataSet.AVLData_nm1();
        TelemetryAVLRecord[] telRecords = Fm4ex.parseAVL(dataset.getBuffer());
        dataset.evaluate(telRecords);
    }

    @Test
    void test_AVLData_nm2() {
        BinaryDataSet<TelemetryAVLRecord[]> dataset = DataSet.AVLData_nm2();
        TelemetryAVLRecord[] telRecords = Fm4ex.parseAVL(dataset.getBuffer());
        dataset.evaluate(telRecords);
    }

    @Test
    void parseExample1() {

        // Data Field Length 0x36 is 54, the bytes from the codec ID through Number of Data 2: 2
        // header bytes, 24 GPS bytes, 2 IO header bytes, then IO groups of 5, 4, 6 and 10 bytes,
        // and 1 trailing count. The buffer totals 68 bytes, so 54 fits the limit of 68 - 12 = 56.
        Buffer buffer = Buffer.buffer(new byte[]{
                0x00, 0x00, 0x00, 0x00, // Preamble
                0x00, 0x00, 0x00, 0x36, // Data Field Length
                0x08, // Codec ID
                0x01, // Number of Data 1

                0x00, 0x00, 0x01, 0x6B, 0x40, 0x3F, 0x3F, 0x30, // Timestamp
                0x01, // Priority
                0x00, 0x00, 0x00, 0x00, // Longitude
                0x00, 0x00, 0x00, 0x00, // Latitude
                0x00, 0x00, // Altitude
                0x00, 0x00, // Angle
                0x00, // Satellites
                0x00, 0x00, // Speed

                0x01, // Event IO ID
                0x05, // N of Total ID
                0x02, // N1 of One Byte IO
                0x15,
                0x03,
                0x01,
                0x01,

                0x01, // N2 of Two Bytes IO
                0x42,
                0x5E, 0x0F,

                0x01, // N4 of Four Bytes IO
                0x3F,
                0x00, 0x00, 0x60, 0x1A,

                0x01, // N8 of Eight Bytes IO
                0x4E,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,

                0x01, // Number of Data 2
                0x00, 0x00, 0x3F, 0x3F, // CRC-16
                0x0D, 0x0A // $\r\n
        });

        // Zero preamble, length 54 and codec byte 8 route this buffer to Fm4exC8.
        TelemetryAVLRecord[] telRecords = Fm4ex.parseAVL(buffer);
        Assertions.assertEquals(1, telRecords.length);
        TelemetryAVLRecord tel = telRecords[0];
        Assertions.assertEquals(1, tel.getPriority());
        Assertions.assertEquals(0, tel.getLatitude());
        Assertions.assertEquals(0, tel.getLongitude());
        Assertions.assertEquals(0, tel.getAltitude());
        Assertions.assertEquals(0, tel.getSatellites());
        Assertions.assertEquals(0, tel.getSpeed());

        // Two 1-byte IOs plus one each of 2, 4 and 8 bytes give 5, listed in parse order.
        Assertions.assertEquals(5, tel.getIoProperties().size());
        Assertions.assertEquals(21, tel.getIoProperties().get(0).getId());
        // ID 0x15 is 21 with value 0x03.
        Assertions.assertEquals(3L, tel.getIoProperties().get(0).getValue());

        Assertions.assertEquals(1, tel.getIoProperties().get(1).getId());
        Assertions.assertEquals(1L, tel.getIoProperties().get(1).getValue());

        Assertions.assertEquals(66, tel.getIoProperties().get(2).getId());
        // ID 0x42 is 66, and 0x5E0F is 94 * 256 + 15 = 24079.
        Assertions.assertEquals(24079L, tel.getIoProperties().get(2).getValue());
        // The 4-byte value 0x0000601A is 96 * 256 + 26 = 24602.
        Assertions.assertEquals(24602L, tel.getIoProperties().get(3).getValue());

        // ID 0x4E is 78, with an all-zero 8-byte value.
        Assertions.assertEquals(78, tel.getIoProperties().get(4).getId());
        Assertions.assertEquals(0L, tel.getIoProperties().get(4).getValue());

    }

}
