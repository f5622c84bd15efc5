/*
 * Creates a table using every column type and constraint kind, plus two indexes and a "~L" view,
 * on each server. It reads them back through JDBC metadata, then alters and drops them. It also
 * compares generated DDL text for dialects with no server here. assertGrammarErrors is shared with
 * FunctionTest, and describe flattens metadata result sets into comparable strings.
 */
package com.melrivex.jeedsql.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.GrammarException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Schema statements translated for H2, PostgreSQL, MariaDB and MySQL, run on the servers and read
 * back through the database's metadata.
 */
public class SchemaTest {
	/**
	 * The view is dropped before the table it selects from.
	 */
	private static final String[] DROPS = { "drop view ~LTrView", "drop table TrAll" };
	/**
	 * varchar(4K) uses a size suffix, and the servers read it back as 4096.
	 */
	private static final String CREATE = "create table TrAll (FId int primary key, FName varchar(20) default 'x' not null,"
			+ " FAmount decimal(10,2) default -1.5, FFlag bit default 1, FUuid uuid, FText varchar(4K), FCode char(4) unique,"
			+ " FBig bigint, FRate double, FDay date, FTime time, FWhen timestamp, unique (FBig, FRate))";

	/**
	 * The MySql dialect runs on the MariaDB server, so both pairs read back the same metadata.
	 */
	private static final String MARIADB_COLUMNS = "INT 10 0, VARCHAR 20 0, DECIMAL 10 1, BOOLEAN 3 1, VARCHAR 36 1,"
			+ " VARCHAR 4096 1, CHAR 4 0, BIGINT 19 0, DOUBLE 22 0, DATE 10 1, TIME 10 1, DATETIME 19 1";

	/** Each server's type, size and nullability of the columns of CREATE, in order. */
	private static final String[][] COLUMNS = {
			{ "H2", "INTEGER 10 0, VARCHAR_IGNORECASE 20 0, DECIMAL 10 1, BOOLEAN 1 1, VARCHAR 36 1, VARCHAR_IGNORECASE 4096 1,"
					+ " CHAR 4 0, BIGINT 19 0, DOUBLE 17 0, DATE 10 1, TIME 8 1, TIMESTAMP 26 1" },
			{ "PostgreSql", "int4 10 0, varchar 20 0, numeric 10 1, numeric 1 1, uuid 2147483647 1, varchar 4096 1,"
					+ " bpchar 4 0, int8 19 0, float8 17 0, date 13 1, time 15 1, timestamp 29 1" },
			{ "MariaDb", MARIADB_COLUMNS },
			{ "MySql", MARIADB_COLUMNS } };

	@Test
	public void createsTablesIndexesAndViewsOnEachServer() throws Exception {
		// An index, not for-each, is used because COLUMNS rows must stay in the same order as
		// ServerDialects.PAIRS. Adding a pair needs a COLUMNS row at the same position.
		for (int i = 0; i < ServerDialects.PAIRS.length; i++) {
			String[] pair = ServerDialects.PAIRS[i];
			ServerDialects db = new ServerDialects(pair[0], pair[1]);
			try {
				db.reset(DROPS, CREATE, "create unique index TrAllName on TrAll (FName desc, FDay)",
						"create index TrAllCode on TrAll (FCode asc)", "create view ~LTrView as select FId from TrAll");
				DatabaseMetaData md = db.getConnection().getMetaData();
				// Each column reads as "type size nullable". The unique FCode, FBig and FRate come
				// back as 0 (not null), which matches the "not null unique" seen in the dialect
				// output below.
				assertEquals(pair[0], COLUMNS[i][1], describe(md.getColumns(null, null, "TrAll", null), "TYPE_NAME", "COLUMN_SIZE", "NULLABLE"));
				assertEquals(pair[0], "FId", describe(md.getPrimaryKeys(null, null, "TrAll"), "COLUMN_NAME"));
				String indexes = describe(md.getIndexInfo(null, null, "TrAll", false, false), "INDEX_NAME", "COLUMN_NAME", "ASC_OR_DESC");
				// The leading space lets any generated name precede the columns of the unnamed
				// unique constraint.
				for (String index : new String[] { "TrAllName FName D", "TrAllName FDay A", "TrAllCode FCode A", " FBig A", " FRate A" }) {
					assertTrue(pair[0] + ": " + indexes, indexes.contains(index));
				}
				// FName is omitted, so its default 'x' satisfies not null. FAmount takes default
				// -1.5, printed as -1.50 by decimal(10,2).
				db.update("insert into TrAll (FId, FCode, FBig, FRate, FDay) values (1, 'a', 2, 3, '2026-01-02')");
				assertEquals(pair[0], "1|x|-1.50", db.query("select FId, FName, FAmount from TrAll").get(0));
				db.update("drop index TrAllCode on TrAll");
				db.update("alter table TrAll drop column FTime");
				// The view still works after FTime is dropped because it selects only FId.
				// List.toString gives "[1]".
				assertEquals(pair[0], "[1]", db.query("select * from ~LTrView").toString());
				db.update("drop view ~LTrView");
				db.update("drop table TrAll");
			} finally {
				db.close();
			}
		}
	}

	@Test
	public void writesOracleSqlServerAndDb2TypesWithClobAndDecimalCases() {
		// varchar(8000) exceeds what these dialects keep as plain strings, so it becomes clob,
		// nvarchar(max) or vargraphic. Its unique constraint also brings not null.
		String ddl = "create table T (a decimal(10,2) not null, b varchar(8000) unique, c char(2), d date, e bit, f uuid, g timestamp)";
		String[][] expected = {
				{ "Oracle", "create table \"T\" (\"a\" number(10,2) not null, \"b\" clob not null unique, \"c\" nchar(2),"
						+ " \"d\" date, \"e\" number(1), \"f\" varchar(36), \"g\" timestamp)" },
				{ "SqlServer", "create table \"T\" (\"a\" decimal(10,2) not null, \"b\" nvarchar(max) not null unique, \"c\" nchar(2),"
						+ " \"d\" datetime, \"e\" bit, \"f\" uniqueidentifier, \"g\" datetime)" },
				{ "Db2", "create table \"T\" (\"a\" decimal(10,2) not null, \"b\" vargraphic(8000) not null unique, \"c\" graphic(2),"
						+ " \"d\" date, \"e\" decimal(1), \"f\" varchar(36), \"g\" timestamp)" } };
		for (String[] dialect : expected) {
			assertEquals(dialect[1], Translator.getInstance(dialect[0]).translate(ddl).getResultSql());
		}
		// 1G is 1024³ = 1073741824, written as a Db2 dbclob.
		assertEquals("create table \"T\" (\"a\" dbclob(1073741824))",
				Translator.getInstance("Db2").translate("create table T (a varchar(1G))").getResultSql());
		// SqlServer keeps "on T" in drop index, while Oracle leaves it out.
		assertEquals("drop index \"I\" on \"T\"", Translator.getInstance("SqlServer").translate("drop index I on T").getResultSql());
		assertEquals("drop index \"I\"", Translator.getInstance("Oracle").translate("drop index I on T").getResultSql());
	}

	@Test
	public void rejectsInvalidTypesAndConstraintsAtTheirPosition() {
		// Columns count from "create table T (" (16 characters). "text" is at 19, the 4 of int(4)
		// at 23, and the 8 of decimal(5,8) at 29. The pair check points at the later of the two
		// constraints, primary key at 46, and the duplicate not null case points at the first "not
		// null", at 23.
		String[][] cases = { { "create table T (a text)", JsqlExceptionCode.INVALID_DATA_TYPE, "[1,19]" },
				{ "create table T (a int(4))", JsqlExceptionCode.PRECISION_NOT_SUPPORTED, "[1,23]" },
				{ "create table T (a decimal(1,2,3))", JsqlExceptionCode.PRECISION_COUNT_INVALID, "[1,19]" },
				{ "create table T (a char(101))", JsqlExceptionCode.PRECISION_OUT_OF_RANGE, "[1,24]" },
				{ "create table T (a decimal(5,8))", JsqlExceptionCode.SCALE_OUT_OF_RANGE, "[1,29]" },
				{ "create table T (a int unique, primary key (a))", JsqlExceptionCode.PKUQ_WITH_SAME_FIELDS, "[1,23]" },
				{ "create table T (a int, b int, unique (a, b), primary key (b, a))", JsqlExceptionCode.PKUQ_WITH_SAME_FIELDS, "[1,46]" },
				{ "create table T (a int not null default 1 not null)", JsqlExceptionCode.SAME_CONSTRAINT_EXISTS, "[1,23]" } };
		assertGrammarErrors(cases);
		// Scale equal to precision is the largest accepted. Any exception here fails the test.
		Translator.getInstance("H2").translate("create table T (a decimal(5,5))");
	}

	/** Each case is a JSQL text, the error code it gives on H2 and the position the message starts with. */
	static void assertGrammarErrors(String[][] cases) {
		for (String[] c : cases) {
			try {
				Translator.getInstance("H2").translate(c[0]);
				// fail throws an AssertionError, which is not caught below, so a statement that
				// translates without error fails the test.
				fail(c[0]);
			} catch (GrammarException e) {
				assertEquals(c[0], c[1], e.getCode());
				// Messages begin with "[line,column] ", so the position must be followed by a
				// space.
				assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().startsWith(c[2] + " "));
			}
		}
	}

	/**
	 * Labels within a row are joined by a space and rows by ", ". A null value prints as "null".
	 * The result set is closed once read.
	 */
	private static String describe(ResultSet rs, String... labels) throws SQLException {
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder sb = new StringBuilder();
			for (String label : labels) {
				sb.append(sb.length() > 0 ? " " : "").append(rs.getString(label));
			}
			rows.add(sb.toString());
		}
		rs.close();
		return String.join(", ", rows);
	}
}
