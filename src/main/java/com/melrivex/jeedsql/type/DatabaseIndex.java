package com.melrivex.jeedsql.type;

import java.util.ArrayList;
import java.util.List;

public class DatabaseIndex {
	private String name;
	private String table;
	private List<Column> columns = new ArrayList<Column>();

	public DatabaseIndex(String name, String table) {
		this.name = name;
		this.table = table;
	}

	public String getName() {
		return name;
	}

	public String getTable() {
		return table;
	}

	public String[] getColumnNames() {
		String[] names = new String[columns.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = columns.get(i).name;
		}
		return names;
	}

	public void addColumn(Column column) {
		columns.add(column);
	}

	/**
	 * A direction starting with D or d (D, DESC) is descending. Anything else, null included (A,
	 * ASC, Db2's I), is ascending.
	 */
	public void addColumn(String name, String direction) {
		columns.add(new Column(name, direction != null && direction.toUpperCase().startsWith("D")));
	}

	/**
	 * Equal when the columns match in name, order and direction. The index and table names are not
	 * compared.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof DatabaseIndex && columns.equals(((DatabaseIndex) obj).columns);
	}

	@Override
	public int hashCode() {
		return columns.hashCode();
	}

	public static class Column {
		private String name;
		private boolean desc;

		public Column(String name, boolean desc) {
			this.name = name;
			this.desc = desc;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Column)) {
				return false;
			}
			Column other = (Column) obj;
			return desc == other.desc && (name == null ? other.name == null : name.equals(other.name));
		}

		@Override
		public int hashCode() {
			return (name == null ? 0 : name.hashCode()) * 2 + (desc ? 1 : 0);
		}
	}
}
