/*
 * Holds two values of possibly different types, fixed at creation through Tuple.of. No equals or
 * hashCode is defined, so two tuples compare by identity.
 */
package cz.lordenia.telemetry.utils;

/**
 * Immutable pair of two values.
 */
public class Tuple<A, B> {

    private final A item1;
    private final B item2;

    public static <A, B> Tuple<A, B> of(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }

    private Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public A getItem1() {
        return item1;
    }

    public B getItem2() {
        return item2;
    }
}
