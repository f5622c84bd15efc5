package com.melrivex.jeedsql.jdbc;

import java.sql.Types;

/**
 * SQL类型常量，统一定义与标准的JDBC规约相一致
 * @see Types
 */
public class SqlTypes {

    /**
     * BOOLEAN类型
     * @see Types#BOOLEAN
     */
    public static final int BOOLEAN = Types.BOOLEAN;

    /**
     * INTEGER类型
     * @see Types#INTEGER
     */
    public static final int INTEGER = Types.INTEGER;

    /**
     * VARCHAR类型
     * @see Types#VARCHAR
     */
    public static final int VARCHAR = Types.VARCHAR;

    /**
     * UUID类型
     */
    public static final int UUID = 1048576;

    /**
     * 其它类型
     * @see Types#OTHER
     */
    public static final int OTHER = Types.OTHER;

}
