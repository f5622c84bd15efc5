/*
 * Tests JSQL functions two ways. Each function is run on the live servers in ServerDialects.PAIRS
 * over a one-row table, and its printed result is compared. For dialects with no server here, the
 * generated SQL text is compared instead. Two more tests cover a template that repeats an
 * argument, whose parameter positions must map back, and the grammar errors raised for bad calls.
 */
package com.melrivex.jeedsql.translator;

import static org.junit.Assert.assertEquals;

import com.melrivex.jeedsql.TestDatabases;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.dialect.inspector.DatabaseInspector;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

/**
 * Every registered function evaluated on H2, PostgreSQL and MariaDB (MySQL output too) with known
 * inputs; d is 2026-03-15 10:20:30 and e is 2027-05-20 12:25:40, e2 and f2 are 40 seconds apart across a new
 * year.
 */
public class FunctionTest {
	/**
	 * Passed to reset, which ignores a failed drop, so the first run on an empty database works.
	 */
	private static final String[] DROPS = { "drop table TrFn" };
	/**
	 * One row makes every select return one value. Aggregates of n all give 6, and count(z) gives
	 * 0 because z is null.
	 */
	private static final String[] SCHEMA = {
			"create table TrFn (d timestamp, e timestamp, s varchar(10), n int, m int, x double, z int, e2 timestamp, f2 timestamp)",
			"insert into TrFn values ('2026-03-15 10:20:30', '2027-05-20 12:25:40', 'Hello', 6, 3, 2.25, null,"
					+ " '2023-12-31 23:59:30', '2024-01-01 00:00:10')" };

	/** Pairs of JSQL expression and expected value. */
	private static final String[] CASES = { "avg(n)", "6", "count(*)", "1", "count(z)", "0", "min(n)", "6", "max(n)", "6",
			"sum(n)", "6", "int('42')", "42", "int(x)", "2", "double('2.5')", "2.5", "char(n)", "6",
			"char(d, 1)", "2026-03-15", "char(d, 2)", "2026-03-15 10:20:30", "date(d)", "2026-03-15",
			"timestamp('2026-03-15 10:20:30')", "2026-03-15 10:20:30", "bitand(n, m)", "2", "bitor(n, m)", "7",
			"bitxor(n, m)", "5", "round(x)", "2", "floor(x)", "2", "ceil(x)", "3", "length(s)", "5", "locate('l', s)", "3",
			"replace(s, 'l', 'L')", "HeLLo", "substr(s, 2, 3)", "ell", "lower(s)", "hello", "upper(s)", "HELLO",
			"lpart(s, 2)", "He", "rpart(s, 2)", "lo", "trim('  a  ')", "a", "ltrim('  a')", "a", "rtrim('a  ')", "a",
			"datediff('d', today(), now())", "0", "year(d)", "2026", "month(d)", "3", "day(d)", "15", "hour(d)", "10",
			"minute(d)", "20", "second(d)", "30", "dateadd('year', 1, d)", "2027-03-15 10:20:30",
			"dateadd('m', 1, d)", "2026-04-15 10:20:30", "dateadd('d', 1, d)", "2026-03-16 10:20:30",
			"dateadd('h', 1, d)", "2026-03-15 11:20:30", "dateadd('mi', 1, d)", "2026-03-15 10:21:30",
			"dateadd('s', 1, d)", "2026-03-15 10:20:31", "datediff('y', d, e)", "1", "datediff('month', d, e)", "14",
			"datediff('day', d, e)", "431", "datediff('hour', d, e)", "10346", "datediff('minute', d, e)", "620765",
			"datediff('second', d, e)", "37245910", "datediff('year', e2, f2)", "1", "datediff('month', e2, f2)", "1",
			"datediff('day', e2, f2)", "1", "datediff('hour', e2, f2)", "1", "datediff('minute', e2, f2)", "1", "datetrunc('y', d)", "2026-01-01 00:00:00",
			"datetrunc('m', d)", "2026-03-01 00:00:00", "datetrunc(d)", "2026-03-15 00:00:00",
			"datetrunc('h', d)", "2026-03-15 10:00:00", "datetrunc('mi', d)", "2026-03-15 10:20:00",
			"datetrunc('s', d)", "2026-03-15 10:20:30", "datepart('ym', d)", "202603", "datepart('md', d)", "315",
			"datepart('ymd', d)", "20260315", "datepart('y', d)", "2026", "ifnull(z, 7)", "7", "coalesce(z, 8)", "8",
			"yearmonth(d)", "202603", "ym(d)", "202603", "md(d)", "315", "ymd(d)", "20260315", "trunc(d)", "2026-03-15 00:00:00",
			"trunc(d, 'month')", "2026-03-01 00:00:00", "addyear(d, 1)", "2027-03-15 10:20:30",
			"addmonth(d, 1)", "2026-04-15 10:20:30", "adddate(d, 1)", "2026-03-16 10:20:30", "addhour(d, 1)", "2026-03-15 11:20:30",
			"addminute(d, 1)", "2026-03-15 10:21:30", "addsecond(d, 1)", "2026-03-15 10:20:31" };

	@Test
	public void evaluatesEachFunctionOnEachServer() throws Exception {
		for (String[] pair : ServerDialects.PAIRS) {
			ServerDialects db = new ServerDialects(pair[0], pair[1]);
			try {
				db.reset(DROPS, SCHEMA);
				// Worked values: bitand, bitor and bitxor of 6 (110) and 3 (011) give 2, 7 and 5.
				// Days from d to e are 365 + 16 + 30 + 20 = 431, and hours are 431 × 24 + 2 =
				// 10346. Each e2/f2 difference is 1 because units are counted across boundaries,
				// not as elapsed time.
				for (int i = 0; i < CASES.length; i += 2) {
					// get(0) is safe because TrFn always holds exactly one row.
					String value = db.query("select " + CASES[i] + " from TrFn").get(0);
					// drop the zero fraction some drivers print for numbers and timestamps
					value = value.replaceAll("(\\.\\d*?)0+$", "$1").replaceAll("\\.$", "");
					// After trimming, "2.50" reads "2.5", "6.0" reads "6" and "…10:20:30.0" ends
					// at "30".
					assertEquals(pair[0] + ": " + CASES[i], CASES[i + 1], value);
				}
				Timestamp d = Timestamp.valueOf("2026-03-15 10:20:30");
				// Each ? gets its own bound Timestamp. datepart('md') gives month × 100 + day,
				// which is 3 × 100 + 15 = 315.
				assertEquals(pair[0], Arrays.asList("315|2026"), db.query("select datepart('md', ?), year(?) from TrFn", d, d));
				if (pair[0].equals("PostgreSql")) {
					// Only PostgreSql initialises the inspector on this connection before uuid()
					// is called.
					DatabaseInspector.getInstance(db.getConnection()).initilize();
				}
				// Only the length is checked, since the value differs each call. 36 is the
				// hyphenated text form.
				assertEquals(pair[0], 36, db.query("select uuid() from TrFn").get(0).length());
			} finally {
				db.close();
			}
		}
	}

	@Test
	public void mapsAnArgumentTheTemplateWritesTwiceToBothPositions() {
		// The H2 template for datepart('ym') writes its argument twice, so the first ? fills SQL
		// positions 1 and 2 and the second ? moves to 3. ServerDialects.prepare binds every listed
		// position.
		TranslationResult result = Translator.getInstance("H2").translate("select datepart('ym', ?), ? from T");
		assertEquals("select (year(?) * 100 + month(?)), ? from \"T\"", result.getResultSql());
		assertEquals(Arrays.asList(1, 2), result.getParameterIndex(1));
		assertEquals(Arrays.asList(3), result.getParameterIndex(2));
	}

	@Test
	public void writesFunctionsForOracleSqlServerAndDb2() {
		// Arguments like n - 3 check that the dialects keep expression arguments parenthesised
		// inside their rewrites, for example Oracle's "/ 24" for hours and "* 12" for years.
		String sql = "select rpart(s, n - 3), locate('a', s), dateadd('h', n - 5, d), addyear(d, n - 5), datediff('d', d, e),"
				+ " datediff('h', d, e), datediff('mi', d, e), datediff('s', d, e), datetrunc('y', d), ifnull(s, 'x'), length(s), date(d) from T";
		String[][] expected = {
				{ "Oracle", "select substr(\"s\", -(\"n\" - 3)), instr(\"s\", 'a'), (\"d\" + (\"n\" - 5) / 24), add_months(\"d\", (\"n\" - 5) * 12),"
						+ " (trunc(\"e\") - trunc(\"d\")), round((trunc(\"e\", 'HH24') - trunc(\"d\", 'HH24')) * 24),"
						+ " round((trunc(\"e\", 'MI') - trunc(\"d\", 'MI')) * 1440), round((cast(\"e\" as date) - cast(\"d\" as date)) * 86400),"
						+ " trunc(\"d\", 'YYYY'), nvl(\"s\", 'x'), length(\"s\"), trunc(cast(\"d\" as date)) from \"T\"" },
				{ "SqlServer", "select right(\"s\", \"n\" - 3), charindex('a', \"s\"), dateadd(hour, \"n\" - 5, \"d\"), dateadd(year, \"n\" - 5, \"d\"),"
						+ " datediff(day, \"d\", \"e\"), datediff(hour, \"d\", \"e\"), datediff(minute, \"d\", \"e\"), datediff(second, \"d\", \"e\"),"
						+ " dateadd(year, datediff(year, 0, \"d\"), 0), isnull(\"s\", 'x'), (len(cast(\"s\" as nvarchar(max)) + 'x') - 1),"
						+ " convert(datetime, convert(date, \"d\")) from \"T\"" },
				{ "Db2", "select right(\"s\", \"n\" - 3), locate('a', \"s\"), (\"d\" + (\"n\" - 5) hours), (\"d\" + (\"n\" - 5) years),"
						+ " (days(\"e\") - days(\"d\")), ((days(\"e\") - days(\"d\")) * 24 + hour(\"e\") - hour(\"d\")),"
						+ " ((days(\"e\") - days(\"d\")) * 1440 + (hour(\"e\") - hour(\"d\")) * 60 + minute(\"e\") - minute(\"d\")),"
						+ " ((days(\"e\") - days(\"d\")) * 86400 + midnight_seconds(\"e\") - midnight_seconds(\"d\")),"
						+ " trunc_timestamp(\"d\", 'YYYY'), coalesce(\"s\", 'x'), length(\"s\"), date(\"d\") from \"T\"" } };
		for (String[] dialect : expected) {
			// Only the text is compared; no connection to these servers is made.
			assertEquals(dialect[1], Translator.getInstance(dialect[0]).translate(sql).getResultSql());
		}
	}

	@Test
	public void rejectsWrongArgumentCountsDatetimePartsAndStars() {
		// Positions are [line,column] of the faulty token. "select " has 7 characters, so substr
		// is at 8. 'week' follows "select dateadd(" at 16, and the star follows "select sum(" at
		// 12.
		String[][] cases = { { "select substr(s, 1) from T", JsqlExceptionCode.ARGUMENT_COUNT_INVALID, "[1,8]" },
				{ "select dateadd('week', 1, d) from T", JsqlExceptionCode.INVALID_DATETIME_PART, "[1,16]" },
				{ "select sum(*) from T", JsqlExceptionCode.INVALID_STAR, "[1,12]" } };
		// The shared helper translates for H2 and checks code and position.
		SchemaTest.assertGrammarErrors(cases);
	}
}
