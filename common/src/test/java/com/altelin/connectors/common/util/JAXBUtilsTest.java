/*
 * Checks that JAXBUtils builds a context from a package name and the calling object, that it
 * unmarshals item.xml into the package-private Item class below, and that an unknown package
 * becomes a ConnectorException.
 */
package com.altelin.connectors.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import altelin.connectors.framework.common.exceptions.ConnectorException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;

public class JAXBUtilsTest {

    @Test
    public void unmarshalsTheCallersAnnotatedClasses() throws Exception {
        JAXBContext ctx = JAXBUtils.newContext(this, "com.altelin.connectors.common.util");
        Item item = (Item) JAXBUtils.createUnmarshaller(ctx)
                .unmarshal(ConnectorUtils.createXMLStreamReader(getClass(), "item.xml"));
        assertEquals("7", item.id);
        assertEquals("n", item.name);

        assertThrows(ConnectorException.class, () -> JAXBUtils.newContext(this, "no.such.pkg"));
    }
}

@XmlRootElement(name = "item")
class Item {
    /**
     * JAXB matches attribute names by exact case, so "Id" has to match the spelling used in
     * item.xml.
     */
    @XmlAttribute(name = "Id")
    String id;
    @XmlAttribute
    String name;
}
