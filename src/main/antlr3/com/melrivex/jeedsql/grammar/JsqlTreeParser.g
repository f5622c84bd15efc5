/**
 * JSQL语法树转换：按方言模板组输出SQL
 */
tree grammar JsqlTreeParser;

options {
	tokenVocab=Jsql;
	ASTLabelType=CommonTree;
	output=template;
}

@header {
package com.melrivex.jeedsql.grammar;

import com.melrivex.jeedsql.exception.JsqlExceptionUtil;

import java.util.List;
}

@members {
	@Override
	public void reportError(RecognitionException e) {
		throw JsqlExceptionUtil.getTreeParserException(this, e);
	}

	/**
	 * 函数调用：已注册函数用模板fn_<名称>，参数依次为a、b、c；未注册函数原样输出
	 */
	private StringTemplate function(List<?> names, List<?> args) {
		StringBuilder name = new StringBuilder();
		for (Object part : names) {
			name.append(name.length() > 0 ? "." : "").append(part);
		}
		String templateName = "fn_" + name;
		if (!templateLib.isDefined(templateName)) {
			StringTemplate st = templateLib.getInstanceOf("call");
			st.setAttribute("name", name.toString());
			st.setAttribute("args", args);
			return st;
		}
		StringTemplate st = templateLib.getInstanceOf(templateName);
		String[] attributes = { "a", "b", "c" };
		for (int i = 0; i < args.size(); i++) {
			st.setAttribute(attributes[i], args.get(i));
		}
		return st;
	}
}

statement
	: s=selectStatement -> {$s.st}
	| ^(INSERT t=tableName (^(COLUMNS (c+=identifier)+))? ^(VALUES (v+=expression)+))
	  -> insert(table={$t.st}, columns={$c}, values={$v})
	| ^(INSERT_SELECT t=tableName (^(COLUMNS (c+=identifier)+))? s=selectStatement)
	  -> insertSelect(table={$t.st}, columns={$c}, select={$s.st})
	| ^(UPDATE t=tableName (a+=assignment)+ w=whereClause?) -> update(table={$t.st}, assignments={$a}, where={$w.st})
	| ^(DELETE t=tableName w=whereClause?) -> delete(table={$t.st}, where={$w.st})
	| ^(CREATE_TABLE t=tableName ^(COLUMN_DEFS (d+=columnDefinition)+) (^(CONSTRAINTS (k+=tableConstraint)+))?)
	  -> createTable(table={$t.st}, columns={$d}, constraints={$k})
	| ^(CREATE_INDEX u=UNIQUE? n=identifier t=tableName (c+=indexColumn)+)
	  -> createIndex(unique={$u != null}, name={$n.st}, table={$t.st}, columns={$c})
	| ^(DROP_INDEX n=identifier t=tableName?) -> dropIndex(name={$n.st}, table={$t.st})
	| ^(DROP_COLUMN t=tableName col=identifier) -> dropColumn(table={$t.st}, column={$col.st})
	| ^(DROP_TABLE t=tableName) -> dropTable(table={$t.st})
	| ^(CREATE_VIEW n=tableName s=selectStatement) -> createView(name={$n.st}, select={$s.st})
	| ^(DROP_VIEW n=tableName) -> dropView(name={$n.st})
	;

selectStatement
	: ^(SELECT d=DISTINCT? ^(SELECT_ITEMS (i+=selectItem)+) ^(FROM (f+=fromItem)+)
	    w=whereClause? g=groupBy? h=having? o=orderBy? (^(LIMIT l=INTEGER))?)
	  -> select(distinct={$d != null}, items={$i}, from={$f}, where={$w.st}, groupBy={$g.st}, having={$h.st},
	            orderBy={$o.st}, limit={$l.text})
	;

selectItem
	: ALL_COLUMNS -> text(text={"*"})
	| ^(TABLE_ALL t=identifier) -> tableAll(table={$t.st})
	| ^(ITEM e=expression a=identifier?) -> selectItem(expression={$e.st}, alias={$a.st})
	;

fromItem
	: ^(INNER_JOIN l=fromItem r=fromItem c=expression) -> join(type={"inner"}, left={$l.st}, right={$r.st}, on={$c.st})
	| ^(LEFT_JOIN l=fromItem r=fromItem c=expression) -> join(type={"left outer"}, left={$l.st}, right={$r.st}, on={$c.st})
	| ^(TABLE_ALIAS t=tableSource a=identifier) -> tableAlias(table={$t.st}, alias={$a.st})
	| t=tableName -> {$t.st}
	;

tableSource
	: t=tableName -> {$t.st}
	| ^(SUBQUERY s=selectStatement) -> paren(expression={$s.st})
	;

whereClause
	: ^(WHERE e=expression) -> where(condition={$e.st})
	;

groupBy
	: ^(GROUP_BY (e+=expression)+) -> groupBy(expressions={$e})
	;

having
	: ^(HAVING e=expression) -> having(condition={$e.st})
	;

orderBy
	: ^(ORDER_BY (i+=orderItem)+) -> orderBy(items={$i})
	;

orderItem
	: ^(ORDER_ITEM e=expression d=DESC?) -> orderItem(expression={$e.st}, desc={$d != null})
	;

assignment
	: ^(ASSIGN c=identifier e=expression) -> assignment(column={$c.st}, value={$e.st})
	;

columnDefinition
	: ^(COLUMN_DEF n=identifier t=dataType (^(CONSTRAINTS (c+=columnConstraint)+))?)
	  -> columnDefinition(name={$n.st}, type={$t.st}, constraints={$c})
	;

dataType
	: ^(DATA_TYPE n=ID (p+=INTEGER)*) -> ({"type_" + $n.text})(precisions={$p})
	;

columnConstraint
	: ^(DEFAULT e=expression) -> defaultValue(value={$e.st})
	| NOT_NULL -> notNull()
	| UNIQUE -> unique()
	| PRIMARY_KEY -> primaryKey()
	;

tableConstraint
	: ^(PRIMARY_KEY (c+=identifier)+) -> tablePrimaryKey(columns={$c})
	| ^(UNIQUE (c+=identifier)+) -> tableUnique(columns={$c})
	;

indexColumn
	: ^(INDEX_COLUMN n=identifier d=DESC?) -> indexColumn(name={$n.st}, desc={$d != null})
	;

expression
	: ^(OR a=expression b=expression) -> binary(operator={"or"}, left={$a.st}, right={$b.st})
	| ^(AND a=expression b=expression) -> binary(operator={"and"}, left={$a.st}, right={$b.st})
	| ^(NOT a=expression) -> notExpression(expression={$a.st})
	| ^(EQ a=expression b=expression) -> binary(operator={"="}, left={$a.st}, right={$b.st})
	| ^(NE a=expression b=expression) -> binary(operator={"<>"}, left={$a.st}, right={$b.st})
	| ^(NE2 a=expression b=expression) -> binary(operator={"<>"}, left={$a.st}, right={$b.st})
	| ^(LT a=expression b=expression) -> binary(operator={"<"}, left={$a.st}, right={$b.st})
	| ^(LE a=expression b=expression) -> binary(operator={"<="}, left={$a.st}, right={$b.st})
	| ^(GT a=expression b=expression) -> binary(operator={">"}, left={$a.st}, right={$b.st})
	| ^(GE a=expression b=expression) -> binary(operator={">="}, left={$a.st}, right={$b.st})
	| ^(PLUS a=expression b=expression) -> binary(operator={"+"}, left={$a.st}, right={$b.st})
	| ^(MINUS a=expression b=expression) -> binary(operator={"-"}, left={$a.st}, right={$b.st})
	| ^(STAR a=expression b=expression) -> binary(operator={"*"}, left={$a.st}, right={$b.st})
	| ^(DIVIDE a=expression b=expression) -> binary(operator={"/"}, left={$a.st}, right={$b.st})
	| ^(CONCAT a=expression b=expression) -> concat(left={$a.st}, right={$b.st})
	| ^(NEGATE a=expression) -> negate(expression={$a.st}, spaced={((CommonTree) $a.start).getType() == NEGATE})
	| ^(IS_NULL a=expression) -> isNull(expression={$a.st}, negated={false})
	| ^(IS_NOT_NULL a=expression) -> isNull(expression={$a.st}, negated={true})
	| ^(IN a=expression b=expression) -> inList(expression={$a.st}, list={$b.st}, negated={false})
	| ^(NOT_IN a=expression b=expression) -> inList(expression={$a.st}, list={$b.st}, negated={true})
	| ^(LIKE a=expression b=expression) -> like(expression={$a.st}, pattern={$b.st}, negated={false})
	| ^(NOT_LIKE a=expression b=expression) -> like(expression={$a.st}, pattern={$b.st}, negated={true})
	| ^(BETWEEN a=expression b=expression c=expression) -> between(expression={$a.st}, low={$b.st}, high={$c.st}, negated={false})
	| ^(NOT_BETWEEN a=expression b=expression c=expression) -> between(expression={$a.st}, low={$b.st}, high={$c.st}, negated={true})
	| ^(EXISTS s=selectStatement) -> exists(select={$s.st})
	| ^(CASE (^(WHEN w+=expression t+=expression))+ (^(ELSE o=expression))?) -> caseWhen(conditions={$w}, results={$t}, otherwise={$o.st})
	| ^(SUBQUERY s=selectStatement) -> paren(expression={$s.st})
	| ^(PAREN (l+=expression)+) -> paren(expression={$l})
	| ^(FIELD (f+=identifier)+) -> field(names={$f})
	| ^(FUNCTION ^(FUNCTION_NAME (n+=ID)+) STAR) -> {function($n, java.util.Collections.singletonList("*"))}
	| ^(FUNCTION ^(FUNCTION_NAME (n+=ID)+) (e+=expression)*) -> {function($n, $e == null ? new java.util.ArrayList<Object>() : $e)}
	| str=STRING -> text(text={$str.text})
	| i=INTEGER -> text(text={$i.text})
	| d=DECIMAL_LIT -> text(text={$d.text})
	| NULL -> text(text={"null"})
	| p=QUESTION -> text(text={((ParamToken) p.getToken()).getAlias()})
	;

tableName
	: ^(DOT (n+=identifier)+) -> field(names={$n})
	| t=identifier -> {$t.st}
	;

identifier
	: i=ID -> id(name={$i.text})
	| q=QUOTED_ID -> id(name={$q.text})
	;
