/*
 * Declares forward-only reading of result rows: next moves to a row, then the getters read its
 * columns by name; the boxed return types let a SQL NULL come back as null, apart from zero or
 * false.
 */
package com.syratec.ha.batchprocessing.jdbc.query;

import java.sql.SQLException;

public interface QueryReader extends AutoCloseable {

    boolean next() throws SQLException;

    Long getLong(String name) throws SQLException;

    String getString(String name) throws SQLException;

    Integer getInt(String name) throws SQLException;

    Boolean getBoolean(String name) throws SQLException;

    @Override
    void close() throws SQLException;
}
