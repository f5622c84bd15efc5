/*
 * Runs one JSQL query from start to finish. It creates and fills a table through a jdbc:jeedsql
 * URL on an in-memory H2 database, runs one java routine statement, and reads the query back with
 * a bound parameter. It then prints the same query text as translated for each listed dialect. The
 * translation loop runs after the connection is closed, since Translator takes only the dialect
 * name and the string.
 */
import com.melrivex.jeedsql.translator.Translator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Uses JeedSQL as a program would: JSQL through the driver on an in-memory H2 database, one Java
 * routine, and the translation of one statement for every dialect. Run it with scripts/example.sh.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String query = "select id, name || '!' as label from Item where price > ? order by id desc limit 2";
		try (Connection cn = DriverManager.getConnection("jdbc:jeedsql:h2:mem:example")) {
			Statement st = cn.createStatement();
			st.execute("create table Item (id int primary key, name varchar(40), price decimal(10,2))");
			// The set form of insert is written here as JSQL and runs on H2 through the driver.
			PreparedStatement insert = cn.prepareStatement("insert into Item set id = ?, name = ?, price = ?");
			String[] names = { "Apple", "Pear", "Plum" };
			for (int i = 0; i < names.length; i++) {
				insert.setInt(1, i + 1);
				insert.setString(2, names[i]);
				// The prices become 1.5, 3.0 and 4.5 for ids 1, 2 and 3.
				insert.setDouble(3, 1.5 * (i + 1));
				insert.executeUpdate();
			}
			// Both routine arguments are char literals, so their inner quotes are doubled: ''Fig''
			// stands for 'Fig' inside the literal.
			int added = st.executeUpdate("java runOnEmpty('select id from Item where name = ''Fig''',"
					+ " 'insert into Item (id, name, price) values (4, ''Fig'', 9)')");
			System.out.println("java runOnEmpty inserted " + added + " row(s)");

			PreparedStatement select = cn.prepareStatement(query);
			// With price > 2, Pear (3.0), Plum (4.5) and Fig (9), if it was inserted, qualify.
			// Then order by id desc limit 2 gives ids 4 and 3.
			select.setDouble(1, 2);
			try (ResultSet rs = select.executeQuery()) {
				while (rs.next()) {
					System.out.println("row: " + rs.getInt("id") + " " + rs.getString("label"));
				}
			}
		}
		String[] dialects = { "Db2", "H2", "MariaDb", "MySql", "Oracle", "PostgreSql", "SqlServer" };
		for (String dialect : dialects) {
			System.out.println(dialect + ": " + Translator.getInstance(dialect).translate(query));
		}
	}
}
