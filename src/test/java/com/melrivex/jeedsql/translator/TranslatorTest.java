package com.melrivex.jeedsql.translator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TranslatorTest {
	private static final String SELECT = "select a, T.b as c from T where a = ? and b = 'x'";

	@Test
	public void translatesSelectForEachDialect() {
		String quoted = "select \"a\", \"T\".\"b\" as \"c\" from \"T\" where \"a\" = ? and \"b\" = 'x'";
		String backticks = quoted.replace('"', '`');
		String[][] expected = { { "Db2", quoted }, { "H2", quoted }, { "MariaDb", backticks }, { "MySql", backticks },
				{ "Oracle", quoted }, { "PostgreSql", quoted }, { "SqlServer", quoted } };
		for (String[] dialect : expected) {
			TranslationResult result = Translator.getInstance(dialect[0]).translate(SELECT);
			assertEquals(dialect[0], dialect[1], result.getResultSql());
			assertEquals(dialect[0], Arrays.asList(1), result.getParameterIndex(1));
		}
	}
}
