package cz.lordenia.telemetry.app;

/**
 * The main class.
 *
 * @see Application for implementation
 */
public final class Main {

    /**
     * The {@code main} method.
     * @param args The command line arguments.
     */
    public static void main(String[] args) {
        // All startup work, including configuration and deployment, happens in Application.
        Application.start();
    }
}
