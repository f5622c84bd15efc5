/*
 * Deletes workflow records whose owning rows are gone. Processes bound to an entity are first
 * checked against each unit's own table. Orphans are then removed level by level, from processes
 * down to participants, and the summed deletion count is returned.
 */
package com.melrivex.jeedsql.routine.quicksilver;

import com.melrivex.common.basic.util.Closer;
import com.melrivex.jeedsql.routine.RoutineArgument;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class WorkflowRoutine {

    /**
     * Arguments are ignored.
     */
    public static int clean( Connection cn, RoutineArgument[] args ) throws SQLException {
        int count = 0;
        Statement stmt = null;
        try {
            stmt = cn.createStatement();
            String sql = "select * from TsUnit where FId in (select distinct FEntityUnitId from TwProcess)";
            ResultSet rs = stmt.executeQuery( sql );
            while( rs.next() ) {
                String unitId = rs.getString( "FId" );
                String table = rs.getString( "FTable" );
                String keyField = rs.getString( "FKeyField" );
                // The per-unit delete uses its own statement because running another statement on
                // this one would close the result set still being read.
                count += clean( cn, unitId, table, keyField );
            }
            // The deletes run parent before child, so rows orphaned by one step, such as the
            // activities of a process just removed, are caught by a later step in the same call.
            sql = "delete from TwProcess where not exists (select 1 from TwWorkflow where FId = TwProcess.FWorkflowId)";
            count += stmt.executeUpdate( sql );
            sql = "delete from TwProcessLine where not exists (select 1 from TwProcess where FId = TwProcessLine.FProcessId)";
            count += stmt.executeUpdate( sql );
            sql = "delete from TwRelevantData where not exists (select 1 from TwProcess where FId = TwRelevantData.FProcessId)";
            count += stmt.executeUpdate( sql );
            sql = "delete from TwActivity where not exists (select 1 from TwProcess where FId = TwActivity.FProcessId)";
            count += stmt.executeUpdate( sql );
            sql = "delete from TwWorkItem where not exists (select 1 from TwActivity where FId = TwWorkItem.FActivityId)";
            count += stmt.executeUpdate( sql );
            sql = "delete from TwParticipant where not exists (select 1 from TwWorkItem where FId = TwParticipant.FWorkItemId)";
            count += stmt.executeUpdate( sql );
            return count;
        } finally {
            Closer.close( stmt );
        }
    }

    /**
     * Deletes the processes of one unit whose FEntityId no longer matches the unit's key column in
     * its table, and returns the number deleted.
     */
    private static int clean( Connection cn, String unitId, String table, String keyField ) throws SQLException {
        Statement stmt = null;
        try {
            stmt = cn.createStatement();
            String sql = " delete from TwProcess where FEntityUnitId = '" + unitId
                    + "' and not exists (" + " select 1 from " + table + " where "
                    + keyField + " = TwProcess.FEntityId" + " )";
            return stmt.executeUpdate( sql );
        } finally {
            Closer.close( stmt );
        }
    }
}
