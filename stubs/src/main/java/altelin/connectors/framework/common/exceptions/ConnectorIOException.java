// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.exceptions;

public class ConnectorIOException extends ConnectorException {

    public ConnectorIOException(Throwable cause) {
        super(cause);
    }
}
