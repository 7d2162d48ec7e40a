/*
 * Pairs a raw input buffer with the object expected from decoding it; each subclass's evaluate
 * asserts that a decoded result matches that expectation.
 */
package cz.lordenia.telemetry;

import io.vertx.core.buffer.Buffer;

public abstract class BinaryDataSet<D> {

    private final Buffer buffer;
    private final D object;

    protected BinaryDataSet(Buffer buffer, D object) {
        this.buffer = buffer;
        this.object = object;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public D getObject() {
        return object;
    }

    public abstract void evaluate(final D object);
}
