package com.melrivex.jeedsql.translator;

import com.melrivex.jeedsql.routine.RoutineArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JSQL SQL翻译结果
 */
public class TranslationResult {
	/**
	 * A placeholder match carries the original parameter index as the captured digits.
	 */
	private static final Pattern PATTERN = Pattern.compile("\\uFFFFF(\\d+)");
	private String originSql = null;
	private String resultSql = null;
	private Map<Integer, List<Integer>> paramMap = new HashMap<Integer, List<Integer>>();
	private boolean isJavaStatement = false;
	private String javaClassName = null;
	private String javaMethodName = null;
	private RoutineArgument[] javaArguments = null;

	/**
	 * 构造SQL翻译结果
	 * @param String 原始SQL
	 * @param String 结果SQL
	 */
	public TranslationResult(String originSql, String resultSql) {
		this.originSql = originSql;
		// The SQL is trimmed before scanning, so the stored result SQL is the trimmed form with
		// placeholders replaced.
		resultSql = resultSql.trim();
		Matcher m = PATTERN.matcher(resultSql);
		int index = 0;
		while (m.find()) {
			int originIndex = Integer.parseInt(m.group(1));
			if (!paramMap.containsKey(originIndex)) {
				paramMap.put(originIndex, new ArrayList<Integer>());
			}
			List<Integer> list = paramMap.get(originIndex);
			// Result indexes are 1-based and follow the order of appearance, so one original index
			// may map to several positions. For example, markers for 2, 1, 2 give {2:[1,3],
			// 1:[2]}.
			list.add(++index);
		}
		// Each marker becomes one "?", so the JDBC parameter count equals the number of markers
		// found.
		this.resultSql = m.replaceAll("?");
	}

	/**
	 * 获取原始SQL
	 * @return String 原始SQL
	 */
	public String getOriginSql() {
		return originSql;
	}

	/**
	 * 获取结果SQL
	 * @return String 结果SQL
	 */
	public String getResultSql() {
		return resultSql;
	}

	/**
	 * 获取指定原始参数索引对应的结果参数索引
	 * @param int originIndex 原始参数索引
	 * @return List<Integer> 结果参数索引列表，结果参数索引从1开始
	 */
	public List<Integer> getParameterIndex(int originIndex) {
		// Returns null for an original index that never appeared.
		return paramMap.get(originIndex);
	}

	/**
	 * 打印字符串，内容包括结果SQL及原始参数与结果参数对应关系
	 * @return String 打印字符串
	 */
	@Override
	public String toString() {
		if (paramMap.isEmpty()) {
			return resultSql;
		}
		Integer[] keys = paramMap.keySet().toArray(new Integer[paramMap.size()]);
		Arrays.sort(keys);
		StringBuilder sb = new StringBuilder();
		sb.append(resultSql).append(" (");
		for (int key : keys) {
			sb.append(key).append(":").append(paramMap.get(key)).append(",");
		}
		// Drops the trailing comma. Using the example above this gives "sql (1:[2],2:[1,3])".
		sb.deleteCharAt(sb.length() - 1).append(")");
		return sb.toString();
	}

	/**
	 * 判断是否是Java语句
	 * @return boolean 是否是Java语句
	 */
	public boolean isJavaStatement() {
		return isJavaStatement;
	}

	/**
	 * 设置是否是Java语句
	 * @param boolean isJavaStatement 是否是Java语句
	 */
	public void setJavaStatement(boolean isJavaStatement) {
		this.isJavaStatement = isJavaStatement;
	}

	/**
	 * 获取Java类名称
	 * @return String Java类名称
	 */
	public String getJavaClassName() {
		return javaClassName;
	}

	/**
	 * 设置Java类名称
	 * @param String Java类名称
	 */
	public void setJavaClassName(String javaClassName) {
		this.javaClassName = javaClassName;
	}

	/**
	 * 获取Java方法名称
	 * @return String Java方法名称
	 */
	public String getJavaMethodName() {
		return javaMethodName;
	}

	/**
	 * 设置Java方法名称
	 * @param String javaMethodName Java方法名称
	 */
	public void setJavaMethodName(String javaMethodName) {
		this.javaMethodName = javaMethodName;
	}

	/**
	 * 获取Java方法参数列表
	 * @return RoutineArgument[] Java方法参数列表
	 */
	public RoutineArgument[] getJavaArguments() {
		return javaArguments;
	}

	/**
	 * 设置Java方法参数列表
	 * @param RoutineArgument[] javaArguments Java方法参数列表
	 */
	public void setJavaArguments(RoutineArgument[] javaArguments) {
		this.javaArguments = javaArguments;
	}
}
