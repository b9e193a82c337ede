// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects.filter;

import java.util.List;

public interface FilterTranslator<T> {

    /**
     * Turns a filter, null for all objects, into the queries to run.
     */
    List<T> translate(Filter filter);
}
