// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.spi;

public interface Configuration {

    /**
     * Throws a runtime exception when the configuration cannot work.
     */
    void validate();
}
