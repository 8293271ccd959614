/*
 * Unchecked exception thrown by the CinnamonBackends constructor when instrumentation is switched
 * off; its constructors pass message and cause to RuntimeException.
 */
package cinnamon.backend;

public class DisabledException extends RuntimeException {
    public DisabledException() {
        super();
    }

    public DisabledException(String message) {
        super(message);
    }

    public DisabledException(String message, Throwable cause) {
        super(message, cause);
    }

    public DisabledException(Throwable cause) {
        super(cause);
    }
}
