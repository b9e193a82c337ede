// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.exceptions;

public class ConnectorException extends RuntimeException {

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns a runtime exception as it is, and wraps any other throwable.
     */
    public static RuntimeException wrap(Throwable ex) {
        return ex instanceof RuntimeException ? (RuntimeException) ex : new ConnectorException(ex);
    }
}
