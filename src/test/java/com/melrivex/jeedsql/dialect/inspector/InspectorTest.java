/*
 * Builds one schema with JSQL DDL through each server's translating connection before the tests,
 * checks every DatabaseInspector query against it, and drops it afterwards. The static connections
 * map is filled in createSchema in SERVERS order. inspectors() therefore yields the three servers'
 * inspectors in that order, followed by a MySqlInspector on the MariaDB connection, and some tests
 * pick that last one by index 3. Where mySqlFamily is true, the expected keys and indexes change,
 * because those servers count a unique index as a unique key. Every test needs all three servers
 * reachable at the URLs TestDatabases resolves.
 */
package com.melrivex.jeedsql.dialect.inspector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrivex.jeedsql.TestDatabases;
import com.melrivex.jeedsql.dialect.DialectUtil;
import com.melrivex.jeedsql.dialect.rule.DialectRule;
import com.melrivex.jeedsql.type.DatabaseColumn;
import com.melrivex.jeedsql.type.DatabaseIndex;
import com.melrivex.jeedsql.type.DatabaseKey;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every inspector query on a schema created with JSQL DDL on H2, PostgreSQL and MariaDB, and
 * MySqlInspector on the MariaDB server.
 */
public class InspectorTest {
	/**
	 * One table with a column of each JSQL type, a primary key, and two unique constraints (FUuid,
	 * and FCode with FBig). It also gets a unique index and a plain index, each led by a
	 * descending column, plus a view on the table. The quoted default 'it''s' checks that a quote
	 * in a default survives a round trip.
	 */
	private static final String[] SCHEMA = {
			"create table InspA (FId int primary key, FName varchar(50) default 'it''s' not null, FAmount decimal(10,2) default 1.5,"
					+ " FFlag bit default 1, FUuid uuid unique, FWhen timestamp, FDay date, FTime time, FBig bigint default -3,"
					+ " FRate double, FCode char(4), FText varchar(20000), unique (FCode, FBig))",
			"create unique index InspIdx on InspA (FDay desc, FTime)", "create index InspIdx2 on InspA (FBig desc, FWhen)",
			"create view InspV as select FId from InspA" };
	/**
	 * The view goes first because it depends on InspA. InspB is the copy made by
	 * tableDdlRecreatesTheSameTable.
	 */
	private static final String[] DROP = { "drop view InspV", "drop table InspB", "drop table InspA" };
	/**
	 * Declaration order of InspA; the column readers must return exactly this order.
	 */
	private static final List<String> COLUMNS = Arrays.asList("FId", "FName", "FAmount", "FFlag", "FUuid", "FWhen", "FDay",
			"FTime", "FBig", "FRate", "FCode", "FText");
	/**
	 * A LinkedHashMap keeps SERVERS order, which inspectors() and the get(3) lookups depend on.
	 */
	private static final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();

	@BeforeClass
	public static void createSchema() throws SQLException {
		for (String server : TestDatabases.SERVERS) {
			Connection cn = TestDatabases.jsql(server);
			connections.put(server, cn);
			// Leftovers of an earlier run are dropped first, so the creates below do not fail on
			// existing objects.
			TestDatabases.executeQuietly(cn, DROP);
			execute(cn, SCHEMA);
		}
	}

	@AfterClass
	public static void dropSchema() throws SQLException {
		for (Connection cn : connections.values()) {
			TestDatabases.executeQuietly(cn, DROP);
			cn.close();
		}
	}

	private static void execute(Connection cn, String... sqls) throws SQLException {
		try (Statement stmt = cn.createStatement()) {
			for (String sql : sqls) {
				stmt.execute(sql);
			}
		}
	}

	/** Each server's own inspector, then MySqlInspector on the MariaDB server. */
	private static List<DatabaseInspector> inspectors() {
		List<DatabaseInspector> list = new ArrayList<DatabaseInspector>();
		for (Connection cn : connections.values()) {
			list.add(DatabaseInspector.getInstance(cn));
		}
		// Appended last, so this is always element 3 of the list.
		list.add(new MySqlInspector(DialectUtil.getRawConnection(connections.get("mariadb"))));
		return list;
	}

	private static boolean mySqlFamily(DatabaseInspector inspector) {
		// Selects the expectations in which a unique index also counts as a unique key and is not
		// listed among the indexes.
		return inspector instanceof MySqlInspector;
	}

	@Test
	public void getInstanceOnPlainAndTranslatingConnections() throws SQLException {
		String[] names = { "H2", "PostgreSql", "MariaDb" };
		for (int i = 0; i < names.length; i++) {
			try (Connection raw = TestDatabases.raw(TestDatabases.SERVERS[i])) {
				// Each server is tried with its plain driver connection and with the translating
				// one. Both must give the same dialect name and an inspector whose cn is not a
				// proxy.
				for (Connection cn : new Connection[] { raw, connections.get(TestDatabases.SERVERS[i]) }) {
					DatabaseInspector inspector = DatabaseInspector.getInstance(cn);
					assertEquals(names[i], inspector.getDialectName());
					assertFalse(names[i], Proxy.isProxyClass(inspector.cn.getClass()));
					// Descending index support is expected everywhere except on the MariaDb
					// inspector.
					assertEquals(names[i], !names[i].equals("MariaDb"), inspector.supportDescendingIndex());
				}
			}
		}
		// MariaDB reports major version 10, so MySqlInspector takes it for a MySQL 8 or later.
		assertTrue(inspectors().get(3).supportDescendingIndex());
	}

	@Test
	public void listsTablesViewsAndViewDefinitions() {
		for (DatabaseInspector inspector : inspectors()) {
			String at = inspector.getClass().getSimpleName();
			List<String> tables = Arrays.asList(inspector.getAllTables());
			List<String> views = Arrays.asList(inspector.getAllViews());
			assertTrue(at, tables.contains("InspA") && !tables.contains("InspV"));
			assertTrue(at, views.contains("InspV") && !views.contains("InspA"));
			String definition = inspector.getViewDefinitionSql("InspV");
			assertTrue(at, definition.contains("FId") && definition.contains("InspA"));
			// In this schema the pattern InspV% matches only the view InspV, so the map must hold
			// one entry equal to the single-view definition.
			assertEquals(at, definition, inspector.getViewDefinitionSqlByPattern("InspV%").get("InspV"));
			assertEquals(at, 1, inspector.getViewDefinitionSqlByPattern("InspV%").size());
			assertEquals(at, definition, inspector.getAllViewDefinitionSql(null).get("InspV"));
		}
	}

	@Test
	public void checksExistence() {
		for (DatabaseInspector in : inspectors()) {
			// The expected flags follow the twelve calls in order. A view counts as an object but
			// not as a table, a table is not a view, and both named indexes exist.
			assertEquals(in.getClass().getSimpleName(),
					Arrays.asList(true, true, false, true, false, true, false, true, false, true, true, false),
					Arrays.asList(in.objectExists("InspA"), in.objectExists("InspV"), in.objectExists("InspNone"),
							in.tableExists("InspA"), in.tableExists("InspV"), in.viewExists("InspV"), in.viewExists("InspA"),
							in.columnExists("InspA", "FName"), in.columnExists("InspA", "FNone"), in.indexExists("InspIdx"),
							in.indexExists("InspIdx2"), in.indexExists("InspNone")));
		}
	}

	private static List<String> names(DatabaseColumn[] columns) {
		List<String> names = new ArrayList<String>();
		for (DatabaseColumn column : columns) {
			names.add(column.getName());
		}
		return names;
	}

	@Test
	public void readsColumnsInTableOrder() {
		for (DatabaseInspector inspector : inspectors()) {
			String at = inspector.getClass().getSimpleName();
			assertEquals(at, COLUMNS, names(inspector.getColumns("InspA")));
			assertEquals(at, COLUMNS, names(inspector.getAllColumns().get("InspA")));
			// A missing table yields an empty array rather than null.
			assertEquals(at, 0, inspector.getColumns("InspNone").length);
		}
	}

	@Test
	public void readsPrimaryAndUniqueKeys() {
		for (DatabaseInspector inspector : inspectors()) {
			String at = inspector.getClass().getSimpleName();
			DatabaseKey pk = inspector.getPrimaryKey("InspA");
			assertEquals(at, DatabaseKey.PRIMARY, pk.getType());
			assertArrayEquals(at, new String[] { "FId" }, pk.getColumns());
			// MySQL and MariaDB list a unique index among the unique keys. Columns keep their key order.
			Set<List<String>> expected = new HashSet<List<String>>();
			expected.add(Arrays.asList("FUuid"));
			expected.add(Arrays.asList("FCode", "FBig"));
			if (mySqlFamily(inspector)) {
				expected.add(Arrays.asList("FDay", "FTime"));
			}
			Set<List<String>> uks = new HashSet<List<String>>();
			Set<String> keys = new HashSet<String>();
			keys.add(pk.toString());
			for (DatabaseKey uk : inspector.getUniqueKeys("InspA")) {
				assertEquals(at, DatabaseKey.UNIQUE, uk.getType());
				uks.add(Arrays.asList(uk.getColumns()));
				keys.add(uk.toString());
			}
			assertEquals(at, expected, uks);
			Set<String> all = new HashSet<String>();
			// getAllKeys, filtered to InspA, must yield the same keys by toString as the primary
			// key plus the unique keys read above.
			for (DatabaseKey key : inspector.getAllKeys()) {
				if (key.getTable().equals("InspA")) {
					all.add(key.toString());
				}
			}
			assertEquals(at, keys, all);
		}
	}

	/**
	 * Filtering to InspA keeps indexes of other tables in getAllIndexes out of the comparison. The
	 * index name is included because DatabaseIndex.equals ignores it.
	 */
	private static List<String> describe(DatabaseIndex[] indexes) {
		List<String> list = new ArrayList<String>();
		for (DatabaseIndex index : indexes) {
			if (index.getTable().equals("InspA")) {
				list.add(index.getName() + Arrays.toString(index.getColumnNames()));
			}
		}
		return list;
	}

	/** An index of the given column names, each followed by its direction. */
	private static DatabaseIndex index(String name, String table, String... columnsAndDirections) {
		DatabaseIndex index = new DatabaseIndex(name, table);
		// The arguments come in column and direction pairs, so their count must be even.
		for (int i = 0; i < columnsAndDirections.length; i += 2) {
			index.addColumn(columnsAndDirections[i], columnsAndDirections[i + 1]);
		}
		return index;
	}

	@Test
	public void readsIndexColumnsInIndexOrderWithDirections() {
		DatabaseIndex unique = index("InspIdx", "InspA", "FDay", "D", "FTime", "A");
		DatabaseIndex plain = index("InspIdx2", "InspA", "FBig", "D", "FWhen", "A");
		for (DatabaseInspector inspector : inspectors()) {
			String at = inspector.getClass().getSimpleName();
			// No inspector lists the indexes behind keys; MySQL counts a unique index as a key.
			List<DatabaseIndex> expected = mySqlFamily(inspector) ? Arrays.asList(plain) : Arrays.asList(unique, plain);
			DatabaseIndex[] indexes = inspector.getTableIndexes("InspA");
			// This line checks names and column names; the next checks column names and directions
			// through DatabaseIndex.equals.
			assertEquals(at, describe(expected.toArray(new DatabaseIndex[0])), describe(indexes));
			assertEquals(at, expected, Arrays.asList(indexes));
			assertEquals(at, describe(indexes), describe(inspector.getAllIndexes()));
		}
	}

	@Test
	public void readsPostgreSqlDescOnlyForTheColumnFollowedByIt() throws SQLException {
		Connection cn = connections.get("postgresql");
		TestDatabases.executeQuietly(cn, "drop table t3");
		try {
			// The name column follows both created and fullname, so a desc read for the wrong
			// column would show up as a descending name. The amount$ column checks a name
			// containing $.
			execute(cn, "create table t3 (created timestamp, name varchar(20), fullname varchar(20), amount$ int)",
					"create index t3_created_name on t3 (created desc, name)", "create index t3_fn on t3 (fullname desc, name)",
					"create index t3_amount on t3 (amount$ desc)", "java createIndexIfNotExists('t3_dup', 't3', 'created desc, name')");
			DatabaseIndex amount = index("t3_amount", "t3", "amount$", "DESC");
			DatabaseIndex createdName = index("t3_created_name", "t3", "created", "DESC", "name", "ASC");
			DatabaseIndex fullName = index("t3_fn", "t3", "fullname", "DESC", "name", "ASC");
			// The list holds three indexes, so the java createIndexIfNotExists call with the
			// columns of t3_created_name must not add t3_dup. The assertion requires the order
			// amount, created_name, fn.
			assertEquals(Arrays.asList(amount, createdName, fullName), Arrays.asList(DatabaseInspector.getInstance(cn).getTableIndexes("t3")));
		} finally {
			TestDatabases.executeQuietly(cn, "drop table t3");
		}
	}

	@Test
	public void tableDdlRecreatesTheSameTable() throws SQLException {
		// Each entry must appear at the start of a tab-indented line of the DDL. Entries without a
		// trailing comma or cut short, such as FAmount and FText, check only a prefix, so FText's
		// length is left open.
		String[] lines = { "FId int primary key,", "FName varchar(50) default 'it''s',", "FAmount decimal(10,2) default 1.5",
				"FFlag bit default 1,", "FUuid uuid unique,", "FWhen timestamp,", "FDay date,", "FTime time,",
				"FBig bigint default -3,", "FRate double,", "FCode char(4),", "FText varchar(" };
		for (Connection cn : connections.values()) {
			DatabaseInspector inspector = DatabaseInspector.getInstance(cn);
			String ddl = inspector.getJeedSqlTableDdl("InspA");
			for (String line : lines) {
				assertTrue(ddl, ddl.contains("\n\t" + line));
			}
			// Renaming and re-running the DDL must give identical DDL for the copy and the same
			// raw type for each column position.
			String copy = ddl.replace("InspA", "InspB");
			try {
				execute(cn, copy);
				assertEquals(copy, inspector.getJeedSqlTableDdl("InspB"));
				DialectRule rule = DialectRule.getInstance(inspector.getDialectName());
				DatabaseColumn[] a = inspector.getColumns("InspA");
				DatabaseColumn[] b = inspector.getColumns("InspB");
				for (int i = 0; i < a.length; i++) {
					assertEquals(ddl, rule.getColumnRawSqlType(a[i]), rule.getColumnRawSqlType(b[i]));
				}
			} finally {
				// InspB is dropped even when an assertion fails, so the next server starts clean.
				TestDatabases.executeQuietly(cn, "drop table InspB");
			}
		}
		// MySQL and MariaDB report a bit column, written as boolean, as tinyint.
		assertTrue(inspectors().get(3).getJeedSqlTableDdl("InspA").contains("\n\tFFlag bit default 1,"));
	}

	@Test
	public void dropsAMariaDbCurrentTimeDefault() throws SQLException {
		Connection cn = connections.get("mariadb");
		TestDatabases.executeQuietly(cn, "drop table InspC");
		try {
			// The table is created on the raw connection, so the native datetime default is not
			// translated. The DDL must then show FWhen as timestamp with no default, ending its
			// line.
			execute(DialectUtil.getRawConnection(cn), "create table InspC (FWhen datetime default current_timestamp)");
			assertTrue(DatabaseInspector.getInstance(cn).getJeedSqlTableDdl("InspC").contains("\n\tFWhen timestamp\n"));
		} finally {
			TestDatabases.executeQuietly(cn, "drop table InspC");
		}
	}

	@Test
	public void initilizeEnablesUuidOnPostgreSql() throws SQLException {
		Connection cn = connections.get("postgresql");
		DatabaseInspector inspector = DatabaseInspector.getInstance(cn);
		// Calling it twice checks that a second call does not fail. The uuid function must then
		// return a 36-character value on the raw connection.
		inspector.initilize();
		inspector.initilize();
		assertEquals(36, TestDatabases.rows(DialectUtil.getRawConnection(cn), "select uuid_generate_v4()").get(0).length());
	}
}
