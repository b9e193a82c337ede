// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.common.security;

import java.util.Arrays;

/**
 * Holds a secret and hands its characters only to an accessor, clearing the copy afterwards.
 */
public final class GuardedString {

    private final char[] chars;

    public GuardedString(char[] clearChars) {
        this.chars = clearChars.clone();
    }

    public void access(Accessor accessor) {
        char[] copy = chars.clone();
        try {
            accessor.access(copy);
        } finally {
            Arrays.fill(copy, '\0');
        }
    }

    public interface Accessor {
        void access(char[] clearChars);
    }
}
