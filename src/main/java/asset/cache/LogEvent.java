/*
 * Wraps an exception for EventReporter, which logs it at error level.
 */
package asset.cache;

public final class LogEvent {
    final Exception exception;

    public LogEvent(Exception exception) {
        this.exception = exception;
    }
}
