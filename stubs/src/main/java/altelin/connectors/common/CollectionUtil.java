// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.common;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    @SafeVarargs
    public static <T> List<T> newList(T... items) {
        return Lists.newArrayList(items);
    }

    public static <T> Collection<T> nullAsEmpty(Collection<T> c) {
        return c == null ? Collections.<T>emptyList() : c;
    }

    public static <T> SortedMap<String, T> newCaseInsensitiveMap() {
        return new TreeMap<String, T>(String.CASE_INSENSITIVE_ORDER);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static <K, V> Map<K, V> newMap(K k0, V v0, K k1, V v1) {
        Map<K, V> map = new LinkedHashMap<K, V>();
        map.put(k0, v0);
        map.put(k1, v1);
        return map;
    }
}
