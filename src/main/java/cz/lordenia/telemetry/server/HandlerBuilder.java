/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package cz.lordenia.telemetry.server;

public final class HandlerBuilder {



}
