package cz.lordenia.telemetry.server;

import cz.lordenia.telemetry.utils.Tuple;

import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Utility class for iterative execution of series of handler. This class works like a sequence trigger,
 * where each handler in sequence was synchronously triggered on each call. Initialization of this class
 * need to specify how many times current handler should be executed, before passing the execution to the
 * next handler.
 *
 * @param <I> the argument type.
 * @param <O> the response type.
 * @param <C> the invocation context.
 */
public class LoopInvoker<I, O, C> {

    /**
     * Item1 is the remaining count: negative means unlimited, positive counts down and the entry
     * is removed at zero.
     */
    private final List<Tuple<AtomicInteger, BiFunction<I, C, Future<O>>>> functions;
    private final AtomicInteger currentStart;
    private final C telemetryContext;

    /**
     * Creates's new Initializer of this class. Each instance need to be registered with one or more
     * handlers, which will be invoked.
     *
     * @param <I> the argument of each handler.
     * @param <O> the response type of each handler.
     * @param <C> the invocation context to be retrieved in each handler.
     * @return the instance of the {@link Initializer} for this LoopInvoker class.
     */
    public static <I, O, C> Initializer<I, O, C> create() {
        return new Initializer<>();
    }

    /**
     * Creates instance a invoker of the functions, which process the input arguments by series of
     * functions within a current context.
     *
     * @param start            the start position in the function list, from which the functions will be executed.
     * @param telemetryContext the context for the functions.
     * @param functions        the list of functional methods.
     */
    LoopInvoker(int start, C telemetryContext, List<Tuple<AtomicInteger, BiFunction<I, C, Future<O>>>> functions) {
        // Rejects an empty list too, since 0 >= 0; invoke can only see an empty list after counted
        // handlers were removed.
        if (start >= functions.size()) {
            throw new RuntimeException("Start position is out of range of functions.");
        }
        this.currentStart = new AtomicInteger(start);
        this.telemetryContext = telemetryContext;
        this.functions = functions;
    }

    /**
     * Invokes the specified operation with the given arguments and context. - The operation is selected
     * in cyclical manner, each invocation of this method will iterate the functions.
     *
     * @param param the input parameter of the function.
     * @return the {@link Future} object with eventually result, otherwise null.
     */
    public Future<O> invoke(I param) {
        if (functions.isEmpty()) {
            // Reached only after every counted handler has been removed.
            return null;
        }
        //Retrieve the tuple by the current start.
        var f = functions.get(currentStart.get());
        // Returned only when the current entry's count is zero: neither branch runs and the
        // position does not advance.
        Future<O> res = Future.failedFuture(new ServiceConfigurationError("No method found."));
        if (f.getItem1().get() < 0) {
            //Infinity methods, do not count the usage.
            try {
                // A handler that throws synchronously yields a failed future; the position still
                // moves on.
                res = functions.get(currentStart.get()).getItem2().apply(param, telemetryContext);
            } catch (Exception e) {
                res = Future.failedFuture(e);
            }
            // Wraps around, e.g. with two handlers position 1 becomes 2 % 2 = 0.
            currentStart.set(currentStart.incrementAndGet() % functions.size());
        } else if (f.getItem1().get() > 0) {
            //Count the usage of this method.
            try {
                // Counts are total calls, not consecutive ones: with a handler of repeat 2 at
                // index 0 and an unlimited one at index 1, calls run 0, 1, 0, and then the counted
                // handler is removed.
                res = functions.get(currentStart.get()).getItem2().apply(param, telemetryContext);
            } catch (Exception e) {
                res = Future.failedFuture(e);
            }
            //Decrement and check the current value.
            if (f.getItem1().decrementAndGet() == 0) {
                //End of scope for this method.
                functions.remove(currentStart.get());
                //Wrap around when the removed method was the last one.
                if (!functions.isEmpty()) {
                    // Removal shifts the next entry into this index, so the position stays put
                    // unless it was the last; e.g. removing index 2 of 3 leaves 2 % 2 = 0.
                    currentStart.set(currentStart.get() % functions.size());
                }
            } else {
                //Switch to next method.
                currentStart.set(currentStart.incrementAndGet() % functions.size());
            }
        }
        return res;
    }

    /**
     * The initializer of this {@link LoopInvoker} class.
     *
     * @param <I> the argument of each handler.
     * @param <O> the response type of each handler.
     * @param <C> the invocation context to be retrieved in each handler.
     */
    public static class Initializer<I, O, C> {

        private final List<Tuple<AtomicInteger, BiFunction<I, C, Future<O>>>> functions;

        public Initializer() {
            this.functions = new ArrayList<>();
        }

        /**
         * Initializes this LoopInvoker with the specified context.
         *
         * @param ctx the invocation context to be retrieved in each handler.
         * @return the newly created instance of {@link LoopInvoker} with the configured handlers.
         */
        public LoopInvoker<I, O, C> init(C ctx) {
            // Every invoker gets its own copy of the list and its counters, so counting or
            // removal in one invoker leaves the others as registered.
            return new LoopInvoker<I, O, C>(0, ctx, this.functions.stream()
                    .map(f -> Tuple.of(new AtomicInteger(f.getItem1().get()), f.getItem2()))
                    .collect(Collectors.toCollection(ArrayList::new)));
        }

        /**
         * Register the handler method into this initializer.
         *
         * @param fc     the handler to be registered. Each argument of this function must be same in the entire
         *               initializer, otherwise the invocation must throws the error.
         * @param repeat the number of invocations, before switching to the next functional method.
         * @return this initializer.
         */
        public Initializer<I, O, C> registerHandler(BiFunction<I, C, Future<O>> fc, int repeat) {
            // Any negative repeat is unlimited; 0 makes invoke fail at that position without
            // advancing.
            this.functions.add(Tuple.of(new AtomicInteger(repeat), fc));
            return this;
        }

        /**
         * Register the handler method into this initializer. The handler will be taken by this initializer
         * as infinity and never removed.
         *
         * @param fc the handler to be registered. Each argument of this function must be same in the entire
         *           initializer, otherwise the invocation must throws the error.
         * @return this initializer.
         */
        public Initializer<I, O, C> registerHandler(BiFunction<I, C, Future<O>> fc) {
            return this.registerHandler(fc, -1);
        }

    }

}
