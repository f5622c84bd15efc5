/*
 * Keeps TsUnit.FSupportWorkflow in step with whether any TwWorkflow row refers to the unit.
 */
package com.melrivex.jeedsql.routine.quicksilver;

import com.melrivex.common.basic.util.Closer;
import com.melrivex.jeedsql.routine.RoutineArgument;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class UnitRoutine {

    public static int refreshUnits( Connection cn, RoutineArgument[] args ) throws SQLException {
        Statement stmt = null;
        try {
            stmt = cn.createStatement();
            // Sets the flag to 1 or 0 only where it is null or differs, so the returned count is
            // the number of units actually changed.
            String sql = " update TsUnit set FSupportWorkflow = case when exists (select 1 from TwWorkflow where FUnitId = TsUnit.FId) then 1 else 0 end where FSupportWorkflow is null or FSupportWorkflow <> case when exists (select 1 from TwWorkflow where FUnitId = TsUnit.FId) then 1 else 0 end";
            return stmt.executeUpdate( sql );
        } finally {
            Closer.close( stmt );
        }
    }
}
