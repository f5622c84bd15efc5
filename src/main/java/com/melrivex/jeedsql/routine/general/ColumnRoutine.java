/*
 * Static routines that change table columns and indexes through JDBC. Each one checks its argument
 * count and throws a JsqlException if it is wrong. It then builds DDL text by concatenating the
 * argument values and runs it, returning 0 on success. The two index routines read the table's
 * indexes through DatabaseInspector and issue "drop index <name> on <table>" for each index that
 * matches. dropColumnCascade chooses its SQL from the dialect name.
 */
package com.melrivex.jeedsql.routine.general;

import com.melrivex.common.basic.util.ArrayUtil;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.dialect.DialectUtil;
import com.melrivex.jeedsql.dialect.inspector.DatabaseInspector;
import com.melrivex.jeedsql.dialect.property.DatabaseProperties;
import com.melrivex.jeedsql.exception.JsqlException;
import com.melrivex.jeedsql.routine.RoutineArgument;
import com.melrivex.jeedsql.type.DatabaseIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * The column related jeed-sql routines.
 *
 */
public class ColumnRoutine {
    public static int dropColumnCascade(Connection cn, RoutineArgument[] args) throws SQLException {
        if (args.length != 1) {
            throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "1",args.length);
        }

        String fullName = args[0].getValue(); // 如: UAM_USER.USER_ENABLED
        // Splitting at the last dot keeps a schema prefix with the table, so
        // "S.UAM_USER.USER_ENABLED" gives table "S.UAM_USER" and column "USER_ENABLED".
        int index = fullName.lastIndexOf('.');
        if (index == -1) {
            throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_FORMAT,fullName, "dot(.) needed");
        }
        String table = fullName.substring(0, index);
        String column = fullName.substring(index + 1);

        // The raw connection is the one passed to the inspector and used for the quoted cascade
        // statement, while the H2 and SqlServer branches create their statements on cn.
        Connection rawCn = DialectUtil.getRawConnection(cn);
        String dialect = DialectUtil.getDialectName(cn);
        Statement stmt = null;
        try {
            if ("H2".equals(dialect)) { //H2: plain drop column without cascade
                stmt = cn.createStatement();
                String sql = "alter table " + table + " drop column " + column;
                stmt.execute(sql);
                return 0;
            } else if ("SqlServer".equals(dialect)) { //SQL Server: drop the indexes containing the column first
                stmt = cn.createStatement();
                DatabaseIndex[] indexes = DatabaseInspector.getInstance(rawCn)
                        .getTableIndexes(table);
                for (DatabaseIndex dbIndex : indexes) {
                    // An index is dropped if the column appears anywhere in it, including
                    // multi-column indexes, because the column cannot be dropped while such an
                    // index refers to it.
                    if (ArrayUtil.contains(dbIndex.getColumnNames(), column)) {
                        String sql = "drop index " + dbIndex.getName() + " on " + table;
                        stmt.execute(sql);
                    }
                }
                String sql = "alter table " + table + " drop column " + column;
                stmt.execute(sql);
                return 0;
            }

            // Each dotted part of the table name is quoted separately; with quote '"', table "S.T"
            // and column "C" give: alter table "S"."T" drop column "C" cascade.
            char quote = DatabaseProperties.getInstance(dialect).getQuoteChar();
            StringBuilder sb = new StringBuilder();
            sb.append("alter table ");
            for (String s : StringUtil.split(table,".")) {
                sb.append(quote).append(s).append(quote).append(".");
            }
            // Removes the dot appended after the last table part.
            sb.deleteCharAt(sb.length() - 1);
            sb.append(" drop column ").append(quote).append(column).append(quote).append(" cascade");
            stmt = rawCn.createStatement();
            stmt.execute(sb.toString());
        } finally {
            // Also runs after the early returns in the H2 and SqlServer branches, so their
            // statements are closed too.
            Closer.close(stmt);
        }
        return 0;
    }

    public static int dropIndexByName(Connection cn, RoutineArgument[] args) throws SQLException {
        if (args.length != 2) {
            throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2",args.length);
        }
        String table = args[0].getValue();
        String name = args[1].getValue();

        Statement stmt = null;
        try {
            DatabaseIndex[] indexes = DatabaseInspector.getInstance(cn)
                    .getTableIndexes(table);
            for (DatabaseIndex dbIndex : indexes) {
                // The name match is exact and case-sensitive; if no index matches, nothing is
                // executed and 0 is still returned.
                if (dbIndex.getName().equals(name)) {
                    stmt = cn.createStatement();
                    String sql = "drop index " + dbIndex.getName() + " on " + table;
                    stmt.execute(sql);
                }
            }
        } finally {
            Closer.close(stmt);
        }
        return 0;
    }

    public static int dropIndexByColumn(Connection cn, RoutineArgument[] args) throws SQLException {
        if (args.length != 2) {
            throw new JsqlException(JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2",args.length);
        }
        String table = args[0].getValue();
        // The comma-separated columns are sorted below, so their order in the argument does not
        // matter.
        String[] columns = StringUtil.split(args[1].getValue(),",");

        Statement stmt = null;
        Arrays.sort(columns);
        try {
            stmt = cn.createStatement();
            DatabaseIndex[] indexes = DatabaseInspector.getInstance(cn)
                    .getTableIndexes(table);
            for (DatabaseIndex dbIndex : indexes) {
                String[] columnNames = dbIndex.getColumnNames();
                // After both arrays are sorted, "B,A" matches an index on (A,B), but an index on
                // (A,B,C) does not match, because the column sets must be identical.
                Arrays.sort(columnNames);
                if (Arrays.equals(columns, columnNames)) {
                    String sql = "drop index " + dbIndex.getName() + " on " + table;
                    stmt.execute(sql);
                }
            }
        } finally {
            Closer.close(stmt);
        }
        return 0;
    }
}
