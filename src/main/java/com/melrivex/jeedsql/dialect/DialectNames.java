package com.melrivex.jeedsql.dialect;

import java.util.HashMap;
import java.util.Map;

/**
 * for all names of dialects
 *
 */
public class DialectNames {

	public static final String DB2 = "Db2";

	public static final String H2 = "H2";

	public static final String MARIADB = "MariaDb";

	public static final String MYSQL = "MySql";

	public static final String ORACLE = "Oracle";

	public static final String POSTGRESQL = "PostgreSql";

	public static final String SQLSERVER = "SqlServer";

	private static final Map<String, String> productNames = new HashMap<String, String>();

	private static final Map<String, String> aliasMap = new HashMap<String, String>();

	static {
		productNames.put(DB2, "DB2");
		productNames.put(H2, "H2");
		productNames.put(MARIADB, "MariaDB");
		productNames.put(MYSQL, "MySQL");
		productNames.put(ORACLE, "Oracle");
		productNames.put(POSTGRESQL, "PostgreSQL");
		productNames.put(SQLSERVER, "SQL Server");

		// Keys are lowercased so that toFormalName can match any casing, such as "MYSQL" becoming
		// MySql.
		aliasMap.put(DB2.toLowerCase(), DB2);
		aliasMap.put(H2.toLowerCase(), H2);
		aliasMap.put(MARIADB.toLowerCase(), MARIADB);
		aliasMap.put(MYSQL.toLowerCase(), MYSQL);
		aliasMap.put(ORACLE.toLowerCase(), ORACLE);
		aliasMap.put(POSTGRESQL.toLowerCase(), POSTGRESQL);
		aliasMap.put(SQLSERVER.toLowerCase(), SQLSERVER);

		// Extra short aliases; any added key must be lowercase or it can never be matched.
		aliasMap.put("pgsql", POSTGRESQL);
		aliasMap.put("mssql", SQLSERVER);
	}

	/**
	 * @param dialectName
	 *            exact dialect name defined in constant class
	 * @return product name
	 */
	public static String getProductName(String dialectName) {
		// Lookup is exact and case-sensitive, so "mysql" or an unknown name returns null.
		return productNames.get(dialectName);
	}

	/**
	 * @param dialectName
	 *            exact dialect name defined in constant class
	 * @return true if the dialect is a member of MySql family
	 */
	public static boolean isMySqlFamily(String dialectName) {
		// Null-safe; null simply returns false.
		return MYSQL.equals(dialectName) || MARIADB.equals(dialectName);
	}

	/**
	 * @param dialectName
	 *            exact dialect name defined in constant class
	 * @return sort type: 1 for SqlServer, 0 otherwise
	 */
	public static int getUuidSortType(String dialectName) {
		// Throws NullPointerException for a null name.
		if (dialectName.equals(SQLSERVER))
			return 1;
		else
			return 0;
	}

	/**
	 * @param alias
	 *            case insensitive dialect name in aliasMap
	 * @return exact dialect name
	 * @throws IllegalArgumentException
	 *             if the alias is invalid
	 */
	public static String toFormalName(String alias) {
		// Null and unrecognised aliases both end in the same IllegalArgumentException.
		String formalName = null;
		if (alias != null) {
			formalName = aliasMap.get(alias.toLowerCase());
		}
		if (formalName == null) {
			throw new IllegalArgumentException("unsupported dialect alias: " + alias);
		} else {
			return formalName;
		}
	}

}
