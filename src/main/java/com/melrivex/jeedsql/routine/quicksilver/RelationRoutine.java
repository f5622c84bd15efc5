/*
 * Adds the missing reverse side of each relation stored in TsRelation.
 */
package com.melrivex.jeedsql.routine.quicksilver;

import com.melrivex.common.basic.util.Closer;
import com.melrivex.jeedsql.routine.RoutineArgument;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class RelationRoutine {

    public static int complementRelations( Connection cn, RoutineArgument[] args ) throws SQLException {
        Statement stmt = null;
        try {
            stmt = cn.createStatement();
            // Each row whose FOppositeId has no row of its own gets a mirror row with every paired
            // column swapped: FId=A, FOppositeId=B yields FId=B, FOppositeId=A, with units, names,
            // fields, delete actions and privilege types exchanged. Returns the number of rows
            // inserted.
            String sql = " insert into TsRelation ( FId, FOppositeId, FUnitId1, FUnitId2, FName, FOppositeName, FType, FTable, FField1, FField2, FDeleteAction1, FDeleteAction2, FPrivilegeTypeId1, FPrivilegeTypeId2 ) select  FOppositeId, FId, FUnitId2, FUnitId1, FOppositeName, FName, FType, FTable, FField2, FField1, FDeleteAction2, FDeleteAction1, FPrivilegeTypeId2, FPrivilegeTypeId1 from TsRelation T where not exists (select * from TsRelation where FId = T.FOppositeId)";
            return stmt.executeUpdate( sql );
        } finally {
            Closer.close( stmt );
        }
    }
}
