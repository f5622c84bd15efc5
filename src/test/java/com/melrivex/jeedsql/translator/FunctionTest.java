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
 * inputs; d is 2026-03-15 10:20:30 and e is 2027-05-20 12:25:40.
 */
public class FunctionTest {
	private static final String[] DROPS = { "drop table TrFn" };
	private static final String[] SCHEMA = {
			"create table TrFn (d timestamp, e timestamp, s varchar(10), n int, m int, x double, z int)",
			"insert into TrFn values ('2026-03-15 10:20:30', '2027-05-20 12:25:40', 'Hello', 6, 3, 2.25, null)" };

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
			"datediff('second', d, e)", "37245910", "datetrunc('y', d)", "2026-01-01 00:00:00",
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
				for (int i = 0; i < CASES.length; i += 2) {
					String value = db.query("select " + CASES[i] + " from TrFn").get(0);
					// drop the zero fraction some drivers print for numbers and timestamps
					value = value.replaceAll("(\\.\\d*?)0+$", "$1").replaceAll("\\.$", "");
					assertEquals(pair[0] + ": " + CASES[i], CASES[i + 1], value);
				}
				Timestamp d = Timestamp.valueOf("2026-03-15 10:20:30");
				assertEquals(pair[0], Arrays.asList("315|2026"), db.query("select datepart('md', ?), year(?) from TrFn", d, d));
				if (pair[0].equals("PostgreSql")) {
					DatabaseInspector.getInstance(db.getConnection()).initilize();
				}
				assertEquals(pair[0], 36, db.query("select uuid() from TrFn").get(0).length());
			} finally {
				db.close();
			}
		}
	}

	@Test
	public void mapsAnArgumentTheTemplateWritesTwiceToBothPositions() {
		TranslationResult result = Translator.getInstance("H2").translate("select datepart('ym', ?), ? from T");
		assertEquals("select (year(?) * 100 + month(?)), ? from \"T\"", result.getResultSql());
		assertEquals(Arrays.asList(1, 2), result.getParameterIndex(1));
		assertEquals(Arrays.asList(3), result.getParameterIndex(2));
	}

	@Test
	public void writesFunctionsForMySqlOracleSqlServerAndDb2() {
		String sql = "select rpart(s, 2), locate('a', s), dateadd('m', 1, d), datediff('d', d, e), datetrunc('y', d),"
				+ " datepart('ymd', d), ifnull(s, 'x'), length(s) from T";
		String[][] expected = {
				{ "MySql", "select right(`s`, 2), locate('a', `s`), timestampadd(month, 1, `d`), timestampdiff(day, `d`, `e`),"
						+ " cast(date_format(`d`, '%Y-01-01') as datetime), (year(`d`) * 10000 + month(`d`) * 100 + day(`d`)),"
						+ " ifnull(`s`, 'x'), char_length(`s`) from `T`" },
				{ "Oracle", "select substr(\"s\", -2), instr(\"s\", 'a'), add_months(\"d\", 1), (trunc(\"e\") - trunc(\"d\")),"
						+ " trunc(\"d\", 'YYYY'), to_number(to_char(\"d\", 'YYYYMMDD')), nvl(\"s\", 'x'), length(\"s\") from \"T\"" },
				{ "SqlServer", "select right(\"s\", 2), charindex('a', \"s\"), dateadd(month, 1, \"d\"), datediff(day, \"d\", \"e\"),"
						+ " dateadd(year, datediff(year, 0, \"d\"), 0), (year(\"d\") * 10000 + month(\"d\") * 100 + day(\"d\")),"
						+ " isnull(\"s\", 'x'), len(\"s\") from \"T\"" },
				{ "Db2", "select right(\"s\", 2), locate('a', \"s\"), (\"d\" + 1 months), (days(\"e\") - days(\"d\")),"
						+ " trunc_timestamp(\"d\", 'YYYY'), (year(\"d\") * 10000 + month(\"d\") * 100 + day(\"d\")),"
						+ " coalesce(\"s\", 'x'), length(\"s\") from \"T\"" } };
		for (String[] dialect : expected) {
			assertEquals(dialect[1], Translator.getInstance(dialect[0]).translate(sql).getResultSql());
		}
	}

	@Test
	public void rejectsWrongArgumentCountsDatetimePartsAndStars() {
		String[][] cases = { { "select substr(s, 1) from T", JsqlExceptionCode.ARGUMENT_COUNT_INVALID, "[1,8]" },
				{ "select dateadd('week', 1, d) from T", JsqlExceptionCode.INVALID_DATETIME_PART, "[1,16]" },
				{ "select sum(*) from T", JsqlExceptionCode.INVALID_STAR, "[1,12]" } };
		SchemaTest.assertGrammarErrors(cases);
	}
}
