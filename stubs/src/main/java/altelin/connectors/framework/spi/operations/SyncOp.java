// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.spi.operations;

import altelin.connectors.framework.common.objects.ObjectClass;
import altelin.connectors.framework.common.objects.OperationOptions;
import altelin.connectors.framework.common.objects.SyncResultsHandler;
import altelin.connectors.framework.common.objects.SyncToken;

public interface SyncOp {

    void sync(ObjectClass oc, SyncToken token, SyncResultsHandler handler,
            OperationOptions options);

    SyncToken getLatestSyncToken(ObjectClass oc);
}
