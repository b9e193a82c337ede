// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

import java.util.List;

public final class ObjectClassInfo {

    private final String type;
    private final List<AttributeInfo> attributeInfo;

    ObjectClassInfo(String type, List<AttributeInfo> attributeInfo) {
        this.type = type;
        this.attributeInfo = attributeInfo;
    }

    public String getType() {
        return type;
    }

    public List<AttributeInfo> getAttributeInfo() {
        return attributeInfo;
    }
}
