// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SchemaBuilder {

    private final List<ObjectClassInfo> objectClassInfo = new ArrayList<ObjectClassInfo>();

    /**
     * @param connectorClass the connector whose schema this is
     */
    public SchemaBuilder(Class<?> connectorClass) {
    }

    public SchemaBuilder defineObjectClass(ObjectClassInfo info) {
        objectClassInfo.add(info);
        return this;
    }

    public Schema build() {
        return new Schema(Collections.unmodifiableList(new ArrayList<ObjectClassInfo>(objectClassInfo)));
    }
}
