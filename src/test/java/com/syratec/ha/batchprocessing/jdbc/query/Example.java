/*
 * Walks one connection through the three Query factories in turn. A multi-row insert fills the
 * table, an update marks two ids through the id-list placeholder, and a select reads every row
 * back with the typed getters. Each Query sits in its own try block, so it is closed before the
 * next one opens.
 */
package com.syratec.ha.batchprocessing.jdbc.query;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

/** Runs each job of Query on an H2 database in memory, which stands in for the caller's database. */
public final class Example {

    public static void main(final String[] args) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:example")) {
            connection.createStatement().execute("CREATE TABLE item (id BIGINT, qty INT, name VARCHAR(20), done BOOLEAN)");

            // With 3 rows and the row template shown, the text gains three copies of the template
            // joined by commas, so nine writes follow, three per row in column order.
            try (Query insert = Query.insert(connection, "INSERT INTO item (id, qty, name, done) VALUES ", 3, "(?,?,?,FALSE)")) {
                insert.write(1L).write(5).write("bolt")
                    .write(2L).write((Integer) null).write("nut")
                    .write(3L).write(0).write("");
                insert.executeUpdate();
            }

            // The count of 2 expands %PLACEHOLDER% to two markers, one for each id in the list.
            try (Query update = Query.update(connection, "UPDATE item SET done = TRUE WHERE id IN (%PLACEHOLDER%)", 2)) {
                update.write(Arrays.asList(1L, 3L)).executeUpdate();
            }

            try (Query select = Query.select(connection, "SELECT * FROM item WHERE id IN (%PLACEHOLDER%) ORDER BY id", 3)) {
                final QueryReader reader = select.write(Arrays.asList(1L, 2L, 3L)).executeQuery();
                while (reader.next()) {
                    // Row 2 prints qty=null rather than 0, and rows 1 and 3 print done=true after
                    // the update.
                    System.out.println("id=" + reader.getLong("id") + " qty=" + reader.getInt("qty") + " name="
                        + reader.getString("name") + " done=" + reader.getBoolean("done"));
                }
            }
        }
    }
}
