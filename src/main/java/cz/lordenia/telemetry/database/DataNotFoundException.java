/*
 * Unchecked exception that a repository lookup fails with when the requested row does not exist.
 */
package cz.lordenia.telemetry.database;

public class DataNotFoundException extends RuntimeException {
    public DataNotFoundException(String message) {
        super(message);
    }
}
