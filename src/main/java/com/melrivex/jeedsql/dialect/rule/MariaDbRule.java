/*
 * Inherits all MySQL type mapping and default handling unchanged, including the MySql properties.
 */
package com.melrivex.jeedsql.dialect.rule;

public class MariaDbRule extends MySqlRule {

}
