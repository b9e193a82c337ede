// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

public final class SyncDeltaBuilder {

    private SyncDeltaType deltaType;
    private SyncToken token;
    private ConnectorObject object;

    public SyncDeltaBuilder setDeltaType(SyncDeltaType deltaType) {
        this.deltaType = deltaType;
        return this;
    }

    public SyncDeltaBuilder setToken(SyncToken token) {
        this.token = token;
        return this;
    }

    public SyncDeltaBuilder setObject(ConnectorObject object) {
        this.object = object;
        return this;
    }

    public SyncDelta build() {
        return new SyncDelta(deltaType, token, object);
    }
}
