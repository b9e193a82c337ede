// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

public final class ObjectClass {

    private final String type;

    public ObjectClass(String type) {
        this.type = type;
    }

    public String getObjectClassValue() {
        return type;
    }
}
