/*
 * Checks Query against a fresh in-memory H2 database for each test. The seed rows cover zero and
 * false, an all-NULL row, and set values. FLAKY, backed by a static counter, throws a set number
 * of times to drive the retry logic. Settings go in through system properties under one prefix,
 * and tearDown clears them again.
 */
package com.syratec.ha.batchprocessing.jdbc.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class QueryTest {

    /**
     * Prefix of the system properties that the factory methods read; tearDown clears the three
     * keys these tests set.
     */
    private static final String SETTING = "com.syratec.ha.batchprocessing.query.";
    /**
     * Static because H2 calls flaky statically; each test that uses it sets it before running
     * FLAKY.
     */
    private static int failures;

    private Connection connection;

    /** Called by H2 as FLAKY(): fails while failures are left. */
    public static int flaky() throws SQLException {
        // The check happens before the decrement. With 2, the first two calls throw and the third
        // returns. The message shows the count after the decrement, so with 3 the third failure
        // reads "failures left 0".
        if (failures-- > 0) {
            throw new SQLException("failures left " + failures);
        }
        return 1;
    }

    @BeforeEach
    void setUp() throws SQLException {
        // An unnamed in-memory database belongs to this connection alone, so every test starts
        // from the same three rows.
        connection = DriverManager.getConnection("jdbc:h2:mem:");
        // Row 1 holds 0 and FALSE, row 2 holds only NULLs, and row 3 holds set values; the alias
        // maps FLAKY() to the static method.
        connection.createStatement().execute("CREATE TABLE t (id BIGINT, n INT, s VARCHAR(20), b BOOLEAN);"
            + "INSERT INTO t VALUES (1, 0, 'a', FALSE), (2, NULL, NULL, NULL), (3, 3, 'c', TRUE);"
            + "CREATE ALIAS FLAKY FOR '" + QueryTest.class.getName() + ".flaky'");
    }

    @AfterEach
    void tearDown() throws SQLException {
        // Clears the settings so they don't leak into the next test, whatever order the tests run
        // in.
        Arrays.asList("attempts_to_insert", "trace_enabled", "trace_size").forEach(k -> System.clearProperty(SETTING + k));
        connection.close();
    }

    @Test
    void selectBindsByPositionAndReadsNullApartFromZeroAndFalse() throws SQLException {
        // No row has n = 2, so only id 1 (by id) and id 3 (by s) match.
        final Query query = Query.select(connection, "SELECT * FROM t WHERE id = ? OR n = ? OR s = ? ORDER BY id");
        final QueryReader reader = query.write(1L).write(2).write("c").executeQuery();
        assertTrue(reader.next());
        assertEquals(1L, reader.getLong("id"));
        assertEquals(0, reader.getInt("n"));
        assertEquals("a", reader.getString("s"));
        assertEquals(false, reader.getBoolean("b"));
        assertTrue(reader.next());
        assertEquals(3L, reader.getLong("id"));
        assertFalse(reader.next());

        final QueryReader nulls = Query.select(connection, "SELECT * FROM t WHERE id = ?").write(2L).executeQuery();
        assertTrue(nulls.next());
        assertNull(nulls.getInt("n"));
        assertNull(nulls.getLong("n"));
        assertNull(nulls.getString("s"));
        assertNull(nulls.getBoolean("b"));

        // Closing the query closes its reader too, so next then throws.
        query.close();
        assertThrows(SQLException.class, reader::next);
    }

    @Test
    void selectByIdListBindsEachIdInOrder() throws SQLException {
        // A null in IN matches no row. The null collection adds no binding, and the three
        // placeholders still line up with the list.
        final QueryReader reader = Query.select(connection, "SELECT id FROM t WHERE id IN (%PLACEHOLDER%) ORDER BY id", 3)
            .write(Arrays.asList(3L, null, 1L)).write((Collection<Long>) null).executeQuery();
        assertTrue(reader.next());
        assertEquals(1L, reader.getLong("id"));
        assertTrue(reader.next());
        assertEquals(3L, reader.getLong("id"));
        assertFalse(reader.next());
    }

    @Test
    void updateRetriesUpToTheAttemptsSettingAndRethrowsTheLastFailure() throws SQLException {
        // FLAKY runs once per row. The first two attempts throw at row 1; the third gets 1 for
        // both rows, since failures is then at 0 and below.
        System.setProperty(SETTING + "attempts_to_insert", "3");
        failures = 2;
        Query.update(connection, "UPDATE t SET n = FLAKY() WHERE id IN (%PLACEHOLDER%)", 2).write(Arrays.asList(1L, 3L))
            .executeUpdate();
        assertEquals(2, count("n = 1"));

        // All three attempts fail, and the exception thrown is the last one.
        failures = 3;
        final Query query = Query.update(connection, "UPDATE t SET n = FLAKY() WHERE id IN (%PLACEHOLDER%)", 1).write(2L);
        assertTrue(assertThrows(SQLException.class, query::executeUpdate).getMessage().contains("failures left 0"));
    }

    @Test
    void insertWritesEveryRowAndBindsEmptyStringAsNull() throws SQLException {
        // Both "" and null are stored as NULL, so both new rows match.
        Query.insert(connection, "INSERT INTO t (id, s) VALUES ", 2, "(?,?)").write(10L).write("").write(11L)
            .write((String) null).executeUpdate();
        assertEquals(2, count("id > 9 AND s IS NULL"));
    }

    @Test
    void prepareQueryAndPrepareInsertBuildTheText() {
        assertEquals("SELECT a FROM t WHERE id IN (?,?,?)", Query.prepareQuery(3, "SELECT a FROM t WHERE id IN (%PLACEHOLDER%)"));
        assertEquals("INSERT INTO t VALUES (?,?),(?,?)", Query.prepareInsert(2, "INSERT INTO t VALUES ", "(?,?)"));
    }

    @Test
    void settingsMustBeNumbersAndStartFromIsRaisedToOne() throws SQLException {
        System.setProperty(SETTING + "trace_size", "x");
        // The factory reads the settings while it builds the query, so a non-numeric value fails
        // right away.
        assertThrows(NumberFormatException.class, () -> Query.select(connection, "SELECT 1"));

        // trace_size is still "x" here, so the constructor must take its values directly. A 0 in
        // the first number slot still binds 3L and finds n = 3.
        final QueryReader reader = new Query(connection, "SELECT n FROM t WHERE id = ?", 0, 1, false, 10, 100).write(3L)
            .executeQuery();
        assertTrue(reader.next());
        assertEquals(3, reader.getInt("n"));
    }

    @Test
    void traceLogsTheSqlWithItsValuesCutToTraceSizeAndEachRead() throws SQLException {
        final PrintStream err = System.err;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            final String sql = "SELECT s FROM t WHERE id = ? OR s = ?";
            final QueryReader reader = new Query(connection, sql, 1, 1, true, 35, 100).write(1L).write("c").executeQuery();
            reader.next();
            reader.getString("s");
            // Trace size 35 cuts the filled-in SQL right after "OR s =", so the bound 'c' is
            // dropped.
            assertTrue(out.toString().contains("SELECT s FROM t WHERE id = 1 OR s =\n"), out.toString());
            // Row 1 comes first, so reading s logs a.
            assertTrue(out.toString().contains("Read row s, got a"), out.toString());

            out.reset();
            // Trace switched off through the setting silences both the SQL line and the read line.
            System.setProperty(SETTING + "trace_enabled", "false");
            final QueryReader quiet = Query.select(connection, sql).write(1L).write("c").executeQuery();
            quiet.next();
            quiet.getString("s");
            assertEquals("", out.toString());
        } finally {
            System.setErr(err);
        }
    }

    /**
     * Counts the rows of t that match the given condition.
     */
    private int count(final String where) throws SQLException {
        final QueryReader reader = Query.select(connection, "SELECT COUNT(*) AS c FROM t WHERE " + where).executeQuery();
        reader.next();
        return reader.getInt("c");
    }
}
