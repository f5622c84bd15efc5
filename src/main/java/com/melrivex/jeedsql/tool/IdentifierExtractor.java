/*
 * Collects the column identifiers used in a WHERE condition. The text is parsed by the JSQL lexer
 * and parser into a tree, and that tree is walked recursively. The walk collects bare single-part
 * fields, plus the second part of any field qualified by the given prefix. Inside a nested SELECT
 * only prefixed fields count. A subquery whose own FROM clause declares a table or alias equal to
 * the prefix is skipped entirely.
 */
package com.melrivex.jeedsql.tool;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.jeedsql.exception.JsqlException;
import com.melrivex.jeedsql.grammar.JsqlLexer;
import com.melrivex.jeedsql.grammar.JsqlParser;
import com.melrivex.jeedsql.grammar.JsqlTreeAdaptor;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提取WHERE子句条件中的字段标识列表及带前缀的字段标识列表
 */
public class IdentifierExtractor {
	private static final Logger logger = LoggerFactory.getLogger(IdentifierExtractor.class);

	/**
	 * 获取指定WHERE条件子句中的字段列表，包括无前缀的字段及前缀为prefix的字段
	 * @param String where WHERE条件子句
	 * @param String prefix 前缀
	 * @return String[] 符合条件的字段列表
	 */
	public static String[] extractWhereIdentifiers(String where, String prefix) {
		// Callers may pass the condition with or without the leading keyword; the whereClause
		// parser rule used below needs it, so it is added when absent.
		if (!where.trim().startsWith("where")) {
			where = "where " + where;
		}
		// Without debug logging the parse runs directly, skipping the timing bookkeeping.
		if (!logger.isDebugEnabled()) {
			return extractWhereIdentifiersInner(where, prefix);
		}
		long start = System.currentTimeMillis();
		boolean success = false;
		try {
			String[] result = extractWhereIdentifiersInner(where, prefix);
			success = true;
			return result;
		}
		finally {
			// This runs in finally, so a parse that throws is still logged, with success left
			// false.
			logger.debug("[sql analysed] success={}, time={}ms, sql={}", success, System.currentTimeMillis() - start, where);
		}
	}

	/**
	 * 获取指定WHERE条件子句中的字段列表，包括无前缀的字段及前缀为prefix的字段
	 * @param String where WHERE条件子句（需以where开头）
	 * @param String prefix 前缀
	 * @return String[] 符合条件的字段列表
	 * @see String[] IdentifierExtractor.extractWhereIdentifiers(String, String)
	 */
	public static String[] extractWhereIdentifiersInner(String where, String prefix) {
		try {
			ANTLRStringStream input = new ANTLRStringStream(where);
			JsqlLexer lexer = new JsqlLexer(input);
			TokenStream tokens = new CommonTokenStream(lexer);
			JsqlParser parser = new JsqlParser(tokens);
			parser.setTreeAdaptor(new JsqlTreeAdaptor());
			JsqlParser.whereClause_return ret = parser.whereClause();
			List<String> list = new ArrayList<String>();
			fillWhereIdentifierList(list, (CommonTree) ret.getTree(), prefix, false);
			return list.toArray(new String[list.size()]);
		}
		catch (RecognitionException e) {
			// Parse failures surface as the project's unchecked exception rather than the checked
			// ANTLR one, which is why neither public method declares throws.
			throw new JsqlException(BasicExceptionCode.UNEXPECTED, e);
		}
	}

	/**
	 * 获取指定tree节点中的字段列表
	 * @param List<String> list 已经提取到的字段列表
	 * @param CommonTree tree 待提取的子树
	 * @param String prefix 前缀filter
	 * @param boolean isSubQuery 是否处于subquery中，subquery中只提取前缀为prefix的字段
	 */
	private static void fillWhereIdentifierList(List<String> list, CommonTree tree, String prefix, boolean isSubQuery) {
		int type = tree.getType();
		// select节点
		if (type == JsqlParser.SELECT) {
			// subquery，from节点
			CommonTree from = (CommonTree) tree.getFirstChildWithType(JsqlParser.FROM);
			List<CommonTree> joinItems = new ArrayList<CommonTree>();
			for (int i = 0, count = from.getChildCount(); i < count; i++) {
				// Join nodes are flattened so that every table in the FROM list, however deeply
				// joined, is checked against the prefix.
				fillJoinItems(joinItems, (CommonTree) from.getChild(i));
			}
			for (CommonTree joinItem : joinItems) {
				// 带别名的表项
				boolean hasAlias = (joinItem.getType() == JsqlParser.TABLE_ALIAS);
				// An aliased item is compared by its alias in the second child, and a plain item
				// by its own text.
				String name = (hasAlias ? joinItem.getChild(1).getText() : joinItem.getText());
				if (name.equals(prefix)) {
					// 前缀由子查询自身定义，不再提取
					return;
				}
			}
		}

		int count = tree.getChildCount();
		// Once set by a SELECT, the flag passes down to all descendants and is never cleared.
		isSubQuery |= (type == JsqlParser.SELECT);
		// 字段标识节点
		if (type == JsqlParser.FIELD) {
			String identifier = tree.getChild(0).getText();
			// Example with prefix t: at top level, a FIELD with the single child a adds a. A FIELD
			// with children t and b adds b at any depth. A FIELD with children x and b adds
			// nothing, and so does a single-child field inside a subquery.
			if (isSubQuery || count != 1) {
				if (count > 1 && identifier.equals(prefix)) {
					list.add(tree.getChild(1).getText());
				}
			}
			else {
				list.add(identifier);
			}
		}
		for (int i = 0; i < count; i++) {
			fillWhereIdentifierList(list, (CommonTree) tree.getChild(i), prefix, isSubQuery);
		}
	}

	/**
	 * 将join节点展开为表项列表
	 * @param List<CommonTree> list 已经展开的表项列表
	 * @param CommonTree tree 待展开的节点
	 */
	private static void fillJoinItems(List<CommonTree> list, CommonTree tree) {
		int type = tree.getType();
		// join节点
		if (type == JsqlParser.INNER_JOIN || type == JsqlParser.LEFT_JOIN) {
			// Both sides are expanded recursively, so a chain of joins yields its tables in child
			// order.
			fillJoinItems(list, (CommonTree) tree.getChild(0));
			fillJoinItems(list, (CommonTree) tree.getChild(1));
		}
		else {
			list.add(tree);
		}
	}
}
