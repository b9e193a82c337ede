/*
 * Builds JAXB contexts and unmarshallers, rethrowing JAXBException wrapped as an unchecked
 * ConnectorException.
 */
package com.altelin.connectors.common.util;

import altelin.connectors.framework.common.exceptions.ConnectorException;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public final class JAXBUtils {

  public static JAXBContext newContext(Object inst,String pckg) {

    try {
      final Map<String, Object> props = new HashMap<String, Object>();
      // The package's classes are resolved through the loader of the given instance, so inst must
      // come from a loader that can see pckg. A null inst fails here.
      final ClassLoader         cl    = inst.getClass()
          .getClassLoader();

      return JAXBContext.newInstance(pckg,cl, props);
    } catch (JAXBException ex) {
      throw ConnectorException.wrap(ex);
    }
  }

  public static Unmarshaller createUnmarshaller(JAXBContext ctx) {
    try {
      return ctx.createUnmarshaller();
    } catch (JAXBException ex) {
      throw ConnectorException.wrap(ex);
    }
  }
}
