// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

import java.util.Set;

public final class AttributeInfo {

    public enum Flags {
        MULTIVALUED
    }

    private final String name;
    private final Class<?> type;
    private final Set<Flags> flags;

    AttributeInfo(String name, Class<?> type, Set<Flags> flags) {
        this.name = name;
        this.type = type;
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public boolean isMultiValued() {
        return flags.contains(Flags.MULTIVALUED);
    }
}
