// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.spi.operations;

import altelin.connectors.framework.common.objects.ObjectClass;
import altelin.connectors.framework.common.objects.OperationOptions;
import altelin.connectors.framework.common.objects.ResultsHandler;
import altelin.connectors.framework.common.objects.filter.FilterTranslator;

public interface SearchOp<T> {

    FilterTranslator<T> createFilterTranslator(ObjectClass oc, OperationOptions options);

    void executeQuery(ObjectClass oc, T query, ResultsHandler handler, OperationOptions options);
}
