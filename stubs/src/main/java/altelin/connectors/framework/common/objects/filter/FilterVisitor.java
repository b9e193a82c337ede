// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.common.objects.filter;

public interface FilterVisitor<R, P> {

    R visitExtendedFilter(P p, Filter filter);
}
