/*
 * Callback that receives a size hint and an open XML reader.
 */
package com.altelin.connectors.common;

import javax.xml.stream.XMLStreamReader;

public interface WithXmlReader<T> {
    T call(int size, XMLStreamReader xrdr) throws Exception;
}
