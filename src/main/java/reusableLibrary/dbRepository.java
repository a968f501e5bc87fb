/*
 * Opens two JDBC connections, held in static fields for the whole process, from the db_* and
 * elcm_db_* properties; the first swallows a connect failure and leaves conn unchanged, while the
 * second throws it.
 */
package reusableLibrary;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class dbRepository {
	public static Connection conn, conn2;

	public void init_dbConnection(Properties prop) {
		try {
			conn = DriverManager.getConnection(prop.getProperty("db_url"), prop.getProperty("db_user"), prop.getProperty("db_password"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void init_elcmDbConnection(Properties prop) throws SQLException {
		conn2 = DriverManager.getConnection(prop.getProperty("elcm_db_url"), prop.getProperty("elcm_db_user"), prop.getProperty("elcm_db_password"));
	}
}
