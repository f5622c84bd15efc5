/*
 * Replaces the set of hidden pages recorded for one edit id with the pages named by a
 * comma-separated code list.
 */
package com.melrivex.jeedsql.routine.quicksilver;

import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.JsqlException;
import com.melrivex.jeedsql.routine.RoutineArgument;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

public class PageRoutine {

    /**
     * Expects exactly two arguments, the edit id as UUID text and the page codes, and returns the
     * rows deleted plus the rows inserted.
     */
    public static int setEditHiddenPages( Connection cn, RoutineArgument[] args ) throws SQLException {
        if( args.length != 2 ) {
            throw new JsqlException( JsqlExceptionCode.JAVA_INVALID_ARGUMENT_COUNT, "2", args.length );
        }
        UUID editId = UUID.fromString( args[0].getValue() );
        String pageCodeText = args[1].getValue();
        // An empty code list leaves the array empty, so the call only clears existing rows.
        String[] pageCodes = StringUtil.isEmpty( pageCodeText ) ? new String[0] : StringUtil.splitAndTrim( pageCodeText, "," );
        PreparedStatement stmt = null;
        try {
            String sql = "delete from TsEditHiddenPage where FEditId = ?";
            stmt = cn.prepareStatement( sql );
            stmt.setObject( 1, editId );
            int count = stmt.executeUpdate();
            if( pageCodes.length > 0 ) {
                // Closing the delete statement before the variable is reassigned lets the finally
                // block close the insert statement.
                Closer.close( stmt );
                // There is one placeholder per code, and codes with no TsPage row add nothing; for
                // example, codes "a, b" with only "a" present insert one row.
                sql = " insert into TsEditHiddenPage (FEditId, FPageId) select '"
                        + editId + "', FId from TsPage" + " where FCode in ("
                        + StringUtil.join( "?", pageCodes.length ) + ")";
                stmt = cn.prepareStatement( sql );
                for( int i = 0; i < pageCodes.length; i++ ) {
                    stmt.setObject( i + 1, pageCodes[i] );
                }
                count += stmt.executeUpdate();
                return count;
            }
            return count;
        } finally {
            Closer.close( stmt );
        }
    }
}
