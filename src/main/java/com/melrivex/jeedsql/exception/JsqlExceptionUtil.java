/*
 * Translates ANTLR 3 recognition errors from the lexer, parser and tree parser into
 * GrammarException objects that carry a JsqlExceptionCode and display texts as message parameters.
 * getLexerException handles the character-level error types and passes any other type to
 * getException. getTreeParserException first fills in the exception's token from the offending
 * tree node, then also delegates to getException. Each result takes its position from the
 * RecognitionException's line and column, and GrammarException adds one to the column to make it
 * 1-based.
 */
package com.melrivex.jeedsql.exception;

import com.melrivex.jeedsql.constant.JsqlExceptionCode;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.FailedPredicateException;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedNotSetException;
import org.antlr.runtime.MismatchedRangeException;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.MismatchedTreeNodeException;
import org.antlr.runtime.MissingTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.UnwantedTokenException;
import org.antlr.runtime.tree.TreeAdaptor;
import org.antlr.runtime.tree.TreeNodeStream;
import org.antlr.runtime.tree.TreeParser;

/**
 * JsqlException工具类
 */
public class JsqlExceptionUtil {
	
	/**
	 * Looks up a token type's display name in the recognizer's token-name table. EOF is handled
	 * separately because ANTLR gives it type -1, which cannot index the array.
	 */
	private static String getTokenName(BaseRecognizer recognizer, int tokenType) {
		return (tokenType==Token.EOF) ? "EOF" : recognizer.getTokenNames()[tokenType];
	}

	/**
	 * 获取语法分析异常
	 * @param recognizer 解析器
	 * @param e	原始异常
	 * @return
	 */
	public static GrammarException getException(BaseRecognizer recognizer, RecognitionException e) {
		// UnwantedTokenException and MissingTokenException are subclasses of
		// MismatchedTokenException in ANTLR, so they must be tested before it; otherwise they
		// would be reported under the generic MISMATCHED_TOKEN code.
		if(e instanceof UnwantedTokenException) {
			UnwantedTokenException ute = (UnwantedTokenException)e;
			String expecting = getTokenName(recognizer, ute.expecting);
			String extra = recognizer.getTokenErrorDisplay(ute.getUnexpectedToken());
			return new GrammarException(JsqlExceptionCode.UNWANTED_TOKEN, e, expecting, extra);
		} else if(e instanceof MissingTokenException) {
			MissingTokenException mte = (MissingTokenException)e;
			String expecting = getTokenName(recognizer, mte.expecting);
			String position = recognizer.getTokenErrorDisplay(e.token);
			return new GrammarException(JsqlExceptionCode.MISSING_TOKEN, e, expecting, position);
		} else if(e instanceof MismatchedTokenException) {
			MismatchedTokenException mte = (MismatchedTokenException)e; 
			String expecting = getTokenName(recognizer, mte.expecting);
			String mismatched = recognizer.getTokenErrorDisplay(e.token);
			return new GrammarException(JsqlExceptionCode.MISMATCHED_TOKEN, e, expecting, mismatched);
		} else if(e instanceof MismatchedTreeNodeException) {
			MismatchedTreeNodeException mtne = (MismatchedTreeNodeException)e;
			String expecting = getTokenName(recognizer, mtne.expecting);
			// The raw offending node is passed as the second parameter, not a display string.
			return new GrammarException(JsqlExceptionCode.MISMATCHED_TREENODE, e, expecting, mtne.node);
		} else if(e instanceof NoViableAltException) {
			String position = recognizer.getTokenErrorDisplay(e.token);
			return new GrammarException(JsqlExceptionCode.NO_VIABLE_ALT, e, position);
		} else if(e instanceof EarlyExitException) {
			String position = recognizer.getTokenErrorDisplay(e.token);
			return new GrammarException(JsqlExceptionCode.EARLY_EXIT, e, position);
		} else if(e instanceof MismatchedSetException) {
			MismatchedSetException mse = (MismatchedSetException)e;
			String mismatched = recognizer.getTokenErrorDisplay(e.token);
			// The expected set object itself is the first parameter, so its string form appears in
			// the message.
			return new GrammarException(JsqlExceptionCode.MISMATCHED_SET, e, mse.expecting, mismatched);
		} else if(e instanceof MismatchedNotSetException) {
			MismatchedNotSetException mse = (MismatchedNotSetException)e;
			String mismatched = recognizer.getTokenErrorDisplay(e.token);
			return new GrammarException(JsqlExceptionCode.MISMATCHED_SET, e, mse.expecting, mismatched);
		} else if(e instanceof FailedPredicateException) {
			FailedPredicateException fpe = (FailedPredicateException)e;
			// Reports the rule name and predicate text instead of a token position.
			return new GrammarException(JsqlExceptionCode.FAIL_PREDICATE, e, fpe.ruleName, fpe.predicateText);
		} else {
			// Any other subtype is not turned into a GrammarException; the JsqlException thrown
			// here carries the original as its cause.
			throw new JsqlException("unhandled RecognitionException", e);
		}
	}
	
	/**
	 * 获取词法分析异常
	 * @param lexer 词法分析器
	 * @param e	原始异常
	 * @return
	 */
	public static GrammarException getLexerException(Lexer lexer, RecognitionException e) {
		// In the lexer the offending input is a character (e.c), not a token, so the texts come
		// from getCharErrorDisplay.
		if(e instanceof MismatchedTokenException) {
			MismatchedTokenException mte = (MismatchedTokenException)e; 
			String expecting = lexer.getCharErrorDisplay(mte.expecting);
			String mismatched = lexer.getCharErrorDisplay(e.c);
			return new GrammarException(JsqlExceptionCode.MISMATCHED_CHARACTER, e, expecting, mismatched);
		} else if(e instanceof NoViableAltException) {
			String position = lexer.getCharErrorDisplay(e.c);
			return new GrammarException(JsqlExceptionCode.LEXER_NO_VIABLE_ALT, e, position);
		} else if(e instanceof EarlyExitException) {
			String position = lexer.getCharErrorDisplay(e.c);
			return new GrammarException(JsqlExceptionCode.LEXER_EARLY_EXIT, e, position);
		} else if(e instanceof MismatchedNotSetException) {
			MismatchedNotSetException mse = (MismatchedNotSetException)e;
			String mismatched = lexer.getCharErrorDisplay(e.c);
			return new GrammarException(JsqlExceptionCode.LEXER_MISMATCHED_SET, e, mse.expecting, mismatched);
		} else if(e instanceof MismatchedSetException) {
			MismatchedSetException mse = (MismatchedSetException)e;
			String mismatched = lexer.getCharErrorDisplay(e.c);
			return new GrammarException(JsqlExceptionCode.LEXER_MISMATCHED_SET, e, mse.expecting, mismatched);
		} else if(e instanceof MismatchedRangeException) {
			MismatchedRangeException mre = (MismatchedRangeException)e;
			// A range mismatch is reported as a set mismatch, with the expected text built from
			// both bound characters joined by "..".
			String expecting = lexer.getCharErrorDisplay(mre.a) + ".." + lexer.getCharErrorDisplay(mre.b);
			String mismatched = lexer.getCharErrorDisplay(e.c);
			return new GrammarException(JsqlExceptionCode.LEXER_MISMATCHED_SET, e, expecting, mismatched);
		} else {
			// Other types, such as FailedPredicateException, go through the parser mapping, which
			// works because a Lexer is also a BaseRecognizer.
			return getException(lexer, e);
		}
	}
	
	/**
	 * 语义分析（树解析）异常
	 * @param parser 树解析器
	 * @param e	原始异常
	 * @return
	 */
	public static GrammarException getTreeParserException(TreeParser parser, RecognitionException e) {
		TreeNodeStream input = (TreeNodeStream)e.input;
        TreeAdaptor adaptor = input.getTreeAdaptor();
        // Tree parser errors record the offending node rather than a token; copying the node's
        // token into e.token lets getException call getTokenErrorDisplay as it does for the
        // parser.
        e.token = adaptor.getToken(e.node);
        if ( e.token == null ) { // could be an UP/DOWN node
        	// Imaginary nodes such as UP and DOWN carry no token, so one is built from the node's
        	// type and text.
        	e.token = new CommonToken(adaptor.getType(e.node), adaptor.getText(e.node));
        }
        
        return getException(parser, e);
	}

}
