// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

public final class SyncDelta {

    private final SyncDeltaType deltaType;
    private final SyncToken token;
    private final ConnectorObject object;

    SyncDelta(SyncDeltaType deltaType, SyncToken token, ConnectorObject object) {
        this.deltaType = deltaType;
        this.token = token;
        this.object = object;
    }

    public SyncDeltaType getDeltaType() {
        return deltaType;
    }

    public SyncToken getToken() {
        return token;
    }

    public ConnectorObject getObject() {
        return object;
    }
}
