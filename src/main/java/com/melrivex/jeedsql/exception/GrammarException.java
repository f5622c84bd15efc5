package com.melrivex.jeedsql.exception;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.Tree;

/**
 * 语法分析和词法分析时出现错误抛出的异常
 */
public class GrammarException extends JsqlException {

	private static final long serialVersionUID = -5677170036222913487L;

	private int rowIndex = 0; //行号（从1开始）
	private int colIndex = 0; //列号（从1开始）
	
	/**
	 * 创建异常
	 * @param code	异常代码
	 * @param token	解析时的Token
	 * @param parameters 参数列表
	 */
	public GrammarException(String code, Token token, Object... parameters) {
		super(code, parameters);
		// ANTLR lines are already 1-based but character positions start at 0, so adding 1 makes
		// the column 1-based like the row.
		setPosition(token.getLine(), token.getCharPositionInLine()+1);
	}
	
	/**
	 * 创建异常
	 * @param code	异常代码
	 * @param treeNode	异常语法树节点
	 * @param parameters 参数列表
	 */
	public GrammarException(String code, Tree treeNode, Object... parameters) {
		super(code, parameters);
		setPosition(treeNode.getLine(), treeNode.getCharPositionInLine()+1);
	}
	
	/**
	 * 创建异常
	 * @param code	异常代码
	 * @param e	原始异常
	 * @param parameters	参数
	 */
	public GrammarException(String code, RecognitionException e, Object... parameters) {
		super(code, e, parameters);
		// The recognition exception carries its own line and 0-based column. The column is shifted
		// by 1 here in the same way.
		setPosition(e.line, e.charPositionInLine + 1);
	}
	
	/**
	 * 获取错误行号（从1开始）
	 * @return
	 */
	public int getRowIndex() {
		return rowIndex;
	}

	/**
	 * 设置错误行号（从1开始）
	 * @param rowIndex
	 */
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	/**
	 * 获取错误列号（从1开始）
	 * @return
	 */
	public int getColIndex() {
		return colIndex;
	}

	/**
	 * 设置错误列号（从1开始）
	 * @param colIndex
	 */
	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	/**
	 * 返回异常描述
	 */
	@Override
	public String getMessage() {
		// The position is prefixed to the base message. For example, row 3 and column 15 give
		// "[3,15] " followed by the message.
		return "[" + rowIndex + "," + colIndex + "] " + super.getMessage();
	}

	private void setPosition(int rowIndex, int colIndex) {
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
	}

}
