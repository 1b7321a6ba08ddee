/*
 * Wraps one JDBC prepared statement so callers can bind parameters, run it, and read typed results
 * through a single object. Static factories first widen the SQL text, either by expanding a
 * placeholder into question marks or by repeating a row template, so one statement can carry a
 * variable number of values. Write calls then bind values in order from a running position, and
 * executeQuery or executeUpdate applies the timeout and optionally logs the SQL with the bound
 * values filled in. Reader getters turn JDBC's zero or false for SQL NULL back into null and log
 * each value read.
 */
package com.syratec.ha.batchprocessing.jdbc.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Query implements QueryWriter, QueryReader {

    /**
     * These defaults apply only when the matching system property is absent; the timeout goes to
     * setQueryTimeout, which JDBC counts in seconds.
     */
    private static final int DEFAULT_MAX_ATTEMPT = 10;
    private static final boolean DEFAULT_TRACE_QUERY = true;
    private static final int DEFAULT_QUERY_TIMEOUT = 100;
    private static final int DEFAULT_TRACE_SIZE = 4095;
    private static final Logger LOG = LoggerFactory.getLogger(Query.class);

    private final PreparedStatement st;
    private final int maxAttempts;
    private final boolean trace;
    private final int traceSize;
    private final int queryTimeout;

    /**
     * Next 1-based parameter index; every write binds here and then advances it by one.
     */
    private int position;
    /**
     * Starts as the prepared SQL, but traceValue and prepare rewrite it, so after construction it
     * serves only for logging.
     */
    private String query;
    /**
     * Stays null until executeQuery, so next and the getters need that call first.
     */
    private ResultSet rs;

    public Query(final Connection connection, final String query) throws SQLException {
        // Each setting is read from a system property and parsed, so a non-numeric value fails
        // with NumberFormatException, and any boolean text other than "true" turns tracing off.
        this(connection, query, 1, Integer.parseInt(read("com.syratec.ha.batchprocessing.query.attempts_to_insert", DEFAULT_MAX_ATTEMPT)),
            Boolean.parseBoolean(read("com.syratec.ha.batchprocessing.query.trace_enabled", DEFAULT_TRACE_QUERY)),
            Integer.parseInt(read("com.syratec.ha.batchprocessing.query.trace_size", DEFAULT_TRACE_SIZE)),
            Integer.parseInt(read("com.syratec.ha.batchprocessing.query.query_timeout", DEFAULT_QUERY_TIMEOUT)));
    }

    public Query(final Connection connection, final String query, final int startFrom,
        final int maxAttempts, boolean trace, int traceSize, int queryTimeout) throws SQLException {
        this.st = connection.prepareStatement(query);
        this.query = query;
        // JDBC parameter indexes start at 1, so a startFrom of 0 or less is raised to 1.
        this.position = Math.max(startFrom, 1);
        this.maxAttempts = maxAttempts;
        this.trace = trace;
        this.traceSize = traceSize;
        this.queryTimeout = queryTimeout;
    }

    public static Query select(final Connection connection, final String query) throws SQLException {
        return new Query(connection, query);
    }

    public static Query select(final Connection connection, final String query, final int preparationSize) throws SQLException {
        // For example, a preparationSize of 3 turns "IN (%PLACEHOLDER%)" into "IN (?,?,?)" before
        // the statement is prepared.
        return select(connection, prepareQuery(preparationSize, query));
    }

    public static Query update(final Connection connection, final String query, final int preparationSize) throws SQLException {
        return new Query(connection, prepareQuery(preparationSize, query));
    }

    public static Query insert(final Connection connection, final String query, final int preparationSize,
        final String template) throws SQLException {
        return new Query(connection, prepareInsert(preparationSize, query, template));
    }

    @Override
    public Query write(final Long val) {
        try {
            if (val == null) {
                st.setNull(position, Types.BIGINT);
            } else {
                st.setLong(position, val);
            }

            position++;
            traceValue(val);

            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Query write(final Integer val) {
        try {
            if (val == null) {
                st.setNull(position, Types.INTEGER);
            } else {
                st.setInt(position, val);
            }

            position++;
            traceValue(val);

            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Query write(final String val) {
        try {
            // An empty string is bound as NULL just like null, although the trace text still shows
            // it as a quoted value.
            if (StringUtils.isEmpty(val)) {
                st.setNull(position, Types.VARCHAR);
            } else {
                st.setString(position, val);
            }

            position++;
            traceValue(val);

            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Query write(final Collection<Long> ids) {
        if (ids != null) {
            // Each element takes one parameter in iteration order, and a null element is bound as
            // a BIGINT NULL; a null collection binds nothing and leaves position unchanged.
            ids.forEach(this::write);
        }

        return this;
    }

    @Override
    public QueryReader executeQuery() throws SQLException {
        prepare();
        rs = st.executeQuery();
        return this;
    }

    @Override
    public void executeUpdate() throws SQLException {
        prepare();
        // Counts failed executions; with maxAttempts at 10 the update runs up to 10 times with no
        // pause. A maxAttempts of 0 or less still runs it once, and the last exception is
        // rethrown.
        int attempt = 0;
        while (true) {
            LOG.debug("Attempting {} time to execute update", (attempt + 1));
            try {
                st.executeUpdate();
                return;
            } catch (SQLException ex) {
                LOG.debug("Attempt failed with exception: ", ex);
                attempt++;
                if (attempt >= maxAttempts) {
                    throw ex;
                }
            }
        }
    }

    @Override
    public void close() throws SQLException {
        st.close();
    }

    @Override
    public boolean next() throws SQLException {
        return rs.next();
    }

    @Override
    public Long getLong(final String name) throws SQLException {
        // getLong returns 0 for SQL NULL, so toObjectValue checks wasNull to tell a real zero from
        // a missing value.
        final Long value = toObjectValue(rs.getLong(name));
        notifyRead(name, value);
        return value;
    }

    @Override
    public String getString(final String name) throws SQLException {
        final String value = rs.getString(name);
        notifyRead(name, value);
        return value;
    }

    @Override
    public Integer getInt(final String name) throws SQLException {
        final Integer value = toObjectValue(rs.getInt(name));
        notifyRead(name, value);
        return value;
    }

    @Override
    public Boolean getBoolean(final String name) throws SQLException {
        final Boolean value = toObjectValue(rs.getBoolean(name));
        notifyRead(name, value);
        return value;
    }

    private void prepare() throws SQLException {
        if (trace) {
            // The truncation replaces the stored text, so a later execution logs the already
            // shortened SQL; with the default of 4095, longer text is cut to its first 4095
            // characters.
            if (query.length() > traceSize) {
                query = query.substring(0, traceSize);
            }

            LOG.debug(query);
        }

        st.setQueryTimeout(queryTimeout);
    }

    private <T> void notifyRead(final String name, final T value) {
        if (trace) {
            LOG.debug("Read row {}, got {}", name, value);
        }
    }

    private <T> void traceValue(T val) {
        if (val instanceof String) {
            // Fills the first remaining question mark, so the logged SQL matches only if values
            // are written in parameter order. Strings get single quotes before Java escaping, and
            // quoteReplacement keeps any dollar sign or backslash from being read as a group
            // reference.
            query = query.replaceFirst("\\?", Matcher.quoteReplacement(StringEscapeUtils.escapeJava('\'' + (String)val + '\'')));
        } else {
            query = query.replaceFirst("\\?", Matcher.quoteReplacement(StringEscapeUtils.escapeJava(String.valueOf(val))));
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("Fixed {} at position {}", val, position - 1);
        }
    }

    private Integer toObjectValue(final int val) throws SQLException {
        // wasNull is checked only when the value is 0, the one value a NULL column can yield.
        return (val == 0 && rs.wasNull()) ? null : val;
    }

    private Long toObjectValue(final long val) throws SQLException {
        return (val == 0 && rs.wasNull()) ? null : val;
    }

    private Boolean toObjectValue(final boolean val) throws SQLException {
        return (!val && rs.wasNull()) ? null : val;
    }

    private static <T> String read(final String key, final T defaultValue) {
        // The default is turned into a string so every setting is parsed the same way, whether it
        // comes from a property or from the default.
        return System.getProperty(key, String.valueOf(defaultValue));
    }

    //region Prepare query methods
    public static String prepareQuery(final int count, final String query) {
        // Only the first %PLACEHOLDER% is expanded; a count of 0 replaces it with an empty string.
        String result = query.replaceFirst("%PLACEHOLDER%", Stream.generate(() -> "?").limit(count)
            .collect(Collectors.joining(",")));

        if (LOG.isTraceEnabled()) {
            LOG.trace(result);
        }

        return result;
    }

    public static String prepareInsert(final int count, final String query, final String template) {
        // The template is appended count times with commas between, so "INSERT INTO t VALUES "
        // with template "(?,?)" and count 2 becomes "INSERT INTO t VALUES (?,?),(?,?)"; a count of
        // 0 appends nothing.
        String result = query + Stream.generate(() -> template).limit(count).collect(Collectors.joining(","));

        if (LOG.isTraceEnabled()) {
            LOG.trace(result);
        }

        return result;
    }
    //endregion

}
