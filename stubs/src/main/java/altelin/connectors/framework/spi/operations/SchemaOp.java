// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.framework.spi.operations;

import altelin.connectors.framework.common.objects.Schema;

public interface SchemaOp {

    Schema schema();
}
