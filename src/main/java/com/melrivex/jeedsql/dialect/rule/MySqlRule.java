/*
 * Converts MySQL column types between MySQL names and JeedSQL type names through two fixed maps.
 * It also turns MySQL default values into JeedSQL literals, using the type categories from the
 * MySql properties. Column inspection goes through getColumnJeedSqlType and
 * getColumnRawSqlType(column), and DDL generation uses the protected overload. MariaDbRule reuses
 * all of it.
 */
package com.melrivex.jeedsql.dialect.rule;

import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.jeedsql.constant.JsqlConstant;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.dialect.property.DatabaseProperties;
import com.melrivex.jeedsql.type.DatabaseColumn;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlRule extends DialectRule {
    private static final Logger logger = LoggerFactory.getLogger(MySqlRule.class);

    /**
     * The mapping is many-to-one: tinyint and bit both read as bit, and every text type reads as
     * varchar, so writing back gives boolean and varchar rather than the original types.
     */
    private static final Map<String, String> rawTypeToJsqlTypeMap = new HashMap<>();
    private static final Map<String, String> jsqlTypeToRawTypeMap = new HashMap<>();
    private static final String RAWTYPE_MEDIUMTEXT = "mediumtext";
    private static final String RAWTYPE_LONGTEXT = "longtext";
    /**
     * Subclasses share this field, so MariaDB defaults are classified with the MySql type lists.
     */
    private static DatabaseProperties properties = DatabaseProperties.getInstance("MySql");

    static {
        rawTypeToJsqlTypeMap.put("bit", "bit");
        rawTypeToJsqlTypeMap.put("tinyint", "bit");
        rawTypeToJsqlTypeMap.put("int", "int");
        rawTypeToJsqlTypeMap.put("bigint", "bigint");
        rawTypeToJsqlTypeMap.put("decimal", "decimal");
        rawTypeToJsqlTypeMap.put("double", "double");
        rawTypeToJsqlTypeMap.put("float", "double");
        rawTypeToJsqlTypeMap.put("char", "char");
        rawTypeToJsqlTypeMap.put("varchar", "varchar");
        rawTypeToJsqlTypeMap.put("tinytext", "varchar");
        rawTypeToJsqlTypeMap.put("text", "varchar");
        rawTypeToJsqlTypeMap.put(RAWTYPE_MEDIUMTEXT, "varchar");
        rawTypeToJsqlTypeMap.put(RAWTYPE_LONGTEXT, "varchar");
        rawTypeToJsqlTypeMap.put("date", "date");
        rawTypeToJsqlTypeMap.put("time", "time");
        rawTypeToJsqlTypeMap.put("datetime", "timestamp");

        jsqlTypeToRawTypeMap.put("bigint", "bigint");
        jsqlTypeToRawTypeMap.put("bit", "boolean");
        jsqlTypeToRawTypeMap.put("char", "char");
        jsqlTypeToRawTypeMap.put("date", "date");
        jsqlTypeToRawTypeMap.put("decimal", "decimal");
        jsqlTypeToRawTypeMap.put("double", "double");
        jsqlTypeToRawTypeMap.put("int", "int");
        jsqlTypeToRawTypeMap.put("time", "time");
        jsqlTypeToRawTypeMap.put("timestamp", "datetime");
        jsqlTypeToRawTypeMap.put("uuid", "varchar(36)");
        jsqlTypeToRawTypeMap.put("varchar", "varchar");
    }

    @Override
    public String getColumnJeedSqlType(DatabaseColumn column) {
        String rawType = column.getType();
        String jsqlType = rawTypeToJsqlTypeMap.get(rawType);
        // Checked first, so any varchar-mapped column of length 36, even a text column, becomes
        // uuid; other text types have their length capped at CHARACTER_MAX_LENGTH.
        if ("varchar".equals(jsqlType) && column.getLength() == 36) {
            jsqlType = "uuid";
        } else if ("varchar".equals(jsqlType) || "char".equals(jsqlType)) {
            jsqlType += "(" + Math.min(column.getLength(), JsqlConstant.CHARACTER_MAX_LENGTH) + ")";
        } else if ("decimal".equals(jsqlType)) {
            jsqlType += "(" + column.getPrecision() + "," + column.getScale() + ")";
        }
        if (jsqlType == null) {
            throw new SystemException(JsqlExceptionCode.RAW_TYPE_NOT_CONVERTABLE, column.getTable() + "." + column.getName(), rawType);
        }
        return jsqlType;
    }

    @Override
    public String getColumnRawSqlType(DatabaseColumn column) {
        String rawType = column.getType();
        String jsqlType = rawTypeToJsqlTypeMap.get(rawType);
        // mediumtext and longtext map to varchar too, so they are checked first and come back
        // without a length suffix; text of length 255 instead gives text(255).
        if (RAWTYPE_MEDIUMTEXT.equals(rawType) || RAWTYPE_LONGTEXT.equals(rawType)) {
            return rawType;
        } else if ("varchar".equals(jsqlType) || "char".equals(jsqlType)) {
            return rawType + "(" + column.getLength() + ")";
        } else if ("decimal".equals(jsqlType)) {
            return rawType + "(" + column.getPrecision() + "," + column.getScale() + ")";
        } else {
            return rawType;
        }
    }

    protected String getColumnRawSqlType(String jsqlType, int length, int precision, int scale) {
        String rawType = jsqlTypeToRawTypeMap.get(jsqlType);
        if (rawType == null) {
            throw new PlainSystemException("unsupported JeedSQL type: " + jsqlType);
        }
        if (jsqlType.equals("varchar") || jsqlType.equals("char")) {
            // Lengths above the MySql maximum become longtext with no size; length 100 within the
            // limit gives varchar(100).
            if (length > DatabaseProperties.getInstance("MySql").getMaxVarcharLength()) {
                rawType = RAWTYPE_LONGTEXT;
            } else {
                rawType += "(" + length + ")";
            }
        } else if (jsqlType.equals("decimal")) {
            // A scale of 0 omits the scale, so precision 10 gives decimal(10) and precision 10
            // with scale 2 gives decimal(10,2).
            if (scale == 0) {
                rawType += "(" + precision + ")";
            } else {
                rawType += "(" + precision + "," + scale + ")";
            }
        }
        return rawType;
    }

    @Override
    public String getColumnJeedSqlDefaultValue(DatabaseColumn column) {
        String defaultValue = column.getDefaultValue();
        // Empty defaults mean no default and return null before any type checks, so charAt(0)
        // below always has a character to read.
        if (StringUtil.isEmpty(defaultValue)) {
            return null;
        }
        String rawType = column.getType();
        // Char and time defaults are wrapped in single quotes with inner quotes doubled, e.g. it's
        // gives 'it''s'. A time default not starting with a digit is a function such as
        // CURRENT_TIMESTAMP and is dropped below. Char and time are checked before number.
        if (properties.isCharType(rawType) || properties.isTimeType(rawType) && Character.isDigit(defaultValue.charAt(0))) {
            return "'" + defaultValue.replace("'", "''") + "'";
        } else if (properties.isNumberType(rawType)) {
            return defaultValue;
        } else if (rawType.equals("bit") && defaultValue.startsWith("b")) {
            // bit literal such as b'1': keep only the digit
            return defaultValue.substring(2, 3);
        }
        // Anything not matched, such as a default on a type in no category, is logged and becomes
        // null.
        logger.warn("default value not recognizable: " + defaultValue);
        return null;
    }
}
