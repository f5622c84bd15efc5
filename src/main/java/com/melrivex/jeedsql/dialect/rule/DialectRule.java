/*
 * Base for per-dialect type conversion: a static registry holds one rule object per dialect name.
 * The public overloads all funnel into one protected method, passing -1 for sizes that do not
 * apply. Subclasses supply both directions of the type mapping and the translation of default
 * values.
 */
package com.melrivex.jeedsql.dialect.rule;

import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.jeedsql.type.DatabaseColumn;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public abstract class DialectRule {
    /**
     * Pattern with exactly six fraction digits, so 1.5 formats as 1.500000.
     */
    protected static final DecimalFormat DOUBLE_FORMAT = new DecimalFormat("0.000000");

    /**
     * Keys match the DatabaseProperties names; creating the H2 and MySQL rules here also loads
     * their properties.
     */
    private static Map<String, DialectRule> instanceMap = new HashMap<>();

    static {
        instanceMap.put("Db2", new Db2Rule());
        instanceMap.put("Oracle", new OracleRule());
        instanceMap.put("SqlServer", new SqlServerRule());
        instanceMap.put("MariaDb", new MariaDbRule());
        instanceMap.put("MySql", new MySqlRule());
        instanceMap.put("PostgreSql", new PostgreSqlRule());
        instanceMap.put("H2", new H2Rule());
    }

    public static DialectRule getInstance(String dialect) {
        DialectRule instance = instanceMap.get(dialect);
        // Unknown names fail at once with an exception instead of returning null.
        if (instance == null) {
            throw new PlainSystemException("unsupported dialect: " + dialect);
        }
        return instance;
    }

    public String getColumnRawSqlType(String sqlType) {
        return getColumnRawSqlType(sqlType, -1, -1, -1);
    }

    public String getColumnRawSqlType(String sqlType, int length) {
        return getColumnRawSqlType(sqlType, length, -1, -1);
    }

    public String getColumnRawSqlType(String sqlType, int precision, int scale) {
        return getColumnRawSqlType(sqlType, -1, precision, scale);
    }

    protected abstract String getColumnRawSqlType(String sqlType, int length, int precision, int scale);

    public abstract String getColumnRawSqlType(DatabaseColumn column);

    public abstract String getColumnJeedSqlType(DatabaseColumn column);

    public abstract String getColumnJeedSqlDefaultValue(DatabaseColumn column);
}
