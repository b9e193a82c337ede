/*
 * Exercises the ConnectorUtils helpers through their expected results. It reads XML from the
 * item.xml resource beside this class, from a string and from a malformed temporary file, then
 * checks the collection predicates, prefix tests, token and digest conversions, secret extraction
 * and the always-true filter. Each test builds its other inputs inline.
 */
package com.altelin.connectors.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import altelin.connectors.common.security.GuardedString;
import altelin.connectors.framework.common.objects.ConnectorObject;
import altelin.connectors.framework.common.objects.SyncToken;
import altelin.connectors.framework.common.objects.filter.FilterVisitor;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

import org.junit.Test;

public class ConnectorUtilsTest {

    @Test
    public void xmlHelpersReadAttributesAndText() throws Exception {
        File f = new File(getClass().getResource("item.xml").toURI());
        // The callback gets a reader at the start of the document, so nextTag is needed to reach
        // the root element before its attributes can be read; the callback's return value becomes
        // the result of withXMLStreamReader.
        String text = ConnectorUtils.withXMLStreamReader(f, (size, xrdr) -> {
            xrdr.nextTag();
            // JAXBUtilsTest maps this same attribute as "Id", so finding it under "ID" in the map
            // but not under "id" with getAttributeValue means the map lookup ignores case and the
            // single lookup does not.
            assertEquals("7", ConnectorUtils.getAttributeMap(xrdr).get("ID"));
            assertEquals("n", ConnectorUtils.getAttributeValue(xrdr, "name"));
            assertNull(ConnectorUtils.getAttributeValue(xrdr, "id"));
            return ConnectorUtils.getText(xrdr);
        });
        assertEquals("ac", text);

        XMLStreamReader xrdr = ConnectorUtils.createXMLStreamReader(new StringReader("<a>x&amp;y</a>"));
        xrdr.nextTag();
        // The entity must come back decoded, as one character.
        assertEquals("x&y", ConnectorUtils.getText(xrdr));

        File broken = File.createTempFile("broken", ".xml");
        broken.deleteOnExit();
        Files.write(broken.toPath(), "<a><b></a>".getBytes("UTF-8"));
        // Reading to the end reaches the mismatched closing tag, and the test expects that parse
        // error to surface as an IOException.
        assertThrows(IOException.class, () -> ConnectorUtils.withXMLStreamReader(broken, (size, x) -> {
            while (x.hasNext()) {
                x.next();
            }
            return null;
        }));
    }

    @Test
    public void collectionAndTokenHelpers() {
        List<String> fruit = Arrays.asList("apple", "banana", "avocado");
        ConnectorUtils.Predicate<String> startsWithA = s -> s.startsWith("a");
        assertEquals(Arrays.asList("apple", "avocado"), ConnectorUtils.findAll(fruit, startsWithA));
        assertEquals("apple", ConnectorUtils.find(fruit, startsWithA));
        // A null collection gives null from find and true from every, since no element can fail
        // the predicate.
        assertNull(ConnectorUtils.find(null, startsWithA));
        assertTrue(ConnectorUtils.any(fruit, startsWithA));
        assertFalse(ConnectorUtils.every(fruit, startsWithA));
        assertTrue(ConnectorUtils.every(null, startsWithA));
        assertTrue(ConnectorUtils.isEmpty(null));
        assertEquals("avocado", ConnectorUtils.last(fruit));
        assertNull(ConnectorUtils.last(Collections.emptyList()));

        // Any one matching prefix is enough, and with no prefixes the result is false.
        assertTrue(ConnectorUtils.startsWith("banana", "x", "ba"));
        assertFalse(ConnectorUtils.startsWith("banana"));
        assertEquals(5L, ConnectorUtils.toLong(new SyncToken(5L)));
        // Only a SyncToken is converted; any other value, even a numeric string, gives
        // Long.MIN_VALUE rather than being parsed.
        assertEquals(Long.MIN_VALUE, ConnectorUtils.toLong("5"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ConnectorUtils.toMD5(Arrays.asList("a", "bc")));
        assertEquals("secret", ConnectorUtils.extractString(new GuardedString("secret".toCharArray())));

        assertTrue(ConnectorUtils.AlwaysTrueFilter.accept((ConnectorObject) null));
        // The visitor appends whether it was handed this exact filter instance, so "xtrue" shows
        // that accept passes both itself and the parameter on to the visitor.
        FilterVisitor<String, String> visitor = (p, filter) -> p + (filter == ConnectorUtils.AlwaysTrueFilter);
        assertEquals("xtrue", ConnectorUtils.AlwaysTrueFilter.accept(visitor, "x"));
    }
}
