/*
 * Recomputes bookkeeping for a table whose rows point to a parent: sibling indexes are renumbered,
 * each row gets a depth and a dotted serial path, and an ancestor-descendant table is rebuilt as a
 * full closure. The entry point maps routine arguments to column names, or with none walks every
 * tree unit in TsUnit. Both paths reach the eight-parameter method, whose SQL steps must run in
 * order because each reads columns the one before it wrote.
 */
package com.melrivex.jeedsql.routine.quicksilver;

import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.JsqlException;
import com.melrivex.jeedsql.routine.RoutineArgument;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class TreeRoutine {

    /**
     * Takes 0, 1, 2 or 7 arguments: none refreshes every tree unit, one names the table, and two
     * add a group column. Seven also name the key, parent, index, level and serial columns, which
     * otherwise keep their default names.
     */
    public static int refreshSerial( Connection cn, RoutineArgument[] args ) throws SQLException {
        if( args.length != 0 && args.length != 1 && args.length != 2 && args.length != 7 ) {
            throw new JsqlException( JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "0, 1, 2, 7", args.length );
        }
        if( args.length == 0 ) {
            return refreshAllTreeSerial( cn );
        }
        String table = args[0].getValue();
        String groupField = args.length <= 1 ? null : args[1].getValue();
        String keyField = args.length <= 2 ? "FId" : args[2].getValue();
        String parentField = args.length <= 2 ? "FParentId" : args[3].getValue();
        String indexField = args.length <= 2 ? "FIndex" : args[4].getValue();
        String levelField = args.length <= 2 ? "FTreeLevel" : args[5].getValue();
        String serialField = args.length <= 2 ? "FTreeSerial" : args[6].getValue();
        return refreshSerial( cn, table, groupField, keyField, parentField, indexField, levelField, serialField );
    }

    private static int refreshAllTreeSerial( Connection cn ) throws SQLException {
        int count = 0;
        Statement stmt = null;
        try {
            stmt = cn.createStatement();
            // Only units marked as trees with the 'default' data source are refreshed, and each
            // unit's master field becomes the group column.
            String sql = "select FTable, FMasterField from TsUnit where FIsTreeStructure = 1 and FDataSource = 'default'";
            ResultSet rs = stmt.executeQuery( sql );
            while( rs.next() ) {
                String table = rs.getString( "FTable" );
                String masterField = rs.getString( "FMasterField" );
                count += refreshSerial( cn, table, masterField, null, null, null, null, null );
            }
            return count;
        } finally {
            Closer.close( stmt );
        }
    }

    static int refreshSerial( Connection cn, String table, String groupField, String keyField, String parentField,
            String indexField, String levelField, String serialField ) throws SQLException {
        Map<String, String> map = new HashMap<String, String>();
        map.put( "table", table );
        map.put( "ad", StringUtil.trunc( table, 28 ) + "Ad" );
        map.put( "group", groupField );
        map.put( "key", StringUtil.coalesce( new String[] { keyField, "FId" } ) );
        map.put( "parent", StringUtil.coalesce( new String[] { parentField, "FParentId" } ) );
        map.put( "index", StringUtil.coalesce( new String[] { indexField, "FIndex" } ) );
        map.put( "level", StringUtil.coalesce( new String[] { levelField, "FTreeLevel" } ) );
        map.put( "serial", StringUtil.coalesce( new String[] { serialField, "FTreeSerial" } ) );
        Statement stmt = null;
        try {
            stmt = cn.createStatement();
            // Rows with no index are given 99999999 so the renumbering places them after their
            // indexed siblings.
            String sql = " update ${table} set ${index} = 99999999 where ${index} is null";
            stmt.executeUpdate( StringUtil.formatByKey( sql, map ) );
            // 按同级节点中的先后顺序重新编号FIndex，使其规范化
            sql = " update ${table} set ${index} = ( select count(*) from ${table} T where ( T.${parent} = ${table}.${parent} or (T.${parent} is null and ${table}.${parent} is null) )"
                    + " and ( T.${index} < ${table}.${index} or (T.${index} = ${table}.${index} and T.${key} <= ${table}.${key}) )";
            // The group column only narrows this ranking; the sibling count below compares by
            // parent alone.
            if( !StringUtil.isEmpty( groupField ) ) {
                sql += " and T.${group} = ${table}.${group}";
            }
            sql += ")";
            // Each row's index becomes its rank among rows sharing its parent, with null parents
            // matching, ordered by index then key: siblings indexed 5, 5 and 99999999 with keys A,
            // B and C become 1, 2 and 3.
            int updateCount = stmt.executeUpdate( StringUtil.formatByKey( sql, map ) );
            // 计算同级节点个数
            sql = " update ${table} set ${level} = ( select count(*) from ${table} T where ${parent} = ${table}.${parent} or (${parent} is null and ${table}.${parent} is null) )";
            // Level briefly holds the sibling count, which the next update turns into a digit
            // width: 1500 siblings give 4, and under 1000 give 3.
            stmt.executeUpdate( StringUtil.formatByKey( sql, map ) );
            // 将同级节点个数换算为序号位数
            sql = " update ${table} set ${level} = case when ${level} < 1000 then 3 when ${level} < 10000 then 4 when ${level} < 100000 then 5 when ${level} < 1000000 then 6 when ${level} < 10000000 then 7 when ${level} < 100000000 then 8 else 9 end";
            stmt.executeUpdate( StringUtil.formatByKey( sql, map ) );
            // 计算FLevel和节点序号
            sql = " update ${table} set ${serial} = rpart('00000000' || char(${index}), ${level}), ${level} = 0";
            // Each row's own serial comes from its zero-prefixed index and that width; level then
            // resets to 0 to mark rows not yet placed.
            stmt.executeUpdate( StringUtil.formatByKey( sql, map ) );
            sql = "update ${table} set ${level} = 1 where ${parent} is null";
            int level = 2;
            // Roots get depth 1. Each pass gives depth n to unplaced rows under a depth n-1 parent
            // and turns serial s into p.s, where p is the parent's serial. The loop stops when a
            // pass changes nothing.
            int affectedRows = stmt.executeUpdate( StringUtil.formatByKey( sql, map ) );
            while( affectedRows > 0 ) {
                sql = " update ${table} set ${level} = " + level
                        + ", ${serial} = ("
                        + " select ${serial} || '.' || ${table}.${serial}" + " from ${table} T"
                        + " where ${key} = ${table}.${parent}" + " )"
                        + " where ${level} = 0 and ${parent} in (" + " select ${key} from ${table} T"
                        + " where ${level} = " + (level - 1) + " )";
                affectedRows = stmt.executeUpdate( StringUtil.formatByKey( sql, map ) );
                level++;
            }
            // Rows unreachable from a root, such as those with a missing parent or those in a
            // cycle, keep level 0 and are marked 'isolated'.
            sql = "update ${table} set ${serial} = 'isolated' where ${level} = 0";
            stmt.executeUpdate( StringUtil.formatByKey( sql, map ) );
            // ${table}Ad
            sql = "delete from ${ad}";
            // The ancestor table is emptied and refilled with each direct parent-child pair, in
            // the column order ancestor then descendant.
            stmt.executeUpdate( StringUtil.formatByKey( sql, map ) );
            sql = " insert into ${ad} select ${parent}, ${key} from ${table} where ${parent} is not null";
            affectedRows = stmt.executeUpdate( StringUtil.formatByKey( sql, map ) );
            sql = "\tinsert into ${ad}"
                    + " select distinct A.FAncestorId, B.${key} from ${ad} A inner join ${table} B on A.FDescendantId = B.${parent}"
                    + " where not exists ( select 1 from ${ad} where FAncestorId = A.FAncestorId and FDescendantId = B.${key} )";
            // Each pass adds pairs that link a known ancestor to the children of its descendants,
            // skipping pairs already present, until a pass adds none; a chain A-B-C gains A-C on
            // the first pass.
            while( affectedRows > 0 ) {
                affectedRows = stmt.executeUpdate( StringUtil.formatByKey( sql, map ) );
            }
            // The returned count is the rows touched by the index renumbering, not by the other
            // steps.
            return updateCount;
        } finally {
            Closer.close( stmt );
        }
    }
}
