// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects.filter;

import altelin.connectors.framework.common.objects.ConnectorObject;

public interface Filter {

    boolean accept(ConnectorObject obj);

    <R, P> R accept(FilterVisitor<R, P> v, P p);
}
