/*
 * Converts DB2 column types between DB2 names and JeedSQL type names through two fixed maps. When
 * a table is read, getColumnJeedSqlType and getColumnRawSqlType(column) derive a type from an
 * inspected column and add its length or its precision and scale. When DDL is generated, the
 * protected overload turns a JeedSQL type plus sizes into DB2 type text. Non-empty default values
 * pass through unchanged.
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

public class Db2Rule extends DialectRule {
    /**
     * Several DB2 types collapse onto one JeedSQL type, for example graphic and character both map
     * to char, so the two maps are not inverses.
     */
    private static final Map<String, String> rawTypeToJsqlTypeMap = new HashMap<>();
    private static final Map<String, String> jsqlTypeToRawTypeMap = new HashMap<>();

    static {
        rawTypeToJsqlTypeMap.put("integer", "int");
        rawTypeToJsqlTypeMap.put("smallint", "int");
        rawTypeToJsqlTypeMap.put("bigint", "bigint");
        rawTypeToJsqlTypeMap.put("decimal", "decimal");
        rawTypeToJsqlTypeMap.put("double", "double");
        rawTypeToJsqlTypeMap.put("real", "double");
        rawTypeToJsqlTypeMap.put("char", "char");
        rawTypeToJsqlTypeMap.put("character", "char");
        rawTypeToJsqlTypeMap.put("graphic", "char");
        rawTypeToJsqlTypeMap.put("varchar", "varchar");
        rawTypeToJsqlTypeMap.put("long varchar", "varchar");
        rawTypeToJsqlTypeMap.put("vargraphic", "varchar");
        rawTypeToJsqlTypeMap.put("clob", "varchar");
        rawTypeToJsqlTypeMap.put("dbclob", "varchar");
        rawTypeToJsqlTypeMap.put("date", "date");
        rawTypeToJsqlTypeMap.put("time", "time");
        rawTypeToJsqlTypeMap.put("timestamp", "timestamp");

        jsqlTypeToRawTypeMap.put("bigint", "bigint");
        jsqlTypeToRawTypeMap.put("bit", "decimal(1)");
        jsqlTypeToRawTypeMap.put("char", "graphic");
        jsqlTypeToRawTypeMap.put("date", "date");
        jsqlTypeToRawTypeMap.put("decimal", "decimal");
        jsqlTypeToRawTypeMap.put("double", "double");
        jsqlTypeToRawTypeMap.put("int", "integer");
        jsqlTypeToRawTypeMap.put("time", "time");
        jsqlTypeToRawTypeMap.put("timestamp", "timestamp");
        jsqlTypeToRawTypeMap.put("uuid", "varchar(36)");
        jsqlTypeToRawTypeMap.put("varchar", "vargraphic");
    }

    @Override
    public String getColumnJeedSqlType(DatabaseColumn column) {
        String sqlType = rawTypeToJsqlTypeMap.get(column.getType());
        // The uuid and bit checks run before the generic varchar and decimal branches, so length
        // 36 yields uuid rather than varchar(36); otherwise varchar of length 50 gives varchar(50)
        // and decimal with precision 10 and scale 2 gives decimal(10,2).
        if ("varchar".equals(sqlType) && column.getLength() == 36) {
            sqlType = "uuid";
        } else if ("decimal".equals(sqlType) && column.getLength() == 1) {
            // bit columns are stored as decimal(1)
            sqlType = "bit";
        } else if ("varchar".equals(sqlType) || "char".equals(sqlType)) {
            sqlType += "(" + column.getLength() + ")";
        } else if ("decimal".equals(sqlType)) {
            sqlType += "(" + column.getPrecision() + "," + column.getScale() + ")";
        }
        // An unmapped raw type leaves sqlType null, falls through every branch above, and is
        // reported with its table-qualified column name.
        if (sqlType == null) {
            throw new SystemException(JsqlExceptionCode.RAW_TYPE_NOT_CONVERTABLE, column.getTable() + "." + column.getName(), column.getType());
        }
        return sqlType;
    }

    @Override
    public String getColumnRawSqlType(DatabaseColumn column) {
        String rawType = column.getType();
        String sqlType = rawTypeToJsqlTypeMap.get(rawType);
        if ("varchar".equals(sqlType) || "char".equals(sqlType)) {
            // Keeps the DB2 type name but caps the length at CHARACTER_MAX_LENGTH; types with no
            // mapping come back exactly as read.
            return rawType + "(" + Math.min(column.getLength(), JsqlConstant.CHARACTER_MAX_LENGTH) + ")";
        } else if ("decimal".equals(sqlType)) {
            return rawType + "(" + column.getPrecision() + "," + column.getScale() + ")";
        } else {
            return rawType;
        }
    }

    protected String getColumnRawSqlType(String sqlType, int length, int precision, int scale) {
        String rawType = jsqlTypeToRawTypeMap.get(sqlType);
        if (rawType == null) {
            throw new PlainSystemException("unsupported JeedSQL type: " + sqlType);
        }
        if (sqlType.equals("varchar") || sqlType.equals("char")) {
            // Lengths above the maximum read from Db2.properties switch to dbclob with the full
            // length; within the limit, varchar of length 100 gives vargraphic(100).
            if (length > DatabaseProperties.getInstance("Db2").getMaxVarcharLength()) {
                rawType = "dbclob(" + length + ")";
            } else {
                rawType += "(" + length + ")";
            }
        } else if (sqlType.equals("decimal")) {
            // A scale of 0 drops the scale, so precision 10 gives decimal(10) and scale 2 gives
            // decimal(10,2); other types such as uuid get no size appended.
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
        // Defaults that StringUtil deems empty become null; anything else is returned verbatim
        // with no quoting.
        if (StringUtil.isEmpty(defaultValue)) {
            return null;
        }
        return defaultValue;
    }
}
