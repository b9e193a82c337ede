/*
 * Lets the same code that produces connector objects feed either a plain search handler or a sync
 * handler through one handle call. Each constructor stores its argument in one field and sets the
 * other to null. handle dispatches on whichever handler is non-null. For sync, it wraps the object
 * in a create-or-update delta whose token carries the caller's last-update value.
 */
package com.altelin.connectors.common;

import altelin.connectors.framework.common.objects.ConnectorObject;
import altelin.connectors.framework.common.objects.ResultsHandler;
import altelin.connectors.framework.common.objects.SyncDeltaBuilder;
import altelin.connectors.framework.common.objects.SyncDeltaType;
import altelin.connectors.framework.common.objects.SyncResultsHandler;
import altelin.connectors.framework.common.objects.SyncToken;

public class HandlerWrapper {
    //~--- fields ---------------------------------------------------------------------------------

    private final ResultsHandler     resultsHandler;
    /**
     * At most one of these two fields is non-null. If the constructor argument was null, both are
     * null and handle throws.
     */
    private final SyncResultsHandler syncHandler;

    //~--- constructors ---------------------------------------------------------------------------

    public HandlerWrapper(final ResultsHandler resultsHandler) {
        this.syncHandler      = null;
        this.resultsHandler   = resultsHandler;
    }

    public HandlerWrapper(final SyncResultsHandler syncHandler) {
        this.syncHandler      = syncHandler;
        this.resultsHandler   = null;
    }

    //~--- methods --------------------------------------------------------------------------------

    public boolean handle(final ConnectorObject obj, final Object lastUpdate) {
        if (resultsHandler != null) {
            return resultsHandler.handle(obj);
        } else if (syncHandler != null) {
            // A sync handler takes deltas rather than bare objects, so every object is reported as
            // a create-or-update change.
            final SyncDeltaBuilder bld = new SyncDeltaBuilder();

            bld.setDeltaType(SyncDeltaType.CREATE_OR_UPDATE);
            // The token holds whatever the caller passed as lastUpdate, unconverted.
            // ConnectorUtils.toLong can read it back when it is a Long.
            bld.setToken(new SyncToken(lastUpdate));
            bld.setObject(obj);
            return syncHandler.handle(bld.build());
        }

        // This is reached only when the wrapper was built with a null handler.
        throw new IllegalStateException();
    }
}
