/*
 * Static helpers called from parser actions that check ANTLR syntax trees and rewrite them in
 * place. Data type nodes are range-checked first and then adjusted to the current dialect's
 * DatabaseProperties. Column and table constraint nodes gain implied NOT_NULL entries, are checked
 * for duplicate keys and are put into one fixed order. Other helpers strip quotes from
 * identifiers, escape string literals per dialect, and turn a Java routine call into a class name,
 * method name and typed arguments stored on the parser. Rewrites change token text and child lists
 * of the given nodes directly rather than building new trees.
 */
package com.melrivex.jeedsql.grammar.util;

import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.dialect.DialectNames;
import com.melrivex.jeedsql.dialect.property.DatabaseProperties;
import com.melrivex.jeedsql.exception.GrammarException;
import com.melrivex.jeedsql.grammar.JsqlParser;
import com.melrivex.jeedsql.grammar.JsqlTree;
import com.melrivex.jeedsql.routine.RoutineArgument;
import com.melrivex.jeedsql.routine.RoutineRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;
import org.antlr.runtime.tree.TreeAdaptor;

/**
 * JSQL Parser工具类
 * @see JsqlParser
 */
public class JsqlParserUtil {
    /**
     * Lower-case type names accepted by checkDataType; the lookup is case-sensitive.
     */
    private static Set<String> dataTypes = new HashSet<String>();

    static {
        dataTypes.add("bit");
        dataTypes.add("int");
        dataTypes.add("bigint");
        dataTypes.add("double");
        dataTypes.add("decimal");
        dataTypes.add("char");
        dataTypes.add("varchar");
        dataTypes.add("date");
        dataTypes.add("time");
        dataTypes.add("timestamp");
        dataTypes.add("uuid");
    }

    private JsqlParserUtil() {
    }

    /**
     * 将以K/M/G为单位的大小转换为以字节为单位的大小
     * @param kmgPrecision 以K/M/G为单位的大小
     * @return 以字节为单位的大小
     */
    public static String calculatePrecision(String kmgPrecision) {
        // The last character is the unit and everything before it is the count, e.g. "16M" gives
        // count 16 and unit M, which becomes 16 × 1048576 = 16777216; a count that does not parse
        // as an int throws NumberFormatException.
        String length = kmgPrecision.substring(0, kmgPrecision.length() - 1);
        String unit = kmgPrecision.substring(kmgPrecision.length() - 1);

        char keychar = unit.toUpperCase().charAt(0);
        int bytes;
        if (keychar == 'K') {
            bytes = 1024;
        } else if (keychar == 'M') {
            bytes = 1024 * 1024;
        } else {
            // Any unit letter other than K or M is scaled as G.
            bytes = 1024 * 1024 * 1024;
        }
        // A product beyond the int range gives the largest int, which every range check refuses.
        return Math.min((long) bytes * Integer.parseInt(length), Integer.MAX_VALUE) + "";

    }

    /**
     * 对数据类型tree进行重新构造
     * @param parser 解析器
     * @param root 数据类型语法树
     */
    public static void rebuildDataTypeTree(JsqlParser parser, JsqlTree root) {
        // Child 0 holds the type name and the remaining children hold the numeric precisions, e.g.
        // decimal(10,2) yields type decimal and precisions {10, 2}.
        String type = root.getChild(0).getText();
        int[] precisions = new int[root.getChildCount() - 1];
        for (int i = 0; i < precisions.length; i++) {
            precisions[i] = Integer.parseInt(root.getChild(i + 1).getText());
        }

        // Validation runs before any dialect rewrite, so the steps below can rely on varchar
        // having exactly one precision and decimal having one or two.
        checkDataType(root, type, precisions);

        DatabaseProperties prop = DatabaseProperties.getInstance(parser.getDialectName());

        // A dialect maximum of -1 means no limit, so the type is kept; only the token text of the
        // type name changes, and the length child stays.
        if (type.equals("varchar") && (prop.getMaxVarcharLength() != -1) && precisions[0] > prop.getMaxVarcharLength()) {// 超过该数据库支持的varchar长度上限，则改为clob
            getChildToken(root, 0).setText("clob");
        }

        // For dialects whose decimal precision does not count the whole length, the first number
        // becomes the digits left of the point: decimal(10,2) becomes decimal(8,2). A one-number
        // decimal is left as written.
        if (type.equals("decimal") && (!prop.decimalPrecisionIsTotalLength()) && (precisions.length == 2)) {
            getChildToken(root, 1).setText((precisions[0] - precisions[1]) + "");
        }
    }

    /**
     * Throws GrammarException on the first rule broken. It points at the type node for an unknown
     * type or a wrong count, at the first number for a range error or for numbers on a type that
     * takes none, and at the second number for a bad scale.
     */
    private static void checkDataType(JsqlTree root, String type, int[] precisions) {
        if (!dataTypes.contains(type)) {
            throw new GrammarException(JsqlExceptionCode.INVALID_DATA_TYPE, root.getChild(0), type);
        }

        if (type.equals("char")) {
            if (precisions.length != 1) {
                throw new GrammarException(JsqlExceptionCode.PRECISION_COUNT_INVALID, root.getChild(0), type, 1);
            }
            // char length must be between 1 and 100.
            if (precisions[0] < 1 || precisions[0] > 100) {
                throw new GrammarException(JsqlExceptionCode.PRECISION_OUT_OF_RANGE, root.getChild(1), type, 1, 100);
            }
        } else if (type.equals("varchar")) {
            if (precisions.length != 1) {
                throw new GrammarException(JsqlExceptionCode.PRECISION_COUNT_INVALID, root.getChild(0), type, 1);
            }
            // varchar allows 1 up to 1073741824 (2^30) characters; whether it later becomes clob
            // depends on the dialect limit.
            if (precisions[0] < 1 || precisions[0] > 1024 * 1024 * 1024) {
                throw new GrammarException(JsqlExceptionCode.PRECISION_OUT_OF_RANGE, root.getChild(1), type, 1, "1073741824(1G)");
            }
        } else if (type.equals("decimal")) {
            if (precisions.length != 1 && precisions.length != 2) {
                throw new GrammarException(JsqlExceptionCode.PRECISION_COUNT_INVALID, root.getChild(0), type, "1 ~ 2");
            }
            if (precisions[0] < 1 || precisions[0] > 30) {
                throw new GrammarException(JsqlExceptionCode.PRECISION_OUT_OF_RANGE, root.getChild(1), type, 1, 30);
            }
            if (precisions.length == 2) {
                // Scale may be 0 up to the precision, e.g. decimal(5,5) passes and decimal(5,6) is
                // refused.
                if (precisions[1] < 0 || precisions[1] > precisions[0]) {
                    throw new GrammarException(JsqlExceptionCode.SCALE_OUT_OF_RANGE, root.getChild(2));
                }
            }
        } else {
            // bit, int, bigint, double, date, time, timestamp and uuid take no numbers in
            // parentheses.
            if (precisions.length != 0) {
                throw new GrammarException(JsqlExceptionCode.PRECISION_NOT_SUPPORTED, root.getChild(1), type);
            }
        }
    }

    /**
     * 有主键或唯一键约束时补充非空约束，并对字段约束条件排序
     * @param parser 解析器
     * @param root 字段约束条件语法树
     */
    public static void rebuildColumnConstraintsTree(JsqlParser parser, CommonTree root) {
        // A column-level primary or unique key implies NOT NULL, so one is added unless present.
        // The new node is appended last; the sort below moves it into place and also rejects
        // repeated constraint types.
        if ((hasChild(root, JsqlParser.PRIMARY_KEY) || hasChild(root, JsqlParser.UNIQUE)) && (!hasChild(root, JsqlParser.NOT_NULL))) {
            TreeAdaptor adapter = parser.getTreeAdaptor();
            adapter.addChild(root, adapter.create(JsqlParser.NOT_NULL, "NOT_NULL"));
        }
        sortColumnConstraints(root);
    }

    /**
     * 对建表语句tree进行重新构造
     * @param parser 解析器
     * @param root 建表语句语法树
     */
    public static void rebuildCreateTableTree(final JsqlParser parser, CommonTree root) {
        // A table without a table-level constraint list needs no rewrite.
        Tree tableConstraints = root.getFirstChildWithType(JsqlParser.CONSTRAINTS);
        if (tableConstraints == null) {
            return;
        }

        // keyColumns collects every column named in any table-level key. keySets holds each key's
        // columns sorted and comma-joined, so UNIQUE(b,a) and PRIMARY KEY(a,b) both give "a,b" and
        // the second one is refused as a duplicate.
        Set<String> keyColumns = new HashSet<String>();
        Set<String> keySets = new HashSet<String>();
        for (Tree constraint : getChildren(tableConstraints)) {// 查找主键/唯一键
            // Other table-level constraint types are skipped.
            if (constraint.getType() != JsqlParser.PRIMARY_KEY && constraint.getType() != JsqlParser.UNIQUE) {
                continue;
            }

            List<String> list = new ArrayList<String>(constraint.getChildCount());
            for (Tree column : getChildren(constraint)) {
                keyColumns.add(column.getText());
                list.add(column.getText());
            }
            Collections.sort(list);
            if (!keySets.add(join(list))) {
                throw new GrammarException(JsqlExceptionCode.PKUQ_WITH_SAME_FIELDS, constraint);
            }
        }

        // 为主键/唯一键中的列在字段约束条件中补充非空约束
        CommonTree columnDefinitions = (CommonTree) root.getFirstChildWithType(JsqlParser.COLUMN_DEFS);
        TreeAdaptor adapter = parser.getTreeAdaptor();
        for (CommonTree columnDefinition : getChildren(columnDefinitions)) {
            String columnName = columnDefinition.getFirstChildWithType(JsqlParser.ID).getText();
            if (keyColumns.contains(columnName)) {
                CommonTree constraints = (CommonTree) columnDefinition.getFirstChildWithType(JsqlParser.CONSTRAINTS);
                if (constraints == null) {
                    // A key column without its own constraint list gets an empty one so that
                    // NOT_NULL can be attached.
                    constraints = (CommonTree) adapter.create(JsqlParser.CONSTRAINTS, "CONSTRAINTS");
                    adapter.addChild(columnDefinition, constraints);
                }
                // For a one-column table key the joined string equals the column name, so this
                // finds a column-level PRIMARY KEY or UNIQUE that repeats a table-level key on
                // that same single column, e.g. column c declared PRIMARY KEY with UNIQUE(c) at
                // table level.
                if (hasChild(constraints, JsqlParser.PRIMARY_KEY) && keySets.contains(columnName)) {
                    throw new GrammarException(JsqlExceptionCode.PKUQ_WITH_SAME_FIELDS, constraints.getFirstChildWithType(JsqlParser.PRIMARY_KEY));
                }
                if (hasChild(constraints, JsqlParser.UNIQUE) && keySets.contains(columnName)) {
                    throw new GrammarException(JsqlExceptionCode.PKUQ_WITH_SAME_FIELDS, constraints.getFirstChildWithType(JsqlParser.UNIQUE));
                }
                // Sorting after the insertion puts the added NOT_NULL in its fixed position.
                if (!hasChild(constraints, JsqlParser.NOT_NULL)) {
                    adapter.addChild(constraints, adapter.create(JsqlParser.NOT_NULL, "NOT_NULL"));
                    sortColumnConstraints(constraints);
                }
            }
        }
    }

    /**
     * Children are removed from last to first so the remaining indexes stay valid while deleting,
     * and they are collected by token type; a second node of the same type throws.
     */
    private static void sortColumnConstraints(CommonTree root) {
        Map<Integer, Tree> map = new HashMap<Integer, Tree>(4);
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            Tree constraint = (Tree) root.deleteChild(i);
            if (map.put(constraint.getType(), constraint) != null) {
                throw new GrammarException(JsqlExceptionCode.SAME_CONSTRAINT_EXISTS, constraint);
            }
        }

        // 按default、not null、unique、primary key的顺序重新添加到node中
        int[] types = new int[] { JsqlParser.DEFAULT, JsqlParser.NOT_NULL, JsqlParser.UNIQUE, JsqlParser.PRIMARY_KEY };
        for (int type : types) {
            if (map.containsKey(type)) {
                root.addChild(map.get(type));
            }
        }
    }

    /**
     * 取得语法树指定类型的子节点
     * @param parent 父节点
     * @param type 类型
     * @return 所有指定类型的子节点
     */
    public static List<JsqlTree> getChildrenByType(JsqlTree parent, int type) {
        // Looks only at direct children and keeps their order; the list is empty when none match.
        List<JsqlTree> children = new ArrayList<JsqlTree>();
        for (int i = 0, n = parent.getChildCount(); i < n; i++) {
            JsqlTree child = (JsqlTree) parent.getChild(i);
            if (child.getType() == type) {
                children.add(child);
            }
        }
        return children;
    }

    /**
     * 取得语法树指定类型的所有后代节点
     * @param ancestor 父节点
     * @param type 类型
     * @return 所有指定类型的后代节点列表
     */
    public static List<JsqlTree> getDesendentsByType(JsqlTree ancestor, int type) {
        List<JsqlTree> list = new ArrayList<JsqlTree>();
        getDesendentsByType(ancestor, type, list);
        return list;
    }

    /**
     * Depth-first in child order; a matching node is added but not searched further, so a match
     * nested inside another match is not returned.
     */
    private static void getDesendentsByType(JsqlTree ancestor, int type, List<JsqlTree> list) {
        for (int i = 0, n = ancestor.getChildCount(); i < n; i++) {
            JsqlTree child = (JsqlTree) ancestor.getChild(i);
            if (child.getType() == type) {
                list.add(child);
            } else {
                getDesendentsByType(child, type, list);
            }
        }
    }

    /**
     * Exposes the child list of the node's CommonTree form for iteration.
     */
    static List<CommonTree> getChildren(Tree parent) {
        return ((CommonTree) parent).getChildren();
    }

    private static boolean hasChild(CommonTree parent, int type) {
        if (parent.getFirstChildWithType(type) != null) {
            return true;
        }
        return false;
    }

    /**
     * Gives the token behind a child so its text can be rewritten in place.
     */
    private static Token getChildToken(Tree parent, int childIndex) {
        return ((CommonTree) parent.getChild(childIndex)).getToken();
    }

    /**
     * Joins items with commas and no spaces, e.g. [a, b] becomes "a,b".
     */
    private static String join(List<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : list) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(obj);
        }
        return sb.toString();
    }

    /**
     * 检查自动或聚集函数中星号合法性
     * @param id 函数名
     * @param star 星号
     */
    public static void checkCount(String id, Token star) {
        // The star is accepted only inside count; the name is compared case-sensitively, and any
        // other name fails at the star's token.
        if (!id.equals("count")) {
            throw new GrammarException(JsqlExceptionCode.INVALID_STAR, star);
        }
    }

    /**
     * 处理javaMethod语法树
     * @param parser 解析器
     * @param root root节点
     */
    public static void handleJavaStatement(JsqlParser parser, JsqlTree root) {
        // Child 0 holds the dotted name segments and the other children hold the arguments; e.g.
        // segments a, b, run are joined to "a.b.run", resolved by RoutineRegistry.getFullName,
        // then split at the last dot into class a.b and method run.
        JsqlTree methodTree = (JsqlTree) root.getChild(0);
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0, n = methodTree.getChildCount(); i < n; i++) {
            if (i > 0) {
                sb.append(".");
            }
            sb.append(methodTree.getChild(i).getText());
        }

        String name = sb.toString();
        String fullName = RoutineRegistry.getFullName(name);
        int index = fullName.lastIndexOf('.');
        String className = fullName.substring(0, index);
        String methodName = fullName.substring(index + 1);

        RoutineArgument[] arguments = new RoutineArgument[root.getChildCount() - 1];
        for (int i = 0; i < arguments.length; i++) {
            String value = root.getChild(i + 1).getText();
            int type = RoutineArgument.TYPE_NUMBER;
            // A quoted literal loses its outer quotes and doubled quotes become single ones, so
            // 'it''s' becomes it's of TYPE_CHAR. The word null in any case becomes a null value of
            // TYPE_NULL, and any other text is kept as written and marked TYPE_NUMBER.
            if (value.startsWith("'")) {
                value = value.substring(1, value.length() - 1).replaceAll("''", "'");
                type = RoutineArgument.TYPE_CHAR;
            } else if (value.equalsIgnoreCase("null")) {
                value = null;
                type = RoutineArgument.TYPE_NULL;
            }
            arguments[i] = new RoutineArgument(value, type);
        }

        // The parser keeps these values for its caller; nothing here checks that the class or
        // method exists.
        parser.setJavaStatement(true);
        parser.setJavaClassName(className);
        parser.setJavaMethodName(methodName);
        parser.setJavaArguments(arguments);
    }

    /**
     * 去掉表名与列名中的引号
     * @param parser 解析器
     * @param root QUOTED_ID语法树
     */
    public static void removeIdQuote(JsqlParser parser, JsqlTree root) {
        Token token = root.getToken();
        // Only QUOTED_ID tokens change, and only their first and last characters are dropped, e.g.
        // "Order" becomes Order; characters inside are kept.
        if (token.getType() == JsqlParser.QUOTED_ID) {
            String text = token.getText();
            token.setText(text.substring(1, text.length() - 1));
        }

    }

    /**
     * 处理字符串字面量的转义问题
     * @param parser 解析器
     * @param root String语法树
     */
    public static void processString(JsqlParser parser, JsqlTree root) {
        Token token = root.getToken();
        if (token.getType() == JsqlParser.STRING) {
            String text = token.getText();
            // Each backslash is doubled, e.g. a\b becomes a\\b, so that dialects accepted by
            // isMySqlFamily read it as a literal backslash; the surrounding quotes and the text
            // for other dialects stay as they are.
            if (DialectNames.isMySqlFamily(parser.getDialectName())) {// MySQL：把单个反斜杠转换为两个
                token.setText(StringUtil.replace(text, "\\", "\\\\"));
            }
        }
    }
}
