/*
 * Parses command-line arguments into a CSVConfiguration and a sync token, then runs the named
 * operations in argument order and prints their results. Bare operation words are queued,
 * token=millis sets the sync token, and any other name=value is applied to the configuration
 * through a public one-argument setter found by reflection. An unrecognised argument prints usage
 * and exits with status 2. Any exception, during parsing or during an operation, prints its
 * message and exits with status 1.
 */
package com.altelin.connectors.example;

import altelin.connectors.framework.common.objects.AttributeInfo;
import altelin.connectors.framework.common.objects.ConnectorObject;
import altelin.connectors.framework.common.objects.ObjectClass;
import altelin.connectors.framework.common.objects.ObjectClassInfo;
import altelin.connectors.framework.common.objects.OperationOptions;
import altelin.connectors.framework.common.objects.SyncToken;

import com.altelin.connectors.csv.CSVConfiguration;
import com.altelin.connectors.csv.CSVConnector;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does the host's part: sets the properties of one CSVConfiguration from {@code name=value}
 * arguments, then runs the named operations in order on it, each but validate on a new connector.
 */
public final class Main {

  private static final List<String> OPERATIONS =
      Arrays.asList("validate", "schema", "search", "token", "sync");
  private static final ObjectClass RECORD = new ObjectClass("Record");

  private Main() {
  }

  public static void main(String[] args) {
    CSVConfiguration cfg = new CSVConfiguration();
    SyncToken token = null;
    List<String> operations = new ArrayList<String>();
    try {
      for (String arg : args) {
        int eq = arg.indexOf('=');
        // Only a word with no '=' counts as an operation, so "search=x" is tried as a property
        // instead.
        if (eq < 0 && OPERATIONS.contains(arg)) {
          operations.add(arg);
        } else if (arg.startsWith("token=")) {
          // eq is the index of the '=' in "token=", so the value is everything after it; a
          // non-numeric value throws and ends the run with status 1.
          token = new SyncToken(Long.parseLong(arg.substring(eq + 1)));
        } else if (eq < 0 || !setProperty(cfg, arg.substring(0, eq), arg.substring(eq + 1))) {
          System.err.println("usage: java -jar csv-connector-example.jar [name=value]... "
              + "[token=millis] (validate|schema|search|token|sync)...");
          System.exit(2);
        }
      }
      // Operations run only after every argument has been read, so a property applies wherever it
      // appears on the line.
      for (String operation : operations) {
        run(cfg, operation, token);
      }
    } catch (Exception e) {
      System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
      System.exit(1);
    }
  }

  private static boolean setProperty(CSVConfiguration cfg, String name, String value)
      throws Exception {
    // For dataDirectory the setter sought is setDataDirectory; an argument such as "=x" leaves the
    // name empty, and charAt then throws, which main reports.
    String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    // getMethods includes inherited public methods in no fixed order, so if a setter is
    // overloaded, whichever one-argument match comes first is used.
    for (Method method : CSVConfiguration.class.getMethods()) {
      if (method.getName().equals(setter) && method.getParameterCount() == 1) {
        Class<?> type = method.getParameterTypes()[0];
        // Only int and char parameters are converted, a char taking the value's first character;
        // any other parameter is passed the value as a String.
        method.invoke(cfg, type == int.class ? Integer.valueOf(value)
            : type == char.class ? Character.valueOf(value.charAt(0)) : value);
        return true;
      }
    }
    return false;
  }

  private static void run(CSVConfiguration cfg, String operation, SyncToken token) {
    // validate needs no connector, so it runs on the configuration directly.
    if ("validate".equals(operation)) {
      cfg.validate();
      System.out.println("valid");
      return;
    }
    // Every other operation gets a fresh connector, and the finally block disposes of it even when
    // the operation throws.
    CSVConnector connector = new CSVConnector();
    connector.init(cfg);
    try {
      OperationOptions options = new OperationOptions();
      if ("schema".equals(operation)) {
        for (ObjectClassInfo oci : connector.schema().getObjectClassInfo()) {
          System.out.println(oci.getType());
          for (AttributeInfo ai : oci.getAttributeInfo()) {
            System.out.println("  " + ai.getName() + " " + ai.getType().getSimpleName()
                + (ai.isMultiValued() ? " multivalued" : ""));
          }
        }
      } else if ("search".equals(operation)) {
        for (String query : connector.createFilterTranslator(RECORD, options).translate(null)) {
          // The handler returns true, so every object of every query is printed.
          connector.executeQuery(RECORD, query, obj -> {
            System.out.println(format(obj));
            return true;
          }, options);
        }
      } else if ("token".equals(operation)) {
        System.out.println(connector.getLatestSyncToken(RECORD).getValue());
      } else {
        // Whatever is not matched above is sync, since main queues only names from OPERATIONS;
        // token is null when no token= argument was given.
        connector.sync(RECORD, token, delta -> {
          System.out.println(delta.getDeltaType() + " token=" + delta.getToken().getValue() + " "
              + format(delta.getObject()));
          return true;
        }, options);
      }
    } finally {
      connector.dispose();
    }
  }

  private static String format(ConnectorObject obj) {
    return "uid=" + obj.getUid() + " name=" + obj.getName() + " " + obj.getAttributes();
  }
}
