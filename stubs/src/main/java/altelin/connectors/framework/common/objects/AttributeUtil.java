// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects;

public final class AttributeUtil {

    private AttributeUtil() {
    }

    /**
     * Names an attribute of the framework's own, "X" giving "__X__".
     */
    public static String createSpecialName(String name) {
        return "__" + name + "__";
    }
}
