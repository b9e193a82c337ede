/*
 * Supplies a filter translator that ignores the filter it is given and always returns a
 * one-element list holding an empty string.
 */
package com.altelin.connectors.common;

import altelin.connectors.common.CollectionUtil;
import altelin.connectors.framework.common.objects.filter.Filter;
import altelin.connectors.framework.common.objects.filter.FilterTranslator;

import java.util.List;

public class EmptyFilterTranslator implements FilterTranslator<String> {

    @Override
    public List<String> translate(final Filter filter) {
        // The filter argument is never read, so every filter, including null, yields the same
        // single-element list.
        return CollectionUtil.newList("");
    }
}
