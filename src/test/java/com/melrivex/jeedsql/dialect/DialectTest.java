/*
 * Checks each dialect's DialectRule in both directions: from a JSQL type to the raw type it
 * writes, and from a reported column back to its JSQL type, raw type and default value. It also
 * checks the DialectNames and DatabaseProperties lookups. TYPES, DEFAULTS and the local arrays in
 * namesAndProperties are indexed in parallel with DIALECTS, so entry i of each belongs to dialect
 * i. column() turns one entry's reported fields into a DatabaseColumn by selecting literals on H2,
 * and rawType() splits a JSQL type into its name and size arguments before the rule is asked.
 */
package com.melrivex.jeedsql.dialect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.jeedsql.TestDatabases;
import com.melrivex.jeedsql.dialect.property.DatabaseProperties;
import com.melrivex.jeedsql.dialect.rule.DialectRule;
import com.melrivex.jeedsql.type.DatabaseColumn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The dialect rules of all seven dialects in both directions, on columns as each database's
 * inspector reports them, with DialectNames and DatabaseProperties.
 */
public class DialectTest {
	/**
	 * The order here must match TYPES, DEFAULTS, products and maxVarcharLengths; reordering one of
	 * them alone pairs every entry with the wrong dialect.
	 */
	private static final String[] DIALECTS = { "Db2", "H2", "MariaDb", "MySql", "Oracle", "PostgreSql", "SqlServer" };

	/**
	 * Shared by the MariaDb and MySql slots of TYPES. In the entry
	 * "varchar(20000);longtext;longtext,4294967295,0,0;varchar(1000000)", varchar(20000) is
	 * written as longtext, reported with length 4294967295, and read back as varchar(1000000).
	 */
	private static final String MYSQL = "bit;boolean;tinyint,0,3,0|int;int;int,0,10,0|bigint;bigint;bigint,0,19,0"
			+ "|decimal(10,2);decimal(10,2);decimal,0,10,2;;decimal(10,2)|double;double;double,0,22,0"
			+ "|char(4);char(4);char,4,0,0;;char(4)|varchar(50);varchar(50);varchar,50,0,0;;varchar(50)"
			+ "|varchar(20000);longtext;longtext,4294967295,0,0;varchar(1000000)|date;date;date,0,0,0"
			+ "|time;time;time,0,0,0|timestamp;datetime;datetime,0,0,0|uuid;varchar(36);varchar,36,0,0;;varchar(36)";

	/**
	 * Per dialect, entries "JSQL type;raw type written;reported type,length,precision,scale[;JSQL type
	 * read back when it differs[;raw type of the reported column when it differs from its name]]".
	 */
	private static final String[] TYPES = {
			"bit;decimal(1);DECIMAL,1,1,0;;decimal(1,0)|int;integer;INTEGER,4,4,0|bigint;bigint;BIGINT,8,8,0"
					+ "|decimal(10,2);decimal(10,2);DECIMAL,10,10,2;;decimal(10,2)|double;double;DOUBLE,8,8,0"
					+ "|char(4);graphic(4);GRAPHIC,4,4,0;;graphic(4)|varchar(50);vargraphic(50);VARGRAPHIC,50,50,0;;vargraphic(50)"
					+ "|varchar(20000);dbclob(20000);DBCLOB,20000,20000,0;;dbclob(20000)|date;date;DATE,4,4,0"
					+ "|time;time;TIME,3,3,0|timestamp;timestamp;TIMESTAMP,10,10,6|uuid;varchar(36);VARCHAR,36,36,0;;varchar(36)",
			"bit;boolean;boolean,1,1,0|int;integer;integer,10,10,0|bigint;bigint;bigint,19,19,0"
					+ "|decimal(10,2);decimal(10,2);decimal,10,10,2;;decimal(10,2)|double;double;double,17,17,0"
					+ "|char(4);char(4);char,4,4,0;;char(4)|varchar(50);varchar_ignorecase(50);varchar_ignorecase,50,50,0;;varchar_ignorecase(50)"
					+ "|date;date;date,10,10,0|time;time;time,8,8,0|timestamp;timestamp;timestamp,26,26,6"
					+ "|uuid;varchar(36);varchar,36,36,0;;varchar(36)",
			MYSQL, MYSQL,
			"bit;number(1);NUMBER,0,1,0;;number(1,0)|int;number(10);NUMBER,0,10,0;;number(10,0)|bigint;number(20);NUMBER,0,20,0;;number(20,0)"
					+ "|decimal(10,2);number(10,2);NUMBER,0,10,2;;number(10,2)|double;float;FLOAT,0,126,0"
					+ "|char(4);nchar(4);NCHAR,4,0,0;;nchar(4)|varchar(50);nvarchar2(50);NVARCHAR2,50,0,0;;nvarchar2(50)"
					+ "|varchar(20000);clob;CLOB,4294967295,0,0;varchar(1000000)|date;date;DATE,0,0,0"
					+ "|time;date;DATE,0,0,0;date|timestamp;timestamp;TIMESTAMP(6),0,0,6|uuid;varchar(36);VARCHAR2,36,0,0",
			"bit;numeric(1);numeric,0,1,0;;numeric(1,0)|int;integer;integer,0,32,0|bigint;bigint;bigint,0,64,0"
					+ "|decimal(10,2);numeric(10,2);numeric,0,10,2;;numeric(10,2)|double;double precision;double precision,0,53,0"
					+ "|char(4);character(4);character,4,0,0;;character(4)|varchar(50);character varying(50);character varying,50,0,0;;character varying(50)"
					+ "|varchar(20000000);text;text,1073741824,0,0;varchar(1000000)|date;date;date,0,0,0"
					+ "|time;time;time without time zone,0,0,0|timestamp;timestamp;timestamp without time zone,0,0,0|uuid;uuid;uuid,0,0,0",
			"bit;bit;bit,0,1,0|int;int;int,0,10,0|bigint;bigint;bigint,0,19,0|decimal(10,2);decimal(10,2);decimal,0,10,2;;decimal(10,2)"
					+ "|double;float;float,0,53,0|char(4);nchar(4);nchar,4,0,0;;nchar(4)|varchar(50);nvarchar(50);nvarchar,50,0,0;;nvarchar(50)"
					+ "|varchar(20000);nvarchar(max);nvarchar,2147483647,0,0;varchar(1000000);nvarchar(max)"
					+ "|date;datetime;datetime,0,23,3;timestamp|time;datetime;datetime,0,23,3;timestamp"
					+ "|timestamp;datetime;datetime,0,23,3|uuid;uniqueidentifier;uniqueidentifier,0,0,0" };

	/** Per dialect, defaults as its database reports them: "type;reported default;JSQL default or none". */
	private static final String[] DEFAULTS = { "vargraphic;'x';'x'|decimal;1.5;1.5",
			"varchar_ignorecase;'x';'x'|bigint;-3;-3|timestamp;CURRENT_TIMESTAMP();",
			"varchar;x;'x'", "varchar;it's;'it''s'|tinyint;1;1|bit;b'1';1|datetime;2020-01-01 00:00:00;'2020-01-01 00:00:00'|datetime;CURRENT_TIMESTAMP;",
			"nvarchar2;'x' ;'x' |number;;",
			"character varying;'x'::character varying;'x'|bigint;'-3'::integer;-3|numeric;1.5;1.5|timestamp without time zone;now();",
			"nvarchar;('x');'x'|decimal;((1.));1|int;((-3));-3|datetime;(getdate());" };

	/**
	 * The rules see the same column labels an inspector query produces, but no real table is
	 * needed: one select of cast literals gives a single row in the shape DatabaseColumn reads.
	 * The table and column names are fixed as T and C.
	 */
	private static DatabaseColumn column(Connection cn, String type, long length, int precision, int scale, String defaultValue)
			throws SQLException {
		// The casts give every column a definite type even when a bound value is null, as the
		// default is in rulesMapTypesBothWays.
		try (PreparedStatement ps = cn.prepareStatement("select 'T' as TABLE_NAME, 'C' as COLUMN_NAME, cast(? as varchar) as DATA_TYPE,"
				+ " cast(? as bigint) as CHARACTER_MAXIMUM_LENGTH, cast(? as int) as NUMERIC_PRECISION,"
				+ " cast(? as int) as NUMERIC_SCALE, cast(? as varchar) as COLUMN_DEFAULT")) {
			ps.setString(1, type);
			ps.setLong(2, length);
			ps.setInt(3, precision);
			ps.setInt(4, scale);
			ps.setString(5, defaultValue);
			try (ResultSet rs = ps.executeQuery()) {
				// A select with no from clause always yields exactly one row, so the result of
				// next() is not checked.
				rs.next();
				return new DatabaseColumn(rs);
			}
		}
	}

	/**
	 * Accepts "name", "name(n)" or "name(n,m)" and calls the rule overload with that many
	 * arguments. For example, "decimal(10,2)" gives groups decimal, 10 and 2 and takes the
	 * three-argument form, while "bit" takes the one-argument form. Every JSQL type in TYPES fits
	 * this pattern, which the group() calls rely on.
	 */
	private static String rawType(DialectRule rule, String jsqlType) {
		Matcher m = Pattern.compile("(\\w+)(?:\\((\\d+)(?:,(\\d+))?\\))?").matcher(jsqlType);
		m.matches();
		if (m.group(3) != null) {
			return rule.getColumnRawSqlType(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
		}
		return m.group(2) == null ? rule.getColumnRawSqlType(m.group(1)) : rule.getColumnRawSqlType(m.group(1), Integer.parseInt(m.group(2)));
	}

	@Test
	public void rulesMapTypesBothWays() throws SQLException {
		try (Connection cn = TestDatabases.raw("h2")) {
			for (int i = 0; i < DIALECTS.length; i++) {
				DialectRule rule = DialectRule.getInstance(DIALECTS[i]);
				for (String entry : TYPES[i].split("\\|")) {
					// split(";") drops trailing empty fields but keeps inner ones. In
					// "bit;decimal(1);DECIMAL,1,1,0;;decimal(1,0)", f[3] is empty and f[4] is
					// decimal(1,0).
					String[] f = entry.split(";");
					String[] r = f[2].split(",");
					// Oracle's "time;date;DATE,0,0,0;date" gives r = DATE, 0, 0, 0. The column is
					// built with no default, so only the type fields matter here.
					DatabaseColumn column = column(cn, r[0], Long.parseLong(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3]), null);
					String at = DIALECTS[i] + " " + entry;
					assertEquals(at, f[1], rawType(rule, f[0]));
					// An empty or absent f[3] means the type reads back as written. In the bit
					// example the rule must return bit.
					assertEquals(at, f.length > 3 && !f[3].isEmpty() ? f[3] : f[0], rule.getColumnJeedSqlType(column));
					// Without f[4], the expected raw type is the reported name in lower case. For
					// Oracle's time entry that is "date".
					assertEquals(at, f.length > 4 ? f[4] : r[0].toLowerCase(), rule.getColumnRawSqlType(column));
				}
			}
		}
	}

	@Test
	public void rulesReadReportedDefaults() throws SQLException {
		try (Connection cn = TestDatabases.raw("h2")) {
			for (int i = 0; i < DIALECTS.length; i++) {
				for (String entry : DEFAULTS[i].split("\\|")) {
					// The -1 limit keeps a trailing empty field. So
					// "timestamp;CURRENT_TIMESTAMP();" has f[2] = "", which stands for an expected
					// null, and Oracle's "number;;" passes an empty reported default and expects
					// null.
					String[] f = entry.split(";", -1);
					// Length 50, precision 10 and scale 2 are fixed; only the type name and the
					// reported default vary between entries.
					DatabaseColumn column = column(cn, f[0], 50, 10, 2, f[1]);
					assertEquals(DIALECTS[i] + " " + entry, f[2].isEmpty() ? null : f[2],
							DialectRule.getInstance(DIALECTS[i]).getColumnJeedSqlDefaultValue(column));
				}
			}
		}
	}

	@Test
	public void namesAndProperties() {
		String[] products = { "DB2", "H2", "MariaDB", "MySQL", "Oracle", "PostgreSQL", "SQL Server" };
		int[] maxVarcharLengths = { 16336, -1, 16383, 16383, 2000, 10485760, 4000 };
		for (int i = 0; i < DIALECTS.length; i++) {
			// Upper-casing checks that toFormalName ignores case, so "POSTGRESQL" must give
			// "PostgreSql".
			assertEquals(DIALECTS[i], DialectNames.toFormalName(DIALECTS[i].toUpperCase()));
			assertEquals(products[i], DialectNames.getProductName(DIALECTS[i]));
			DatabaseProperties properties = DatabaseProperties.getInstance(DIALECTS[i]);
			// The MySQL-family dialects quote with a backtick; all others quote with a double
			// quote.
			assertEquals(DIALECTS[i], DialectNames.isMySqlFamily(DIALECTS[i]) ? '`' : '"', properties.getQuoteChar());
			assertEquals(DIALECTS[i], maxVarcharLengths[i], properties.getMaxVarcharLength());
			assertTrue(DIALECTS[i], properties.decimalPrecisionIsTotalLength());
		}
		assertEquals("PostgreSql", DialectNames.toFormalName("PgSql"));
		assertEquals("SqlServer", DialectNames.toFormalName("MSSQL"));
		// Both a null name and an unknown one must throw IllegalArgumentException. fail() raises
		// an AssertionError, which this catch does not take, so a missing exception still fails
		// the test.
		for (String alias : new String[] { null, "sybase" }) {
			try {
				DialectNames.toFormalName(alias);
				fail(alias);
			} catch (IllegalArgumentException expected) {
				// not a dialect
			}
		}
	}
}
