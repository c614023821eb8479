// Stand-in of the Kingdee Cosmic platform (kd.bos): SQL through JDBC on one database, in-memory H2 unless the
// system property kd.db.url names another; the project's schema.sql runs on connect.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DB {

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static Connection connection;

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private static synchronized <T> T run(Work<T> work) {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1"));
                Scanner scanner = new Scanner(DB.class.getResourceAsStream("/schema.sql"), "UTF-8").useDelimiter(";");
                while (scanner.hasNext()) {
                    String sql = scanner.next().trim();
                    if (!sql.isEmpty()) {
                        connection.createStatement().execute(sql);
                    }
                }
            }
            return work.run(connection);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * The route is ignored in this stub: every route runs on the one connection opened in run,
     * whereas the platform sends the SQL to the database that the route names.
     */
    public static void execute(DBRoute route, String sql, Object... params) {
        executeBatch(route, sql, Collections.singletonList(params));
    }

    /** Runs one statement for each parameter row, as one batch. */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        run(c -> {
            try (PreparedStatement statement = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params).addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    /** The rows of a query, its column labels as field names. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return run(c -> {
            try (PreparedStatement statement = bind(c.prepareStatement(sql), params)) {
                ResultSet resultSet = statement.executeQuery();
                String[] names = new String[resultSet.getMetaData().getColumnCount()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = resultSet.getMetaData().getColumnLabel(i + 1);
                }
                RowMeta rowMeta = new RowMeta(names);
                List<Row> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Object[] values = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        values[i] = resultSet.getObject(i + 1);
                    }
                    rows.add(new Row(rowMeta, values));
                }
                return new DataSet(rows);
            }
        });
    }

    /** A new long id. */
    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }
}
