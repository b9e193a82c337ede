// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

public interface ResultsHandler {
    /**
     * Returns false to stop the search.
     */
    boolean handle(ConnectorObject obj);
}
