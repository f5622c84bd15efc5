/*
 * Drops database views by name prefix, using the view list the inspector reports for the
 * connection.
 */
package com.melrivex.jeedsql.routine.quicksilver;

import com.melrivex.common.basic.util.Closer;
import com.melrivex.jeedsql.dialect.inspector.DatabaseInspector;
import com.melrivex.jeedsql.routine.RoutineArgument;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class I18nRoutine {
    /**
     * Drops each view whose upper-cased name starts with "~L"; arguments are ignored and the
     * result is always 0, not the number of views dropped.
     */
    public static int dropI18nViews( Connection cn, RoutineArgument[] args ) throws SQLException {
        String[] views = DatabaseInspector.getInstance( cn ).getAllViews();
        Statement stmt = null;
        try {
            stmt = cn.createStatement();
            for( String view : views ) {
                if( view.toUpperCase().startsWith( "~L" ) ) {
                    stmt.execute( "drop view " + view );
                }
            }
        } finally {
            Closer.close( stmt );
        }
        return 0;
    }
}
