/*
 * Splits a dotted table name into schema and table, each wrapped in single quotes for use as SQL
 * string literals.
 */
package com.melrivex.jeedsql.dialect.inspector.type;

public class NamePair {
    private String schema;
    private String table;

    public NamePair(String fullTableName, String defaultSchema) {
        if (fullTableName == null) {
            schema = defaultSchema;
        } else {
            String[] parts = fullTableName.split("\\.");
            // Only exactly two parts set the schema; otherwise defaultSchema is kept as given,
            // unquoted.
            schema = parts.length == 2 ? "'" + parts[0] + "'" : defaultSchema;
            table = "'" + parts[parts.length - 1] + "'";
        }
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }
}
