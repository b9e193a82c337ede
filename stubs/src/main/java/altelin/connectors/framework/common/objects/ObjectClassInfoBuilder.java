// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ObjectClassInfoBuilder {

    private String type;
    private final List<AttributeInfo> attributeInfo = new ArrayList<AttributeInfo>();

    public ObjectClassInfoBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public ObjectClassInfoBuilder addAttributeInfo(AttributeInfo info) {
        attributeInfo.add(info);
        return this;
    }

    public ObjectClassInfo build() {
        return new ObjectClassInfo(type,
                Collections.unmodifiableList(new ArrayList<AttributeInfo>(attributeInfo)));
    }
}
