/*
 * Converts JDBC values into connector attribute values. getSQLAttributeType maps a java.sql.Types
 * code to the attribute class. jdbc2AttributeValue converts a fetched value to match that mapping:
 * LOBs are read fully into memory, and dates become epoch milliseconds. IOExceptions are wrapped
 * unchecked, while SQLExceptions propagate.
 */
package com.altelin.connectors.common.util;

import altelin.connectors.common.IOUtil;
import altelin.connectors.framework.common.exceptions.ConnectorException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

public final class SQLUtils {

  private SQLUtils() {
    // do nothing
  }

  /**
   * Reads the content of a BLOB in a byte array.
   *
   * @return byte[] containing the data of the blob
   */
  public static byte[] blob2ByteArray(Blob blobValue) throws SQLException {
    final InputStream is = blobValue.getBinaryStream();

    try {
      // Only the IOException from reading is wrapped. An SQLException from getBinaryStream
      // propagates as declared.
      return IOUtil.readInputStreamBytes(is, true);
    } catch (IOException e) {
      throw ConnectorException.wrap(e);
    }
  }

  public static String clob2String(final Clob clob) throws SQLException {
    // The whole character stream is read into one String, so large CLOBs are held entirely in
    // memory.
    return IOUtil.readerToString(clob.getCharacterStream());
  }

  /**
   * @param sqlType - integer code indicating java.sql.Types constant
   *
   * @return java Class corresponding to sql type
   */
  public static Class<?> getSQLAttributeType(int sqlType) {
    Class<?> ret;

    // Codes not listed fall to the default String; for example, Types.SMALLINT and Types.VARCHAR
    // both map to String.
    switch (sqlType) {
    case Types.BIGINT :
      ret = Long.class;

      break;

    case Types.INTEGER :
      ret = Integer.class;

      break;

    case Types.TINYINT :
      ret = Byte.class;

      break;

    case Types.DECIMAL :
    case Types.NUMERIC :
      ret = BigDecimal.class;

      break;

    case Types.BIT :
    case Types.BOOLEAN :
      ret = Boolean.class;

      break;

    case Types.FLOAT :
    case Types.REAL :
      ret = Float.class;

      break;

    case Types.DOUBLE :
      ret = Double.class;

      break;

    case Types.BINARY :
    case Types.BLOB :
    case Types.LONGVARBINARY :
    case Types.VARBINARY :
      ret = byte[].class;

      break;

    case Types.DATE :
    case Types.TIMESTAMP :
      // DATE and TIMESTAMP map to Long because jdbc2AttributeValue turns any java.util.Date,
      // including java.sql.Date and Timestamp, into epoch milliseconds.
      ret = Long.class;

      break;

    default :
      ret = String.class;

      break;
    }

    return ret;
  }

  /**
   * A null value returns null. Any type not listed below, such as BigDecimal or String, is
   * returned unchanged.
   */
  public static Object jdbc2AttributeValue(Object value) throws SQLException {
    Object ret = null;

    if (value == null) {
      return ret;
    }

    if (value instanceof Blob) {
      ret = blob2ByteArray((Blob) value);
    } else if (value instanceof Clob) {
      ret = clob2String((Clob) value);
    } else if (value instanceof Date) {
      // Epoch milliseconds; for example, a Timestamp one second after the epoch becomes 1000L.
      ret = ((Date) value).getTime();
    } else {
      ret = value;
    }

    return ret;
  }
}
