/*
 * Declares binding of parameters by chained write calls, in call order, followed by running the
 * statement as a query that hands back a QueryReader, or as an update.
 */
package com.syratec.ha.batchprocessing.jdbc.query;

import java.sql.SQLException;
import java.util.Collection;

public interface QueryWriter extends AutoCloseable {

    QueryWriter write(Long val);

    QueryWriter write(Integer val);

    QueryWriter write(String val);

    QueryWriter write(Collection<Long> ids);

    QueryReader executeQuery() throws SQLException;

    void executeUpdate() throws SQLException;

    @Override
    void close() throws SQLException;
}
