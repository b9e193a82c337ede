/*
 * Static helpers shared by connectors. They read a GuardedString in clear text, open StAX readers
 * with external entities disabled, and run simple predicate searches over collections that treat
 * null as empty. They also pull text and attributes from the reader's current element, turn sync
 * tokens into longs, and hash lists of values with MD5. withXMLStreamReader opens the file, builds
 * a reader through createXMLStreamReader and hands it to a callback, then closes both.
 */
package com.altelin.connectors.common.util;

import altelin.connectors.common.CollectionUtil;
import altelin.connectors.common.IOUtil;
import altelin.connectors.common.security.GuardedString;
import altelin.connectors.framework.common.exceptions.ConnectorException;
import altelin.connectors.framework.common.exceptions.ConnectorIOException;
import altelin.connectors.framework.common.objects.ConnectorObject;
import altelin.connectors.framework.common.objects.SyncToken;
import altelin.connectors.framework.common.objects.filter.Filter;
import altelin.connectors.framework.common.objects.filter.FilterVisitor;

import com.altelin.connectors.common.WithXmlReader;
import com.google.common.io.Closer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.codec.digest.DigestUtils;

public final class ConnectorUtils {

  private ConnectorUtils() {
    // do nothing
  }

  //~--- methods --------------------------------------------------------------------------------

  public static String extractString(GuardedString gs) {
    final StringBuilder bld = new StringBuilder();

    // The accessor copies the clear characters into the builder, so the returned String holds the
    // secret in plain form.
    gs.access(new GuardedString.Accessor() {
          @Override
          public void access(final char[] clearChars) {
            bld.append(clearChars);
          }
        });

    return bld.toString();
  }

  public static <T> T withXMLStreamReader(File f, WithXmlReader<T> handler) throws IOException {
    // The closer owns the file stream, so the stream is closed on every exit path. rethrow passes
    // IOException, RuntimeException and Error through unchanged and wraps anything else in a
    // RuntimeException.
    final Closer closer = Closer.create();

    try {
      XMLStreamReader xrdr = null;

      InputStream ins = closer.register(new FileInputStream(f));

      try {
        xrdr = createXMLStreamReader(ins);

        // The handler always receives 100 as its size argument.
        return handler.call(100, xrdr);
      } catch (XMLStreamException xex) {
        // XMLStreamException is rethrown as IOException so that it fits this method's declared
        // signature.
        throw new IOException(xex);
      } finally {
        // This finally runs before closer.close(), so the XML reader is closed before the file
        // stream. Closing the reader does not close the stream; the closer does that.
        if (xrdr != null) {
          xrdr.close();
        }
      }
    } catch (Throwable th) {
      throw closer.rethrow(th);
    } finally {
      closer.close();
    }
  }

  public static XMLStreamReader createXMLStreamReader(InputStream ins) {
    try {
      final XMLInputFactory factory = XMLInputFactory.newFactory();
      // Coalescing merges adjacent character data into a single CHARACTERS event, so one getText
      // call sees the whole text run.
      factory.setProperty(XMLInputFactory.IS_COALESCING, true);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      return factory.createXMLStreamReader(ins);
    } catch (Exception ex) {
      throw ConnectorException.wrap(ex);
    }
  }

  public static XMLStreamReader createXMLStreamReader(final Reader rdr) {
    try {
      final XMLInputFactory factory = XMLInputFactory.newFactory();
      factory.setProperty(XMLInputFactory.IS_COALESCING, true);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      return factory.createXMLStreamReader(rdr);
    } catch (Exception ex) {
      throw ConnectorException.wrap(ex);
    }
  }

  /**
   * Unlike the two overloads above, this one does not turn on coalescing, so text may arrive in
   * several events. Failures are wrapped as ConnectorIOException rather than ConnectorException.
   */
  public static XMLStreamReader createXMLStreamReader(Class<?> clazz, String fn) {
    try {
      final String      text = IOUtil.getResourceAsString(clazz, fn);
      XMLInputFactory   fct  = XMLInputFactory.newFactory();
      fct.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

      return fct.createXMLStreamReader(new StringReader(text));
    } catch (Exception ex) {
      throw ConnectorIOException.wrap(ex);
    }
  }

  /**
   * Returns matches in iteration order. A null collection yields an empty list.
   */
  public static <T> List<T> findAll(Collection<T> list, Predicate<T> filter) {
    final List<T> ret = new ArrayList<T>();

    for (T o : CollectionUtil.nullAsEmpty(list)) {
      if (filter.accept(o)) {
        ret.add(o);
      }
    }

    return ret;
  }

  /**
   * Returns the first element the predicate accepts, or null when there is none.
   */
  public static <T> T find(Collection<T> c, Predicate<T> filter) {
    for (T o : CollectionUtil.nullAsEmpty(c)) {
      if (filter.accept(o)) {
        return o;
      }
    }

    return null;
  }

  public static <T> boolean any(Collection<T> c, Predicate<T> filter) {
    // A match that is itself null is indistinguishable from no match. For example, any over a
    // collection holding only null, with a predicate that accepts everything, returns false.
    return null != find(c, filter);
  }

  /**
   * Returns true for a null or empty collection, because no element can fail.
   */
  public static <T> boolean every(Collection<T> c, Predicate<T> filter) {
    for (T o : CollectionUtil.nullAsEmpty(c)) {
      if (!filter.accept(o)) {
        return false;
      }
    }

    return true;
  }

  public static <T> boolean isEmpty(Collection<T> c) {
    return (c == null)
           ? true
           : c.isEmpty();
  }

  /**
   * The reader must be positioned on a START_ELEMENT. It reads forward, collecting CHARACTERS and
   * CDATA, and stops at the first END_ELEMENT, which it leaves as the current event. A nested
   * child ends the scan early: for <a>x<b>y</b>z</a> the result is "xy", and the reader is left on
   * </b>.
   */
  public static String getText(XMLStreamReader rdr) throws XMLStreamException {
    final StringBuilder buf    = new StringBuilder();
    int                 token  = rdr.next();

    while (rdr.hasNext()) {
      if (token == XMLStreamConstants.END_ELEMENT) {
        break;
      }

      if ((token == XMLStreamConstants.CHARACTERS) || (token == XMLStreamConstants.CDATA)) {
        buf.append(rdr.getText());
      }

      token = rdr.next();
    }

    return buf.toString();
  }

  public static Map<String, String> getAttributeMap(XMLStreamReader rdr) {
    // Keys are attribute local names without prefixes, compared case-insensitively. If two
    // attributes differ only in prefix or case, the later one overwrites the earlier one.
    final Map<String, String> ret   = CollectionUtil.newCaseInsensitiveMap();
    final int                 count = rdr.getAttributeCount();

    for (int i = 0; i < count; i++) {
      ret.put(rdr.getAttributeLocalName(i), rdr.getAttributeValue(i));
    }

    return ret;
  }

  /**
   * Unlike getAttributeMap, this matches the local name exactly and case-sensitively. It returns
   * null when the attribute is absent.
   */
  public static String getAttributeValue(XMLStreamReader xdr, String name) {
    for (int i = 0; i < xdr.getAttributeCount(); i++) {
      if (name.equals(xdr.getAttributeLocalName(i))) {
        return xdr.getAttributeValue(i);
      }
    }

    return null;
  }

  public static boolean startsWith(final String str, String... strings) {
    // Returns false for a null string or when no prefixes are given. For example,
    // startsWith("abc", "x", "ab") is true.
    if ((str == null) || (strings.length <= 0)) {
      return false;
    }

    for (String s : strings) {
      if (str.startsWith(s)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Unwraps SyncToken recursively. Any other value yields Long.MIN_VALUE, including null and an
   * Integer. For example, new SyncToken(5L) gives 5, while an Integer 5 gives Long.MIN_VALUE.
   */
  public static long toLong(final Object o) {
    if (o instanceof Long) {
      return ((Long) o).longValue();
    } else if (o instanceof SyncToken) {
      return toLong(((SyncToken) o).getValue());
    }

    return Long.MIN_VALUE;
  }

  public interface Predicate<T> {
    boolean accept(T item);
  }

  /**
   * Accepts every object and routes visitors to visitExtendedFilter with itself as the filter.
   */
  public static Filter AlwaysTrueFilter = new Filter() {
    public boolean accept(final ConnectorObject obj) {
      return true;
    }

    @Override
    public <R, P> R accept(final FilterVisitor<R, P> v, final P p) {
      return v.visitExtendedFilter(p, this);
    }
  };

  /**
   * Returns null for a null or empty list, otherwise the final element.
   */
  public static <T> T last(final List<T> list) {
    return CollectionUtil.isEmpty(list)
           ? null
           : list.get(list.size() - 1);
  }

  /**
   * Values are concatenated with no separator, and null becomes "null". The UTF-8 bytes are then
   * hashed to lowercase hex. As a result, ["ab","c"] and ["a","bc"] give the same digest.
   */
  public static String toMD5(List values) {
    try
    {
      StringBuilder sb = new StringBuilder();
      for (Object value : values)
      {
        sb.append(String.valueOf(value));
      }
      return DigestUtils.md5Hex(sb.toString().getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException exp)
    {
      // UTF-8 is a charset every Java runtime must support, so this branch is not expected to run.
      throw ConnectorException.wrap(exp);
    }
  }
 }
