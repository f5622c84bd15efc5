/*
 * Converts H2 column types between H2 names and JeedSQL type names through two fixed maps, with
 * the H2 properties deciding which raw types are char types. Inspected columns go through
 * getColumnJeedSqlType and getColumnRawSqlType(column), and DDL generation uses the protected
 * overload. Default values are kept only when they are quoted strings or numbers.
 */
package com.melrivex.jeedsql.dialect.rule;

import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.FormatUtil;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.jeedsql.constant.JsqlConstant;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.dialect.property.DatabaseProperties;
import com.melrivex.jeedsql.type.DatabaseColumn;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2Rule extends DialectRule {
    private static final Logger logger = LoggerFactory.getLogger(H2Rule.class);

    private static final Map<String, String> rawTypeToJsqlTypeMap = new HashMap<>();
    private static final Map<String, String> jsqlTypeToRawTypeMap = new HashMap<>();
    /**
     * Loaded once when the class initializes; isCharType decides which raw types get a length
     * suffix in both column methods.
     */
    private static DatabaseProperties properties = DatabaseProperties.getInstance("H2");

    static {
        rawTypeToJsqlTypeMap.put("bigint", "bigint");
        rawTypeToJsqlTypeMap.put("boolean", "bit");
        rawTypeToJsqlTypeMap.put("char", "char");
        rawTypeToJsqlTypeMap.put("date", "date");
        rawTypeToJsqlTypeMap.put("decimal", "decimal");
        rawTypeToJsqlTypeMap.put("double", "double");
        rawTypeToJsqlTypeMap.put("integer", "int");
        rawTypeToJsqlTypeMap.put("time", "time");
        rawTypeToJsqlTypeMap.put("timestamp", "timestamp");
        rawTypeToJsqlTypeMap.put("varchar", "varchar");
        // varchar_ignorecase reads back as plain varchar and JeedSQL varchar is written as
        // varchar_ignorecase, so columns created here are written the same way again after being
        // read.
        rawTypeToJsqlTypeMap.put("varchar_ignorecase", "varchar");

        jsqlTypeToRawTypeMap.put("bigint", "bigint");
        jsqlTypeToRawTypeMap.put("bit", "boolean");
        jsqlTypeToRawTypeMap.put("char", "char");
        jsqlTypeToRawTypeMap.put("date", "date");
        jsqlTypeToRawTypeMap.put("decimal", "decimal");
        jsqlTypeToRawTypeMap.put("double", "double");
        jsqlTypeToRawTypeMap.put("int", "integer");
        jsqlTypeToRawTypeMap.put("time", "time");
        jsqlTypeToRawTypeMap.put("timestamp", "timestamp");
        jsqlTypeToRawTypeMap.put("uuid", "varchar(36)");
        jsqlTypeToRawTypeMap.put("varchar", "varchar_ignorecase");
    }

    @Override
    public String getColumnJeedSqlType(DatabaseColumn column) {
        String rawType = column.getType();
        String jsqlType = rawTypeToJsqlTypeMap.get(rawType);
        // Length 36 on any varchar-mapped type wins over the char-type branch and gives uuid;
        // otherwise a char type's length is capped at CHARACTER_MAX_LENGTH, and decimal gets
        // (precision,scale).
        if ("varchar".equals(jsqlType) && column.getLength() == 36) {
            jsqlType = "uuid";
        } else if (properties.isCharType(rawType)) {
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
        // Unlike the JeedSQL direction, the length here is not capped.
        if (properties.isCharType(rawType)) {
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
            // No maximum-length check is made here: varchar of length 100 gives
            // varchar_ignorecase(100), and uuid maps straight to varchar(36).
            rawType += "(" + length + ")";
        } else if (jsqlType.equals("decimal")) {
            // A scale of 0 omits the scale, so precision 10 gives decimal(10).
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
        if (StringUtil.isEmpty(defaultValue)) {
            return null;
        }
        // A leading single quote marks a string literal, which is returned with its quotes;
        // numeric text such as 42 is kept, and anything else is logged and yields null.
        if (defaultValue.startsWith("'")) {
            return defaultValue;
        }
        if (FormatUtil.isNumberFormat(defaultValue)) {
            return defaultValue;
        }
        logger.warn("default value not recognizable: " + defaultValue);
        return null;
    }
}
