// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConnectorObjectBuilder {

    private ObjectClass objectClass;
    private String uid;
    private String name;
    private final Map<String, List<Object>> attributes = new LinkedHashMap<String, List<Object>>();

    public ConnectorObjectBuilder setObjectClass(ObjectClass objectClass) {
        this.objectClass = objectClass;
        return this;
    }

    public ConnectorObjectBuilder setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public ConnectorObjectBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ConnectorObjectBuilder addAttribute(String name, Object... values) {
        return addAttribute(name, Arrays.asList(values));
    }

    public ConnectorObjectBuilder addAttribute(String name, Collection<?> values) {
        attributes.put(name, Collections.unmodifiableList(new ArrayList<Object>(values)));
        return this;
    }

    public ConnectorObject build() {
        return new ConnectorObject(objectClass, uid, name,
                Collections.unmodifiableMap(new LinkedHashMap<String, List<Object>>(attributes)));
    }
}
