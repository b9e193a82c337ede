/*
 * Expects SQLUtils to turn JDBC values into plain attribute values and to turn SQL type codes into
 * attribute classes.
 */
package com.altelin.connectors.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;
import java.sql.Types;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.Test;

public class SQLUtilsTest {

    @Test
    public void jdbcValuesBecomeAttributeValuesAndTypes() throws Exception {
        // In-memory serial Blob and Clob stand in for database objects, so no connection is
        // needed; they should come back read out as byte[] and String.
        assertArrayEquals(new byte[] {1, 2}, (byte[]) SQLUtils.jdbc2AttributeValue(new SerialBlob(new byte[] {1, 2})));
        assertEquals("text", SQLUtils.jdbc2AttributeValue(new SerialClob("text".toCharArray())));
        // A Timestamp becomes its epoch milliseconds as a Long, which agrees with TIMESTAMP
        // mapping to Long.class below.
        assertEquals(5L, SQLUtils.jdbc2AttributeValue(new Timestamp(5)));
        assertNull(SQLUtils.jdbc2AttributeValue(null));
        // Other values, here an Integer, pass through unchanged.
        assertEquals(7, SQLUtils.jdbc2AttributeValue(7));

        assertEquals(Integer.class, SQLUtils.getSQLAttributeType(Types.INTEGER));
        assertEquals(Long.class, SQLUtils.getSQLAttributeType(Types.TIMESTAMP));
        assertEquals(byte[].class, SQLUtils.getSQLAttributeType(Types.BLOB));
        assertEquals(String.class, SQLUtils.getSQLAttributeType(Types.VARCHAR));
    }
}
