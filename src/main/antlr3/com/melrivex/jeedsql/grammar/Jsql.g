/**
 * JSQL语法：词法分析与语法分析，输出语法树
 * 记号编号固定在imports/JsqlVocab.tokens中，工具类按编号识别语法树节点
 */
grammar Jsql;

options {
	output=AST;
	ASTLabelType=JsqlTree;
	tokenVocab=JsqlVocab;
	backtrack=true;
	memoize=true;
}

@header {
package com.melrivex.jeedsql.grammar;

import com.melrivex.jeedsql.exception.JsqlExceptionUtil;
import com.melrivex.jeedsql.grammar.util.JsqlFunction;
import com.melrivex.jeedsql.grammar.util.JsqlParserUtil;
import com.melrivex.jeedsql.routine.RoutineArgument;
}

@lexer::header {
package com.melrivex.jeedsql.grammar;

import com.melrivex.jeedsql.exception.JsqlExceptionUtil;
}

@lexer::members {
	private int paramCount = 0;

	/**
	 * 参数记号按出现顺序编号（从1开始）
	 */
	@Override
	public void emit(Token token) {
		super.emit(token.getType() == QUESTION ? new ParamToken(token, ++paramCount) : token);
	}

	@Override
	public void reportError(RecognitionException e) {
		throw JsqlExceptionUtil.getLexerException(this, e);
	}
}

@members {
	private String dialectName;
	private boolean javaStatement = false;
	private String javaClassName;
	private String javaMethodName;
	private RoutineArgument[] javaArguments;

	public String getDialectName() { return dialectName; }
	public void setDialectName(String dialectName) { this.dialectName = dialectName; }
	public boolean isJavaStatement() { return javaStatement; }
	public void setJavaStatement(boolean javaStatement) { this.javaStatement = javaStatement; }
	public String getJavaClassName() { return javaClassName; }
	public void setJavaClassName(String javaClassName) { this.javaClassName = javaClassName; }
	public String getJavaMethodName() { return javaMethodName; }
	public void setJavaMethodName(String javaMethodName) { this.javaMethodName = javaMethodName; }
	public RoutineArgument[] getJavaArguments() { return javaArguments; }
	public void setJavaArguments(RoutineArgument[] javaArguments) { this.javaArguments = javaArguments; }

	@Override
	public void reportError(RecognitionException e) {
		throw JsqlExceptionUtil.getException(this, e);
	}
}

// ---------------------------------------------------------------- statements

statement
	: selectStatement
	| insertStatement
	| updateStatement
	| deleteStatement
	| createTable
	| createIndex
	| dropIndex
	| alterTable
	| dropTable
	| createView
	| dropView
	| javaStatement
	;

selectStatement
	: SELECT DISTINCT? selectItem (COMMA selectItem)* FROM fromItem (COMMA fromItem)*
	  whereClause? groupBy? having? orderBy? limit?
	  -> ^(SELECT DISTINCT? ^(SELECT_ITEMS selectItem+) ^(FROM fromItem+) whereClause? groupBy? having? orderBy? limit?)
	;

selectItem
	: STAR -> ALL_COLUMNS
	| identifier DOT STAR -> ^(TABLE_ALL identifier)
	| expression (AS? identifier)? -> ^(ITEM expression identifier?)
	;

fromItem
	: (tableItem -> tableItem)
	  ( INNER? JOIN r=tableItem ON c=expression -> ^(INNER_JOIN $fromItem $r $c)
	  | LEFT OUTER? JOIN r=tableItem ON c=expression -> ^(LEFT_JOIN $fromItem $r $c)
	  )*
	;

tableItem
	: tableName AS? alias=identifier -> ^(TABLE_ALIAS tableName $alias)
	| tableName
	| LPAREN selectStatement RPAREN AS? identifier -> ^(TABLE_ALIAS ^(SUBQUERY selectStatement) identifier)
	;

whereClause
	: WHERE^ expression
	;

groupBy
	: GROUP BY expression (COMMA expression)* -> ^(GROUP_BY expression+)
	;

having
	: HAVING^ expression
	;

orderBy
	: ORDER BY orderItem (COMMA orderItem)* -> ^(ORDER_BY orderItem+)
	;

orderItem
	: expression (ASC | d=DESC)? -> ^(ORDER_ITEM expression $d?)
	;

limit
	: LIMIT^ INTEGER
	;

insertStatement
	: INSERT INTO t=tableName SET c+=identifier EQ v+=expression (COMMA c+=identifier EQ v+=expression)*
	  -> ^(INSERT $t ^(COLUMNS $c+) ^(VALUES $v+))
	| INSERT INTO t=tableName (LPAREN c+=identifier (COMMA c+=identifier)* RPAREN)?
	  ( VALUES LPAREN v+=expression (COMMA v+=expression)* RPAREN -> ^(INSERT $t ^(COLUMNS $c+)? ^(VALUES $v+))
	  | selectStatement -> ^(INSERT_SELECT $t ^(COLUMNS $c+)? selectStatement)
	  )
	;

updateStatement
	: UPDATE tableName SET assignment (COMMA assignment)* whereClause? -> ^(UPDATE tableName assignment+ whereClause?)
	;

assignment
	: identifier EQ expression -> ^(ASSIGN identifier expression)
	;

deleteStatement
	: DELETE FROM tableName whereClause? -> ^(DELETE tableName whereClause?)
	;

createTable
@after { JsqlParserUtil.rebuildCreateTableTree(this, $createTable.tree); }
	: CREATE TABLE tableName LPAREN columnDefinition (COMMA columnDefinition)* (COMMA tableConstraint)* RPAREN
	  -> ^(CREATE_TABLE tableName ^(COLUMN_DEFS columnDefinition+) ^(CONSTRAINTS tableConstraint+)?)
	;

columnDefinition
@after { $name.tree.getToken().setType(ID); }
	: name=identifier dataType columnConstraints? -> ^(COLUMN_DEF identifier dataType columnConstraints?)
	;

dataType
@after { JsqlParserUtil.rebuildDataTypeTree(this, $dataType.tree); }
	: ID (LPAREN precision (COMMA precision)* RPAREN)? -> ^(DATA_TYPE ID precision*)
	;

precision
	: INTEGER
	| s=SIZE { $s.setText(JsqlParserUtil.calculatePrecision($s.text)); $s.setType(INTEGER); }
	;

columnConstraints
@after { JsqlParserUtil.rebuildColumnConstraintsTree(this, $columnConstraints.tree); }
	: columnConstraint+ -> ^(CONSTRAINTS columnConstraint+)
	;

columnConstraint
	: DEFAULT^ defaultValue
	| n=NOT NULL -> NOT_NULL[$n]
	| UNIQUE
	| p=PRIMARY KEY -> PRIMARY_KEY[$p]
	;

defaultValue
	: literal
	| MINUS (i=INTEGER | i=DECIMAL_LIT) -> ^(NEGATE $i)
	;

tableConstraint
	: p=PRIMARY KEY LPAREN identifier (COMMA identifier)* RPAREN -> ^(PRIMARY_KEY[$p] identifier+)
	| UNIQUE LPAREN identifier (COMMA identifier)* RPAREN -> ^(UNIQUE identifier+)
	;

createIndex
	: CREATE UNIQUE? INDEX n=identifier ON t=tableName LPAREN indexColumn (COMMA indexColumn)* RPAREN
	  -> ^(CREATE_INDEX UNIQUE? $n $t indexColumn+)
	;

indexColumn
	: identifier (ASC | d=DESC)? -> ^(INDEX_COLUMN identifier $d?)
	;

dropIndex
	: DROP INDEX n=identifier (ON t=tableName)? -> ^(DROP_INDEX $n $t?)
	;

alterTable
	: ALTER TABLE t=tableName DROP COLUMN c=identifier -> ^(DROP_COLUMN $t $c)
	;

dropTable
	: DROP TABLE tableName -> ^(DROP_TABLE tableName)
	;

createView
	: CREATE VIEW tableName AS selectStatement -> ^(CREATE_VIEW tableName selectStatement)
	;

dropView
	: DROP VIEW tableName -> ^(DROP_VIEW tableName)
	;

javaStatement
@after { JsqlParserUtil.handleJavaStatement(this, $javaStatement.tree); }
	: JAVA ID (DOT ID)* LPAREN (javaArgument (COMMA javaArgument)*)? RPAREN
	  -> ^(JAVA ^(JAVA_NAME ID+) javaArgument*)
	;

javaArgument
	: STRING | INTEGER | DECIMAL_LIT | NULL
	;

// ---------------------------------------------------------------- expressions

expression
	: andExpression (OR^ andExpression)*
	;

andExpression
	: notExpression (AND^ notExpression)*
	;

notExpression
	: NOT^ notExpression
	| predicate
	;

predicate
	: EXISTS LPAREN selectStatement RPAREN -> ^(EXISTS selectStatement)
	| (a=concatExpression -> $a)
	  ( op=(EQ | NE | NE2 | LT | LE | GT | GE) b=concatExpression -> ^($op $predicate $b)
	  | IS NULL -> ^(IS_NULL $predicate)
	  | IS NOT NULL -> ^(IS_NOT_NULL $predicate)
	  | IN inList -> ^(IN $predicate inList)
	  | NOT IN inList -> ^(NOT_IN $predicate inList)
	  | LIKE b=concatExpression -> ^(LIKE $predicate $b)
	  | NOT LIKE b=concatExpression -> ^(NOT_LIKE $predicate $b)
	  | BETWEEN b=concatExpression AND c=concatExpression -> ^(BETWEEN $predicate $b $c)
	  | NOT BETWEEN b=concatExpression AND c=concatExpression -> ^(NOT_BETWEEN $predicate $b $c)
	  )?
	;

inList
	: LPAREN selectStatement RPAREN -> ^(SUBQUERY selectStatement)
	| LPAREN expression (COMMA expression)* RPAREN -> ^(PAREN expression+)
	;

concatExpression
	: additiveExpression (CONCAT^ additiveExpression)*
	;

additiveExpression
	: multiplicativeExpression ((PLUS^ | MINUS^) multiplicativeExpression)*
	;

multiplicativeExpression
	: unaryExpression ((STAR^ | DIVIDE^) unaryExpression)*
	;

unaryExpression
	: MINUS unaryExpression -> ^(NEGATE unaryExpression)
	| primary
	;

primary
	: literal
	| QUESTION
	| caseExpression
	| functionCall
	| field
	| LPAREN selectStatement RPAREN -> ^(SUBQUERY selectStatement)
	| LPAREN expression RPAREN -> ^(PAREN expression)
	;

literal
	: s=STRING { JsqlParserUtil.processString(this, (JsqlTree) adaptor.create($s)); }
	| INTEGER
	| DECIMAL_LIT
	| NULL
	;

caseExpression
	: CASE (WHEN w+=expression THEN t+=expression)+ (ELSE e=expression)? END
	  -> ^(CASE ^(WHEN $w $t)+ ^(ELSE $e)?)
	;

functionCall
@after { JsqlFunction.validate(this, $functionCall.tree); }
	: ID (DOT ID)* LPAREN s=STAR { JsqlParserUtil.checkCount(input.LT(-3).getText(), $s); } RPAREN
	  -> ^(FUNCTION ^(FUNCTION_NAME ID+) STAR)
	| ID (DOT ID)* LPAREN (expression (COMMA expression)*)? RPAREN
	  -> ^(FUNCTION ^(FUNCTION_NAME ID+) expression*)
	;

field
	: identifier (DOT identifier)? -> ^(FIELD identifier+)
	;

// a table or view name, optionally qualified by its schema
tableName
	: identifier (DOT^ identifier)?
	;

identifier
@after { JsqlParserUtil.removeIdQuote(this, $identifier.tree); }
	: ID
	| QUOTED_ID
	;

// ---------------------------------------------------------------- lexer

// keywords (lowercase only) and operators, before ID so that they win over it
ALTER : 'alter';
AND : 'and';
AS : 'as';
ASC : 'asc';
BETWEEN : 'between';
BY : 'by';
CASE : 'case';
COLUMN : 'column';
CREATE : 'create';
DEFAULT : 'default';
DELETE : 'delete';
DESC : 'desc';
DISTINCT : 'distinct';
DROP : 'drop';
ELSE : 'else';
END : 'end';
EXISTS : 'exists';
FROM : 'from';
GROUP : 'group';
HAVING : 'having';
IN : 'in';
INDEX : 'index';
INNER : 'inner';
INSERT : 'insert';
INTO : 'into';
IS : 'is';
JAVA : 'java';
JOIN : 'join';
KEY : 'key';
LEFT : 'left';
LIKE : 'like';
LIMIT : 'limit';
NOT : 'not';
NULL : 'null';
ON : 'on';
OR : 'or';
ORDER : 'order';
OUTER : 'outer';
PRIMARY : 'primary';
SELECT : 'select';
SET : 'set';
TABLE : 'table';
THEN : 'then';
UNIQUE : 'unique';
UPDATE : 'update';
VALUES : 'values';
VIEW : 'view';
WHEN : 'when';
WHERE : 'where';
LPAREN : '(';
RPAREN : ')';
COMMA : ',';
DOT : '.';
STAR : '*';
PLUS : '+';
MINUS : '-';
DIVIDE : '/';
CONCAT : '||';
EQ : '=';
NE : '<>';
NE2 : '!=';
LT : '<';
LE : '<=';
GT : '>';
GE : '>=';
QUESTION : '?';

STRING
	: '\'' (~'\'' | '\'\'')* '\''
	;

QUOTED_ID
	: '"' (~'"')+ '"'
	| '`' (~'`')+ '`'
	| '[' (~']')+ ']'
	;

ID
	: (LETTER | '_' | '~') (LETTER | DIGIT | '_' | '~' | '$' | '#')*
	;

INTEGER
	: DIGIT+
	  ( ('.' DIGIT) => '.' DIGIT+ { $type = DECIMAL_LIT; }
	  | ('K' | 'M' | 'G' | 'k' | 'm' | 'g') { $type = SIZE; }
	  )?
	;

WS
	: (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; }
	;

fragment DIGIT
	: '0'..'9'
	;

fragment LETTER
	: 'a'..'z' | 'A'..'Z' | '\u0080'..'\ufffe'
	;
