/*
 * Turns a JSQL statement into SQL for one database dialect. The text is lexed and parsed into a
 * tree, and a tree parser then renders that tree through the dialect's StringTemplate group into
 * SQL, wrapped in a TranslationResult. Statements the parser marks as Java calls skip the tree
 * stage and carry only the class, method and arguments. One instance per dialect name is created
 * lazily and cached. The JDBC entry point adds timing logs and turns grammar errors into
 * SQLException.
 */
package com.melrivex.jeedsql.translator;

import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.dialect.DialectNames;
import com.melrivex.jeedsql.exception.GrammarException;
import com.melrivex.jeedsql.grammar.JsqlLexer;
import com.melrivex.jeedsql.grammar.JsqlParser;
import com.melrivex.jeedsql.grammar.JsqlTreeAdaptor;
import com.melrivex.jeedsql.grammar.JsqlTreeParser;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTreeNodeStream;
import org.antlr.runtime.tree.Tree;
import org.antlr.stringtemplate.CommonGroupLoader;
import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateErrorListener;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.StringTemplateGroupLoader;
import org.antlr.tool.ErrorManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSQL SQL翻译器，按方言名称缓存实例
 */
public class Translator {
	private static final Logger logger = LoggerFactory.getLogger(Translator.class);

	static {
		// 注册StringTemplate模板组加载器，每种数据库方言对应一个模板组
		// 传递的文件路径为相对类路径
		String TEMPLATE_PATH = "com/melrivex/jeedsql/dialect/template";
		StringTemplateErrorListener listener = ErrorManager.getStringTemplateErrorListener();
		StringTemplateGroupLoader loader = new CommonGroupLoader(TEMPLATE_PATH, listener);
		// The class initializer runs before any instance exists, so the constructor's group lookup
		// by dialect name always resolves against this classpath directory.
		StringTemplateGroup.registerGroupLoader(loader);
	}

	/**
	 * Cache of translators keyed by dialect name; it is a plain HashMap and is touched only inside
	 * the synchronized factory method.
	 */
	private static Map<String, Translator> instances = new HashMap<String, Translator>();

	// 数据库方言名称
	private String dialectName;
	private StringTemplateGroup group;

	/**
	 * 获取指定方言标识的数据库方言翻译器
	 * @param String dialectName 方言标识
	 * @return Translator 翻译器实例
	 */
	public static synchronized Translator getInstance(String dialectName) {
		Translator instance = instances.get(dialectName);
		if (instance == null) {
			// The first request for a name loads its template group; later requests reuse that
			// instance, so each group is loaded once per dialect name.
			instance = new Translator(dialectName);
			instances.put(dialectName, instance);
		}
		return instance;
	}

	/**
	 * 构造数据库方言翻译器
	 * @param String dialectName 方言标识
	 */
	protected Translator(String dialectName) {
		this.dialectName = dialectName;
		this.group = StringTemplateGroup.loadGroup(dialectName);
	}

	/**
	 * 获取数据库方言名称
	 * @return String 方言名称
	 */
	public String getDialectName() {
		return dialectName;
	}

	/**
	 * 获取数据库产品名称
	 * @return String 数据库产品名称
	 */
	public String getDatabaseProductName() {
		return DialectNames.getProductName(dialectName);
	}

	/**
	 * 为JDBC转换JSQL语句
	 * @param String sql JSQL语句
	 * @return TranslationResult SQL翻译结果
	 */
	public TranslationResult translateForJdbc(String sql) throws SQLException {
		TranslationResult result = null;
		long start = System.currentTimeMillis();
		boolean success = false;
		try {
			sql = sql.trim();
			result = translate(sql);
			success = true;
			return result;
		}
		catch (GrammarException e) {
			// Turns grammar errors into the checked SQLException that JDBC callers expect; other
			// runtime exceptions pass through unchanged.
			throw new SQLException("SQL translation failed: " + e.getMessage(), e);
		}
		finally {
			long time = System.currentTimeMillis() - start;
			// On failure result is still null, so only the input is logged, at error level.
			if (success && logger.isDebugEnabled()) {
				logger.debug("[sql translated] success={}, time={}ms, jeedsql={}, result={}", success, time, sql, result.getResultSql());
			}
			else if (!success && logger.isErrorEnabled()) {
				logger.error("[sql translated] success={}, time={}ms, jeedsql={}", success, time, sql);
			}
		}
	}

	/**
	 * 翻译JSQL语句
	 * @param String sql JSQL语句
	 * @return TranslationResult SQL翻译结果
	 */
	public TranslationResult translate(String sql) {
		try {
			// 过滤掉后缀分号
			sql = sql.trim();
			// Every trailing semicolon is removed, so "select 1;;" is parsed as "select 1".
			while (sql.endsWith(";")) {
				sql = sql.substring(0, sql.length() - 1);
			}
			// 创建词法分析器与语法分析器
			ANTLRStringStream in = new ANTLRStringStream(sql);
			JsqlLexer lexer = new JsqlLexer(in);
			TokenStream tokens = new CommonTokenStream(lexer);
			JsqlParser parser = new JsqlParser(tokens);
			parser.setDialectName(dialectName);
			parser.setTreeAdaptor(new JsqlTreeAdaptor());
			// 开始进行语法分析，得到语法树
			JsqlParser.statement_return statementResult = parser.statement();
			// 存在未解析的多余记号时报错
			if (tokens.index() < tokens.size()) {
				Token token = tokens.get(tokens.index());
				throw new GrammarException(JsqlExceptionCode.REDUNDANT_TOKEN, token, token.getText());
			}
			// Java语句直接返回调用信息
			if (parser.isJavaStatement()) {
				String className = parser.getJavaClassName();
				String methodName = parser.getJavaMethodName();
				// This text only labels the call; callers read the class, method and arguments
				// from the fields set below.
				String resultSql = "java:" + className + "." + methodName;
				TranslationResult result = new TranslationResult(sql, resultSql);
				result.setJavaStatement(true);
				result.setJavaClassName(className);
				result.setJavaMethodName(methodName);
				result.setJavaArguments(parser.getJavaArguments());
				return result;
			}
			else {
				Tree tree = (Tree) statementResult.getTree();
				// 开始进行语法树转换，得到StringTemplate
				CommonTreeNodeStream treeNodes = new CommonTreeNodeStream(tree);
				// Gives the tree parser access to the tokens behind the tree nodes.
				treeNodes.setTokenStream(tokens);
				JsqlTreeParser treeParser = new JsqlTreeParser(treeNodes);
				// Templates come from this dialect's group, which is what makes the output SQL
				// dialect-specific.
				treeParser.setTemplateLib(group);
				JsqlTreeParser.statement_return treeResult = treeParser.statement();
				// 获取StringTemplate
				StringTemplate template = (StringTemplate) treeResult.getTemplate();
				// The TranslationResult constructor replaces the numbered parameter markers in the
				// rendered text with JDBC placeholders. It also records which original parameter
				// maps to each position.
				return new TranslationResult(sql, template.toString());
			}
		}
		catch (RuntimeException e) {
			// Unchecked exceptions, GrammarException among them, are rethrown as they are so
			// translateForJdbc can catch them. Only checked ones are wrapped below, with the
			// statement text.
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException("SQL translation failed: " + sql, e);
		}
	}
}
