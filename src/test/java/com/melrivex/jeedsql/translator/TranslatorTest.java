package com.melrivex.jeedsql.translator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.GrammarException;
import com.melrivex.jeedsql.tool.IdentifierExtractor;

import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

public class TranslatorTest {
	private static final String SELECT = "select a, T.b as c, - -a from S.T where a = ? and b = 'x'";

	@Test
	public void translatesSelectForEachDialect() {
		String quoted = "select \"a\", \"T\".\"b\" as \"c\", - -\"a\" from \"S\".\"T\" where \"a\" = ? and \"b\" = 'x'";
		String backticks = quoted.replace('"', '`');
		String[][] expected = { { "Db2", quoted }, { "H2", quoted }, { "MariaDb", backticks }, { "MySql", backticks },
				{ "Oracle", quoted }, { "PostgreSql", quoted }, { "SqlServer", quoted } };
		for (String[] dialect : expected) {
			TranslationResult result = Translator.getInstance(dialect[0]).translate(SELECT);
			assertEquals(dialect[0], dialect[1], result.getResultSql());
			assertEquals(dialect[0], Arrays.asList(1), result.getParameterIndex(1));
		}
	}

	@Test
	public void writesLimitConcatAndInsertSetAsOracleSqlServerAndDb2Want() {
		String query = "select distinct a || b from T left join U on T.id = U.id where a = ? order by a desc limit 10";
		String insert = "insert into T set a = ?, b = 'x'";
		String[][] expected = {
				{ "Oracle", "select * from (select distinct \"a\" || \"b\" from \"T\" left outer join \"U\" on \"T\".\"id\" = \"U\".\"id\""
						+ " where \"a\" = ? order by \"a\" desc) where rownum <= 10" },
				{ "SqlServer", "select distinct top 10 \"a\" + \"b\" from \"T\" left outer join \"U\" on \"T\".\"id\" = \"U\".\"id\""
						+ " where \"a\" = ? order by \"a\" desc" },
				{ "Db2", "select distinct \"a\" || \"b\" from \"T\" left outer join \"U\" on \"T\".\"id\" = \"U\".\"id\""
						+ " where \"a\" = ? order by \"a\" desc fetch first 10 rows only" } };
		for (String[] dialect : expected) {
			Translator translator = Translator.getInstance(dialect[0]);
			assertEquals(dialect[1], translator.translate(query).getResultSql());
			assertEquals("insert into \"T\" (\"a\", \"b\") values (?, 'x')", translator.translate(insert).getResultSql());
		}
		assertEquals("select `a` from `T` where `b` = 'a\\\\b'", Translator.getInstance("MySql")
				.translate("select \"a\" from [T] where `b` = 'a\\b';").getResultSql());
	}

	@Test
	public void reportsTrailingInputAndSyntaxErrorsWithTheirPosition() throws Exception {
		Translator translator = Translator.getInstance("H2");
		try {
			translator.translate("select a from T x y");
			fail();
		} catch (GrammarException e) {
			assertEquals(JsqlExceptionCode.REDUNDANT_TOKEN, e.getCode());
			assertEquals("[1,19] Redundant input 'y'.", e.getMessage());
		}
		try {
			translator.translate("select a\nfrom where");
			fail();
		} catch (GrammarException e) {
			assertEquals(2, e.getRowIndex());
			assertEquals(6, e.getColIndex());
		}
		try {
			translator.translateForJdbc("select a from T x y");
			fail();
		} catch (SQLException e) {
			assertTrue(e.getCause() instanceof GrammarException);
		}
	}

	@Test
	public void extractsWhereFieldsOutsideSubqueriesThatRedefineThePrefix() {
		String where = "a = 1 and T.b = ? and c in (select d from X where X.e = T.f)"
				+ " and not exists (select 1 from Y T where T.g = 1) and U.h = 2";
		assertArrayEquals(new String[] { "a", "b", "c", "f" }, IdentifierExtractor.extractWhereIdentifiers(where, "T"));
	}
}
