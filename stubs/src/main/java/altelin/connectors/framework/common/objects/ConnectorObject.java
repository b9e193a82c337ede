// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

import java.util.List;
import java.util.Map;

/**
 * An object read from the resource: its class, uid, name and attribute values in the order added.
 */
public final class ConnectorObject {

    private final ObjectClass objectClass;
    private final String uid;
    private final String name;
    private final Map<String, List<Object>> attributes;

    ConnectorObject(ObjectClass objectClass, String uid, String name,
            Map<String, List<Object>> attributes) {
        this.objectClass = objectClass;
        this.uid = uid;
        this.name = name;
        this.attributes = attributes;
    }

    public ObjectClass getObjectClass() {
        return objectClass;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public Map<String, List<Object>> getAttributes() {
        return attributes;
    }
}
