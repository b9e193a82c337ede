// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

public final class SyncToken {

    private final Object value;

    public SyncToken(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
