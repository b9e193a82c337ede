/*
 * Callback that receives a buffer size and an open Reader.
 */
package com.altelin.connectors.common;

import java.io.Reader;

public interface WithReader<T> {
    T call(int bufferSize, Reader rdr) throws Exception;
}
