/*
 * Loads per-dialect settings from a properties resource: the identifier quote character, the
 * longest varchar length, how decimal precision is counted, and the type names counted as number,
 * char and time types. One instance per dialect name is built when the class loads, and callers
 * look it up by that name. The rule classes read the length limit and the type-category checks
 * from it.
 */
package com.melrivex.jeedsql.dialect.property;

import com.melrivex.common.basic.util.SetUtil;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.JsqlException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class DatabaseProperties {
    /**
     * Built during class initialization, so a missing or unreadable resource for any of the seven
     * names stops the class from loading.
     */
    private static Map<String, DatabaseProperties> instances = initInstances();

    private static Map<String, DatabaseProperties> initInstances() {
        Map<String, DatabaseProperties> map = new HashMap<>();
        map.put("Db2", new DatabaseProperties("Db2"));
        map.put("Oracle", new DatabaseProperties("Oracle"));
        map.put("SqlServer", new DatabaseProperties("SqlServer"));
        map.put("MariaDb", new DatabaseProperties("MariaDb"));
        map.put("MySql", new DatabaseProperties("MySql"));
        map.put("PostgreSql", new DatabaseProperties("PostgreSql"));
        map.put("H2", new DatabaseProperties("H2"));
        return map;
    }

    public static DatabaseProperties getInstance(String dialect) {
        // Returns null for a name not in the map; lookups are case-sensitive, so 'mysql' finds
        // nothing.
        return instances.get(dialect);
    }

    private char quoteChar;
    private int maxVarcharLength;
    private boolean decimalPrecisionIsTotalLength;
    private Set<String> numberTypes;
    private Set<String> charTypes;
    private Set<String> timeTypes;

    public DatabaseProperties(String dialect) {
        String fileName = dialect + ".properties";
        // A relative name resolves against this class's package, so the files must sit beside it
        // on the classpath.
        InputStream stream = DatabaseProperties.class.getResourceAsStream(fileName);
        if (stream == null) {
            throw new JsqlException(JsqlExceptionCode.DIALECT_NOT_SUPPORTED, dialect);
        }
        Properties properties = new Properties();
        // try-with-resources closes the stream whether or not loading succeeds.
        try (stream) {
            properties.load(stream);
        } catch (IOException e) {
            throw new JsqlException(JsqlExceptionCode.DIALECT_NOT_SUPPORTED, dialect);
        }
        quoteChar = properties.getProperty("quoteChar").charAt(0);
        maxVarcharLength = Integer.parseInt(properties.getProperty("maxVarcharLength"));
        decimalPrecisionIsTotalLength = Boolean.parseBoolean(properties.getProperty("decimalPrecisionIsTotalLength"));
        numberTypes = SetUtil.toSet(StringUtil.split(properties.getProperty("numberTypes"), ","));
        charTypes = SetUtil.toSet(StringUtil.split(properties.getProperty("charTypes"), ","));
        timeTypes = SetUtil.toSet(StringUtil.split(properties.getProperty("timeTypes"), ","));
    }

    public char getQuoteChar() {
        return quoteChar;
    }

    public int getMaxVarcharLength() {
        return maxVarcharLength;
    }

    public boolean decimalPrecisionIsTotalLength() {
        return decimalPrecisionIsTotalLength;
    }

    public boolean isNumberType(String type) {
        // The argument is lowercased before lookup, so only lowercase entries in the file can ever
        // match.
        return numberTypes.contains(type.toLowerCase());
    }

    public boolean isCharType(String type) {
        return charTypes.contains(type.toLowerCase());
    }

    public boolean isTimeType(String type) {
        return timeTypes.contains(type.toLowerCase());
    }
}
