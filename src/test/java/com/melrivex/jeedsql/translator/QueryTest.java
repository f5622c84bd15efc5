/*
 * Translates each query and data change with every dialect in ServerDialects.PAIRS and runs it on
 * the paired server, comparing rows as "|"-joined strings. Both tests rebuild the same department
 * and employee data through reset, including its inserts, which pass through the translator too.
 * This means neither test depends on what the other left. Ann has no boss, and Dan has no
 * department, which the null and outer-join cases rely on.
 */
package com.melrivex.jeedsql.translator;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * Queries and data changes translated for H2, PostgreSQL, MariaDB and MySQL and run on the servers.
 */
public class QueryTest {
	/**
	 * Drops tolerate missing tables, so a fresh database needs no setup.
	 */
	private static final String[] DROPS = { "drop table TrEmp", "drop table TrDept" };
	/**
	 * The three department inserts use the column-list, plain values and "set" forms, so each
	 * insert form is translated before any query runs.
	 */
	private static final String[] SCHEMA = {
			"create table TrDept (FId int primary key, FName varchar(20))",
			"create table TrEmp (FId int primary key, FName varchar(20), FDeptId int, FBoss int)",
			"insert into TrDept (FId, FName) values (1, 'Sales')", "insert into TrDept values (2, 'Dev')",
			"insert into TrDept set FId = 3, FName = 'Ops'",
			"insert into TrEmp values (1, 'Ann', 1, null)", "insert into TrEmp values (2, 'Bob', 1, 1)",
			"insert into TrEmp values (3, 'Cid', 2, 1)", "insert into TrEmp values (4, 'Dan', null, 3)" };

	/** JSQL, parameters, expected rows. */
	private static final Object[][] QUERIES = {
			{ "select distinct FDeptId from TrEmp where FDeptId is not null order by FDeptId desc", new Object[0], asList("2", "1") },
			{ "select * from TrDept where FId = ?", new Object[] { 2 }, asList("2|Dev") },
			{ "select D.* from TrDept as D where D.FId = 1", new Object[0], asList("1|Sales") },
			{ "select E.FName, D.FName as dept from TrEmp E inner join TrDept D on E.FDeptId = D.FId where D.FName = ? order by E.FId",
					new Object[] { "Sales" }, asList("Ann|Sales", "Bob|Sales") },
			{ "select E.FName, D.FName from TrEmp E left outer join TrDept D on E.FDeptId = D.FId join TrEmp B on B.FId = E.FBoss order by E.FId asc",
					new Object[0], asList("Bob|Sales", "Cid|Dev", "Dan|null") },
			{ "select X.n from (select count(*) as n from TrEmp where FBoss is null) X", new Object[0], asList("1") },
			{ "select FName, (select count(*) from TrEmp E where E.FDeptId = TrDept.FId) cnt from TrDept order by FId",
					new Object[0], asList("Sales|2", "Dev|1", "Ops|0") },
			{ "select FDeptId, count(*) from TrEmp group by FDeptId having count(*) > 1", new Object[0], asList("1|2") },
			{ "select FName from TrEmp order by FName desc limit 2", new Object[0], asList("Dan", "Cid") },
			{ "select FName || '-' || FName, FId * 2 + 1, -FId, - -FId from TrEmp where FId / 2 = 2 and FId - 1 = 3",
					new Object[0], asList("Dan-Dan|9|-4|4") },
			{ "select case when FId < 2 then 'low' when FId <= 3 then 'mid' else 'high' end from TrEmp order by FId", new Object[0],
					asList("low", "mid", "mid", "high") },
			{ "select FId from TrEmp where (FName like 'A%' or FName not like '%n') and FId between 1 and 3 and FId not between 2 and 2",
					new Object[0], asList("1", "3") },
			{ "select FId from TrEmp where FId in (1, ?) or FDeptId not in (select FId from TrDept where FName <> 'Dev') order by FId",
					new Object[] { 4 }, asList("1", "3", "4") },
			{ "select FName from TrDept D where not exists (select 1 from TrEmp where FDeptId = D.FId) and exists (select 1 from TrEmp)",
					new Object[0], asList("Ops") },
			{ "select FId from TrEmp where not (FId != 2 and FId >= 2) and FBoss = (select max(FId) from TrDept where FId < ?)",
					new Object[] { 2 }, asList("2") } };

	@Test
	public void queriesReturnTheirRowsOnEachServer() throws Exception {
		for (String[] pair : ServerDialects.PAIRS) {
			ServerDialects db = new ServerDialects(pair[0], pair[1]);
			try {
				db.reset(DROPS, SCHEMA);
				// A worked case: only Dan (4) passes "FId / 2 = 2 and FId - 1 = 3", giving 4 × 2 +
				// 1 = 9, then -4, and 4 for the double negation.
				for (Object[] query : QUERIES) {
					// The cast hands the parameter array itself to the varargs parameter. Without
					// it, the whole array would be bound as one value.
					assertEquals(pair[0] + ": " + query[0], query[2], db.query((String) query[0], (Object[]) query[1]));
				}
			} finally {
				db.close();
			}
		}
	}

	@Test
	public void dataChangesLeaveTheirRowsOnEachServer() throws Exception {
		for (String[] pair : ServerDialects.PAIRS) {
			ServerDialects db = new ServerDialects(pair[0], pair[1]);
			try {
				db.reset(DROPS, SCHEMA);
				// Department 4 (Hr) is added with the "set" form and bound parameters.
				assertEquals(1, db.update("insert into TrDept set FId = ?, FName = ?", 4, "Hr"));
				// Departments 1 and 2 are copied as 11 and 12, so two rows.
				assertEquals(2, db.update("insert into TrDept (FId, FName) select FId + 10, FName from TrDept where FId < ?", 3));
				// Dev now has ids 2 and 12, so the subquery gives 12. Sales ids 1 and 11 match Ann
				// and Bob, who get boss 12 and a "!" on their names.
				assertEquals(2, db.update("update TrEmp set FBoss = (select max(FId) from TrDept where FName = ?), FName = FName || '!'"
						+ " where FDeptId in (select FId from TrDept where FName = 'Sales')", "Dev"));
				// the set clause of a TreeRoutine-style update reads the row's own table through an alias
				db.update("update TrEmp set FDeptId = (select count(*) from TrEmp T where T.FId < TrEmp.FId) where FDeptId is null");
				// Dan, the only employee without a department, got 3 above: three employees have a
				// lower FId. This delete then removes ids 4, 11 and 12.
				assertEquals(3, db.update("delete from TrDept where FId > ? and FName <> 'Ops'", 3));
				List<String> emps = db.query("select FId, FName, FDeptId, FBoss from TrEmp order by FId");
				// Cid keeps boss 1 because department 2 is Dev, not Sales.
				assertEquals(pair[0], asList("1|Ann!|1|12", "2|Bob!|1|12", "3|Cid|2|1", "4|Dan|3|3"), emps);
				assertEquals(pair[0], asList("1", "2", "3"), db.query("select FId from TrDept order by FId"));
			} finally {
				db.close();
			}
		}
	}
}
