/*
 * Tests SimpleResultSet, an in-memory result set built from column labels, Java types and rows of
 * objects. Some fixture values are not of their column's declared type, such as the string "7" in
 * a Long column and the double 1.5 in a BigDecimal column, which shows that the getters convert
 * them. The second row holds nulls so that wasNull and the numeric defaults can be checked.
 */
package com.jaltenor.fabric.common.jdbc;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SimpleResultSetTest {
    private SimpleResultSet rs() {
        return new SimpleResultSet(new String[]{"id", "name", "price"}, new Type[]{Long.class, String.class, BigDecimal.class},
                List.of(new Object[]{"7", "seven", 1.5}, new Object[]{8, null, null}));
    }

    @Test
    void readsTypedValuesAndTracksNulls() throws Exception {
        SimpleResultSet rs = rs();
        assertTrue(rs.next());
        // Labels are found regardless of case: "ID" finds the column "id".
        assertEquals(7, rs.getInt("ID"));
        assertEquals("seven", rs.getString(2));
        assertEquals(new BigDecimal("1.5"), rs.getBigDecimal("price"));
        assertFalse(rs.wasNull());

        assertTrue(rs.next());
        assertNull(rs.getString("name"));
        assertTrue(rs.wasNull());
        // A null in a numeric column reads as 0.0, as JDBC getters return.
        assertEquals(0.0, rs.getDouble(3));
        assertEquals(2, rs.getRow());
        assertFalse(rs.next());
        // After next has gone past the last row, getRow returns 0.
        assertEquals(0, rs.getRow());
    }

    @Test
    void metadataReportsLabelsAndJdbcTypes() throws Exception {
        ResultSetMetaData md = rs().getMetaData();
        assertEquals(3, md.getColumnCount());
        assertEquals("name", md.getColumnLabel(2));
        // The declared Java types map to JDBC types: Long to BIGINT, String to VARCHAR and
        // BigDecimal to NUMERIC.
        assertEquals(Types.BIGINT, md.getColumnType(1));
        assertEquals("VARCHAR", md.getColumnTypeName(2));
        assertEquals(Types.NUMERIC, md.getColumnType(3));
    }

    @Test
    void misuseFails() throws Exception {
        SimpleResultSet rs = rs();
        // Before the first next there is no current row, so reading throws.
        assertThrows(SQLException.class, () -> rs.getObject(1));
        rs.next();
        assertThrows(SQLException.class, () -> rs.findColumn("nope"));
        assertThrows(SQLException.class, () -> rs.getObject(4));
        // absolute throws the feature-not-supported subclass rather than a plain SQLException.
        assertThrows(java.sql.SQLFeatureNotSupportedException.class, () -> rs.absolute(1));
        rs.close();
        assertThrows(SQLException.class, rs::next);
    }
}
