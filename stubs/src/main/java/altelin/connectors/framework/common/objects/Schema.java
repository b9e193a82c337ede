// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

import java.util.List;

public final class Schema {

    private final List<ObjectClassInfo> objectClassInfo;

    Schema(List<ObjectClassInfo> objectClassInfo) {
        this.objectClassInfo = objectClassInfo;
    }

    public List<ObjectClassInfo> getObjectClassInfo() {
        return objectClassInfo;
    }
}
