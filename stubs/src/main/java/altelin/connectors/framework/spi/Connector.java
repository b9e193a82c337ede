// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.spi;

public interface Connector {

    Configuration getConfiguration();

    void init(Configuration cfg);

    void dispose();
}
