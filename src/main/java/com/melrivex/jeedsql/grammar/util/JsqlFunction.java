/*
 * Holds a static table of known function names with their allowed argument counts, and validate
 * checks one parsed function-call node against it. Names missing from the table are only logged,
 * so unknown functions still compile. A wrong argument count or an unrecognised date/time unit
 * throws GrammarException. For char, trunc and the date functions, validate rewrites the function
 * name in the node's first token. For dateadd, datediff, two-argument datetrunc and datepart it
 * also removes the unit argument, so later translation sees a single unit-specific function name.
 */
package com.melrivex.jeedsql.grammar.util;

import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.exception.GrammarException;
import com.melrivex.jeedsql.grammar.JsqlParser;
import com.melrivex.jeedsql.grammar.JsqlTree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JsqlFunction支持
 */
public class JsqlFunction {

	private static final Logger logger = LoggerFactory.getLogger(JsqlFunction.class);
	/**
	 * Each value packs the minimum count into the upper 16 bits and the maximum into the lower 16;
	 * see register.
	 */
	private static final Map<String, Integer> functions = new HashMap<String, Integer>();	//注册的合法函数(短名称, 函数参数数量)
	/**
	 * Keys include the surrounding single quotes because lookups use the argument's source text
	 * lowercased; for example, 'M' becomes 'm' and maps to month.
	 */
	private static final Map<String, String> timeParts = new HashMap<String, String>();	//定义函数datetrunc和dateadd中第一个参数datetimePart的合法参数值
	private static final Map<String, String> datePartTimeParts = new HashMap<String, String>();	//定义函数datepart中第一个参数datetimePart的合法参数值
	private static final Set<String> deprecatedFunctions = new HashSet<String>();
	static {
		timeParts.put("'year'", "year");
		timeParts.put("'y'", "year");
		timeParts.put("'month'", "month");
		timeParts.put("'m'", "month");
		timeParts.put("'day'", "day");
		timeParts.put("'d'", "day");
		timeParts.put("'hour'", "hour");
		timeParts.put("'h'", "hour");
		timeParts.put("'minute'", "minute");
		timeParts.put("'mi'", "minute");
		timeParts.put("'second'", "second");
		timeParts.put("'s'", "second");
		
		// datepart accepts every plain unit plus the combined ones, which map to a short form, for
		// example yearmonth to ym.
		datePartTimeParts.putAll(timeParts);
		datePartTimeParts.put("'yearmonth'", "ym");
		datePartTimeParts.put("'ym'", "ym");
		datePartTimeParts.put("'monthday'", "md");
		datePartTimeParts.put("'md'", "md");
		datePartTimeParts.put("'ymd'", "ymd");
		
		//统计函数
		register("avg", 1);
		register("count", 1);
		register("min", 1);
		register("max", 1);
		register("sum", 1);
		
		//数字函数
		register("int", 1);
		register("double", 1);
		register("char", 1, 2);	// char1('...'), char2('...'), char(...), etc
		register("date", 1);
		register("timestamp", 1);
		register("bitand", 2);
		register("bitor", 2);
		register("bitxor", 2);
		register("round", 1);
		register("floor", 1);
		register("ceil", 1);
		
		//字符串函数
		register("length", 1);
		register("locate", 2);
		register("replace", 3);
		register("substr", 3);
		register("lower", 1);
		register("upper", 1);
		register("lpart", 2);
		register("rpart", 2);
		register("trim", 1);
		register("ltrim", 1);
		register("rtrim", 1);
		
		//日期时间函数
		register("today", 0);
		register("now", 0);
		register("year", 1);
		register("month", 1);
		register("day", 1);
		register("hour", 1);
		register("minute", 1);
		register("second", 1);
		register("dateadd", 3);	// dateadd('year', 1, ...), dateadd_month(1, ...),etc
		register("datediff", 3); // datediff('year', dt1, dt2),datediff_month(dt1,dt2),etc
		register("datetrunc", 1, 2); // datetrunc('year', d), datetrunc_year(d),truncday(d),etc
		register("datepart", 2);	// datepart('yearmonth', d), datepart('md', d)
		register("ifnull", 2);
		
		//其它函数
		register("uuid", 0);
		
		//下面是一下历史兼容函数，这些函数因易与字段名混淆而废弃了
		register("yearmonth", 1);
		register("ym", 1);
		register("md", 1);
		register("ymd", 1);
		register("trunc", 1, 2);
		register("addyear", 2);
		register("addmonth", 2);
		register("adddate", 2);
		register("addhour", 2);
		register("addminute", 2);
		register("addsecond", 2);
		
		deprecatedFunctions.add("yearmonth");
		deprecatedFunctions.add("ym");
		deprecatedFunctions.add("md");
		deprecatedFunctions.add("ymd");
		deprecatedFunctions.add("trunc");
		deprecatedFunctions.add("addyear");
		deprecatedFunctions.add("addmonth");
		deprecatedFunctions.add("adddate");
		deprecatedFunctions.add("addhour");
		deprecatedFunctions.add("addminute");
		deprecatedFunctions.add("addsecond");
	}
	
	/**
	 * 检查函数名是否合法。
	 * 注意，由于JeedSQL设计中考虑到不同数据库中函数差异，所有的JeedSQL函数都以“_”（下划线）进行分割，
	 * 在解析函数字符串为字符串数组后，JeedSQL会试图将后缀附加到函数名（“_”后面的部分），
	 * 参数更新为“_”之前部分，后续做函数翻译时再加入。
	 * @param root
	 */
	public static void validate(JsqlParser parser, CommonTree root) {
		if(root.getType() != JsqlParser.FUNCTION) {	//只处理函数调用节点
			return;
		}
		// Child 0 is the function-name node, and every later child is one argument.
		int paramCount = root.getChildCount() - 1;	//函数中参数个数
		JsqlTree node = (JsqlTree)root.getChild(0);
		StringBuilder sb = new StringBuilder();
		// The name is the texts of the name node's children joined with dots. No registered name
		// contains a dot, so a multi-part name only triggers the warning below.
		for(CommonTree child : JsqlParserUtil.getChildren(node)) {
			if(sb.length()>0) sb.append(".");
			sb.append(child.getText());
		}
		String name = sb.toString();	//处理后的函数名
		
		//检查函数是否注册
		if(!functions.containsKey(name)) {
			logger.warn("Function '{}' cannot be recognized by JeedSQL.", name);
			return; // 不影响编译
		}
		if(deprecatedFunctions.contains(name)) {
			logger.warn("Function '{}' is deprecated. View the JeedSQL manual to find a replacement.", name);
		}
		
		//检查函数参数个数是否合法
		int minParamCount, maxParamCount, packed;
		packed = functions.get(name);
		// Unpacks the counts. For char, registered as 1 to 2, the stored value is 65538, so
		// 65538>>16 = 1 and 65538 & 0xffff = 2.
		minParamCount = packed >> 16;
		maxParamCount = packed & 0xffff;
		if(paramCount<minParamCount || paramCount>maxParamCount) { 
			// The range text is a single number when both bounds are equal; otherwise it reads
			// like "1 ~ 2".
			String range = (minParamCount==maxParamCount) ? String.valueOf(minParamCount) : minParamCount + " ~ " + maxParamCount;
			throw new GrammarException(JsqlExceptionCode.ARGUMENT_COUNT_INVALID, root.getChild(0), name, range);
		}
		
		//获取相应的token，这是我们主要操作的目标
		Token token = ((JsqlTree)node.getChild(0)).getToken();
		String paramValue1 = null;	//第一个参数文本值
		// param1 and param2 stay null when absent. The count check above guarantees them for every
		// branch that uses them without a null test.
		JsqlTree param1 = (paramCount<1) ? null : (JsqlTree)root.getChild(1);
		JsqlTree param2 = (paramCount<2) ? null : (JsqlTree)root.getChild(2);
		
		//各种函数的处理
		if(name.equals("char") && param2!=null) {
			// Only a literal second argument of 1 or 2 renames the function, and that argument
			// stays in the tree.
			if(param2.getText().equals("1")) {	//char1(...)
				token.setText("char1");
			} else if(param2.getText().equals("2")) {	//char2(...)
				token.setText("char2");
			}
		} else if(name.equals("trunc")) {
			if(param2==null) {	//没有第二个参数的【trunc】函数等价于【truncday】函数
				token.setText("truncday");
			} else {	//对于trunc日期时间函数，修改函数表示为“trunc<timepart>”，例如trunc(d,'year')表示为truncyear(d)
				// For example, trunc(d, 'year') gets the text truncyear and keeps both arguments.
				String postfix = timeParts.get(param2.getText().toLowerCase());
				if(postfix == null) throw new GrammarException(JsqlExceptionCode.INVALID_DATETIME_PART, param2.getToken(), param2.getText());
				token.setText("trunc" + postfix);
			}
		} else if(name.equals("dateadd") || name.equals("datediff")) {
			// Errors are thrown before the tree changes. For example, dateadd('m', 1, d) becomes
			// dateadd_month with arguments (1, d) once child 1 is deleted.
			paramValue1 = param1.getText().toLowerCase();
			String postfix = timeParts.get(paramValue1);
			if(postfix == null) throw new GrammarException(JsqlExceptionCode.INVALID_DATETIME_PART, param1.getToken(), param1.getText());
			token.setText(name + "_" + postfix);
			root.deleteChild(1);
		} else if(name.equals("datetrunc")) {
			// A single argument is the date itself, so nothing is removed and the day unit is
			// implied.
			if(paramCount == 1) {	//datetrunc(d)<=>datetrunc_day(d)
				token.setText(name + "_day");
			} else {
				String postfix = timeParts.get(param1.getText().toLowerCase());
				if(postfix == null) throw new GrammarException(JsqlExceptionCode.INVALID_DATETIME_PART, param1.getToken(), param1.getText());
				token.setText(name + "_" + postfix);
				root.deleteChild(1);
			}
		} else if(name.equals("datepart")) {  // datepart('yearmonth', d)<=>datepart_ym(d), datepart('y', d)<=>year(d)
			paramValue1 = param1.getText().toLowerCase();
			String postfix = datePartTimeParts.get(paramValue1);
			if(postfix == null) throw new GrammarException(JsqlExceptionCode.INVALID_DATETIME_PART, param1.getToken(), param1.getText());
			// A plain unit turns the call into the matching single-unit function, so datepart('y',
			// d) becomes year(d); a combined unit gives, for example, datepart_ym(d).
			if(timeParts.containsKey(paramValue1)) {	// datepart('y', d)
				token.setText(timeParts.get(paramValue1));
			} else {	// datepart('ym', d)
				token.setText(name + "_" + postfix);
			}
			// The unit argument is removed in both cases, leaving only the date.
			root.deleteChild(1);
		}
	}
	
	//注册函数
	private static void register(String name, int paramCount) {
		register(name, paramCount, paramCount);
	}
	//注册函数
	private static void register(String name, int minParamCount, int maxParamCount) {
		// Packs both bounds into one int; unpacking restores them only while each bound stays
		// below 65536.
		functions.put(name, (minParamCount<<16)+maxParamCount);
	}
}
