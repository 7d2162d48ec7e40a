/*
 * Checks the per-socket exchange of Fm4exSocketHandler, an IMEI buffer followed by an AVL buffer,
 * against a Mockito mock of MapLogRepository and the DataSet fixtures, reading the one-byte reply
 * where 1 is success and 0 is error. Every stub returns an already completed Future, so each
 * process call has its result before the next line runs and the onComplete assertions run at once.
 * The cases cover an unknown IMEI, a failed unit lookup, empty AVL data, a failed save, a closed
 * socket, and the per-invoker counters of LoopInvoker.
 */
package cz.lordenia.telemetry.server;

import cz.lordenia.telemetry.DataSet;
import cz.lordenia.telemetry.database.domain.ObsTelemetry;
import cz.lordenia.telemetry.database.domain.Unit;
import cz.lordenia.telemetry.database.repository.MapLogRepository;

import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

class Fm4exSocketHandlerTest {

    /**
     * Every call uses this one socket id, so the second process call reaches the same invoker as
     * the first.
     */
    private static final String SOCKET_ID = "test_socket_id";
    private static final long TEST_UNIT_ID = 100L;

    /**
     * Mirror the reply bytes that SocketContext writes for success and error.
     */
    private static final byte SUCCESS = 1;
    private static final byte ERROR = 0;

    @Test
    void success_scenario() {
        final var datasetIMEI = DataSet.IMEI_nm1();
        final var datasetAVLData = DataSet.AVLData_nm1();
        // The raw List.class gives an unchecked captor; it records the list handed to
        // saveAllTelemetry.
        ArgumentCaptor<List<ObsTelemetry>> obsTelemetryCapture = ArgumentCaptor.forClass(List.class);
        //
        MapLogRepository repo = Mockito.mock(MapLogRepository.class);
        Mockito.when(repo.findUnitByIMEI(Mockito.anyString()))
                .thenReturn(Future.succeededFuture(
                        Unit.of(TEST_UNIT_ID, datasetIMEI.getObject())));
        // Returning 1 saved row makes persistAVLData reply SUCCESS, since any count above 0 counts
        // as saved.
        Mockito.when(repo.saveAllTelemetry(obsTelemetryCapture.capture()))
                .thenReturn(Future.succeededFuture(1));
        //
        var handler = Fm4exSocketHandler.create(repo);
        //Send IMEI.
        handler.process(SOCKET_ID, datasetIMEI.getBuffer())
                .onComplete(ctx -> Assertions.assertEquals(SUCCESS, ctx.result().getByte(0)));
        //Send AVL data
        handler.process(SOCKET_ID, datasetAVLData.getBuffer())
                .onComplete(ctx -> Assertions.assertEquals(SUCCESS, ctx.result().getByte(0)));
        //Check the processed elements.
        var persistValues = obsTelemetryCapture.getValue();
        // The test expects the nm1 AVL fixture to yield one saved ObsTelemetry, bound to the unit
        // id from the stubbed lookup.
        Assertions.assertEquals(1, persistValues.size());
        Assertions.assertEquals(TEST_UNIT_ID, persistValues.get(0).getUnitId());
        DataSet.evaluate(datasetAVLData.getObject()[0], persistValues.get(0));
    }

    @Test
    void no_unit_findUnitId() {
        final var datasetIMEI = DataSet.IMEI_nm1();
        // This AVL buffer is sent after a rejected IMEI; with no unit set, persistAVLData replies
        // ERROR without parsing it.
        final var datasetAVLData = DataSet.AVLData_nm1();
        //
        MapLogRepository repo = Mockito.mock(MapLogRepository.class);
        // Stubbed only for the fixture's IMEI string; the lookup completes with null, so
        // handleIMEI clears the unit and replies ERROR.
        Mockito.when(repo.findUnitByIMEI(datasetIMEI.getObject()))
                .thenReturn(Future.succeededFuture(null));
        //
        var handler = Fm4exSocketHandler.create(repo);
        //Send IMEI.
        handler.process(SOCKET_ID, datasetIMEI.getBuffer())
                .onComplete(ctx -> Assertions.assertEquals(ERROR, ctx.result().getByte(0)));
        //Send AVL data
        handler.process(SOCKET_ID, datasetAVLData.getBuffer())
                .onComplete(ctx -> Assertions.assertEquals(ERROR, ctx.result().getByte(0)));
    }

    @Test
    void db_error_findUnitId() {
        final var datasetIMEI = DataSet.IMEI_nm1();
        //
        MapLogRepository repo = Mockito.mock(MapLogRepository.class);
        // The unit lookup has no recovery step, so its failure fails the future that process
        // returns instead of giving an ERROR byte.
        Mockito.when(repo.findUnitByIMEI(Mockito.anyString()))
                .thenReturn(Future.failedFuture(new Exception("Random database exception")));
        //
        var handler = Fm4exSocketHandler.create(repo);
        //Send IMEI.
        handler.process(SOCKET_ID, datasetIMEI.getBuffer())
                .onComplete(ctx -> Assertions.assertTrue(ctx.failed()));
    }

    @Test
    void no_records_saveTelemetry() {
        final var datasetIMEI = DataSet.IMEI_nm1();
        // Empty AVL data parses to no records, so the reply is ERROR before saveAllTelemetry is
        // reached, which is why that call is left unstubbed.
        final var datasetAVLData = DataSet.AVLData_empty();
        //
        MapLogRepository repo = Mockito.mock(MapLogRepository.class);
        Mockito.when(repo.findUnitByIMEI(Mockito.anyString()))
                .thenReturn(Future.succeededFuture(Unit.of(TEST_UNIT_ID, datasetIMEI.getObject())));
        //
        var handler = Fm4exSocketHandler.create(repo);
        //Send IMEI.
        handler.process(SOCKET_ID, datasetIMEI.getBuffer())
                .onComplete(ctx -> Assertions.assertEquals(SUCCESS, ctx.result().getByte(0)));
        //Send AVL data
        handler.process(SOCKET_ID, datasetAVLData.getBuffer())
                .onComplete(ctx -> Assertions.assertEquals(ERROR, ctx.result().getByte(0)));
    }

    @Test
    void db_error_saveTelemetry() {
        final var datasetIMEI = DataSet.IMEI_nm1();
        final var datasetAVLData = DataSet.AVLData_nm1();
        //
        MapLogRepository repo = Mockito.mock(MapLogRepository.class);
        Mockito.when(repo.findUnitByIMEI(Mockito.anyString()))
                .thenReturn(Future.succeededFuture(Unit.of(TEST_UNIT_ID, datasetIMEI.getObject())));
        // A failed save is caught by otherwise in persistAVLData and becomes ERROR, so the
        // returned future itself still succeeds.
        Mockito.when(repo.saveAllTelemetry(Mockito.anyList()))
                .thenReturn(Future.failedFuture(new Exception("Random database exception")));
        //
        var handler = Fm4exSocketHandler.create(repo);
        //Send IMEI.
        handler.process(SOCKET_ID, datasetIMEI.getBuffer())
                .onComplete(ctx -> Assertions.assertEquals(SUCCESS, ctx.result().getByte(0)));
        //Send AVL data
        handler.process(SOCKET_ID, datasetAVLData.getBuffer())
                .onComplete(ctx -> Assertions.assertEquals(ERROR, ctx.result().getByte(0)));
    }

    @Test
    void closed_socket_starts_with_the_IMEI() {
        final var datasetIMEI = DataSet.IMEI_nm1();
        MapLogRepository repo = Mockito.mock(MapLogRepository.class);
        Mockito.when(repo.findUnitByIMEI(Mockito.anyString()))
                .thenReturn(Future.succeededFuture(Unit.of(TEST_UNIT_ID, datasetIMEI.getObject())));
        var handler = Fm4exSocketHandler.create(repo);
        // After the IMEI, the invoker of this socket points at the AVL handler.
        handler.process(SOCKET_ID, datasetIMEI.getBuffer());
        // close drops that invoker, so the next buffer gets a new one starting at the IMEI
        // handler; without it the IMEI buffer would be passed to persistAVLData.
        handler.close(SOCKET_ID);
        // result() can be read directly because the stubbed lookup completes the future at once.
        Assertions.assertEquals(SUCCESS, handler.process(SOCKET_ID, datasetIMEI.getBuffer()).result().getByte(0));
    }

    @Test
    void counted_handler_is_counted_per_invoker() {
        // The first handler is counted once; the second is uncounted.
        final var initializer = LoopInvoker.<Buffer, String, String>create()
                .registerHandler((b, c) -> Future.succeededFuture("once"), 1)
                .registerHandler((b, c) -> Future.succeededFuture("always"));
        final var first = initializer.init("first");
        // The count 1 reaches 0 here, the handler is removed and the index 0 % 1 stays 0, so the
        // next call runs the uncounted handler.
        Assertions.assertEquals("once", first.invoke(null).result());
        Assertions.assertEquals("always", first.invoke(null).result());
        // init copies the counters, so a new invoker from the same initializer still starts with
        // the "once" handler.
        Assertions.assertEquals("once", initializer.init("second").invoke(null).result());
    }

}
