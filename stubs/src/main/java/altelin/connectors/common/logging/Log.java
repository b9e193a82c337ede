// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.common.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Writes through java.util.logging; formats use {0}, {1}, ... for the arguments.
 */
public final class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }

    public boolean isOk() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isError() {
        return logger.isLoggable(Level.SEVERE);
    }

    public void ok(String format, Object... args) {
        log(Level.FINE, null, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARNING, null, format, args);
    }

    public void error(String format, Object... args) {
        log(Level.SEVERE, null, format, args);
    }

    public void error(Throwable ex, String format, Object... args) {
        log(Level.SEVERE, ex, format, args);
    }

    private void log(Level level, Throwable ex, String format, Object[] args) {
        if (logger.isLoggable(level)) {
            LogRecord record = new LogRecord(level, format);
            record.setLoggerName(logger.getName());
            record.setSourceClassName(logger.getName());
            record.setParameters(args);
            record.setThrown(ex);
            logger.log(record);
        }
    }
}
