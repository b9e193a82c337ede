// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

import java.util.EnumSet;
import java.util.Set;

public final class AttributeInfoBuilder {

    private AttributeInfoBuilder() {
    }

    public static AttributeInfo build(String name) {
        return build(name, String.class);
    }

    public static AttributeInfo build(String name, Class<?> type) {
        return build(name, type, EnumSet.noneOf(AttributeInfo.Flags.class));
    }

    public static AttributeInfo build(String name, Class<?> type, Set<AttributeInfo.Flags> flags) {
        return new AttributeInfo(name, type, EnumSet.copyOf(flags));
    }
}
