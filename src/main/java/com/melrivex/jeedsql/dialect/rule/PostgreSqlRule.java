package com.melrivex.jeedsql.dialect.rule;

import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.FormatUtil;
import com.melrivex.jeedsql.constant.JsqlConstant;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.dialect.property.DatabaseProperties;
import com.melrivex.jeedsql.type.DatabaseColumn;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between PostgreSQL column types and JeedSQL types, and parses the column defaults
 * PostgreSQL reports.
 */
public class PostgreSqlRule extends DialectRule {

	private static final Logger logger = LoggerFactory.getLogger(PostgreSqlRule.class);

	private static final Map<String,String> rawTypeToJsqlTypeMap = new HashMap<String,String>();
	private static final Map<String,String> jsqlTypeToRawTypeMap = new HashMap<String,String>();
	
	static{
		
		rawTypeToJsqlTypeMap.put("integer", "int");
		rawTypeToJsqlTypeMap.put("bigint", "bigint");
		rawTypeToJsqlTypeMap.put("numeric", "decimal");
		rawTypeToJsqlTypeMap.put("double precision", "double");

		rawTypeToJsqlTypeMap.put("character", "char");
		rawTypeToJsqlTypeMap.put("character varying", "varchar");
		rawTypeToJsqlTypeMap.put("text", "varchar");
		
		rawTypeToJsqlTypeMap.put("date", "date");
		rawTypeToJsqlTypeMap.put("time", "time");
		rawTypeToJsqlTypeMap.put("timestamp", "timestamp");
		
		rawTypeToJsqlTypeMap.put("uuid", "uuid");
				
		jsqlTypeToRawTypeMap.put("bigint", "bigint");
		jsqlTypeToRawTypeMap.put("bit", "numeric(1)");
		jsqlTypeToRawTypeMap.put("char", "character");
		jsqlTypeToRawTypeMap.put("date", "date");
		jsqlTypeToRawTypeMap.put("decimal", "numeric");
		jsqlTypeToRawTypeMap.put("double", "double precision");
		jsqlTypeToRawTypeMap.put("int", "integer");
		jsqlTypeToRawTypeMap.put("time", "time");
		jsqlTypeToRawTypeMap.put("timestamp", "timestamp");
		jsqlTypeToRawTypeMap.put("uuid", "uuid");
		jsqlTypeToRawTypeMap.put("varchar", "character varying");
	}
	
	public String getColumnJeedSqlType(DatabaseColumn column) {

		String rawType = column.getType();
		String jsqlType = rawTypeToJsqlTypeMap.get(rawType);
				
		// Prefix matching applies only when the exact name is not in the map. Timestamp is tested
		// before time because timestamp names also start with "time".
		if(jsqlType==null && rawType.startsWith("timestamp")){
			
			jsqlType = "timestamp"; 
			
		}else if(jsqlType==null && rawType.startsWith("time")){
			
			jsqlType = "time"; 
			
		}else if(rawType.equals("bit") || (rawType.startsWith("numeric") && column.getPrecision()==1)){
			
			jsqlType = "bit"; 
			
		}else if("varchar".equals(jsqlType) || "char".equals(jsqlType)){
			
			// Reported lengths are capped at 1000000.
			jsqlType = jsqlType + '(' + Math.min(column.getLength(), JsqlConstant.CHARACTER_MAX_LENGTH) + ')';
			
		}else if("decimal".equals(jsqlType)){
			
			jsqlType = jsqlType + '(' + column.getPrecision() + ',' + column.getScale() + ')';
			
		}

		if(jsqlType == null){
			throw new SystemException(JsqlExceptionCode.RAW_TYPE_NOT_CONVERTABLE, column.getTable() + "." + column.getName(), rawType);
		}
		
		return jsqlType;
	}
	
	public String getColumnRawSqlType(DatabaseColumn column) {
		
		String rawType = column.getType();
		String jsqlType = rawTypeToJsqlTypeMap.get(rawType);

		if("text".equals(rawType)){
			return rawType;			
		}else if("varchar".equals(jsqlType) || "char".equals(jsqlType)){
			return rawType + '(' + column.getLength() + ')';
		}else if("decimal".equals(jsqlType)){
			return rawType + '(' + column.getPrecision() + ',' + column.getScale() + ')';
		}
		
		return rawType;
	}

	protected String getColumnRawSqlType(String jsqlType, int length, int precision, int scale) {
		
		String rawType = jsqlTypeToRawTypeMap.get(jsqlType);
		if(rawType==null){
			throw new PlainSystemException("unsupported JeedSQL type: " + jsqlType);
		}
		
		if(jsqlType.equals("varchar") || jsqlType.equals("char")){

			// Lengths above the configured PostgreSQL maximum become text, which takes no length.
			if(length > DatabaseProperties.getInstance("PostgreSql").getMaxVarcharLength()){
				rawType = "text";
			}else{
				rawType += "(" + length + ")";
			}
			
		}else if(jsqlType.equals("decimal")){
			
			// With scale 0 the scale is left out, so precision 10 gives numeric(10).
			if(scale == 0){
				rawType += "(" + precision + ")";
			}else{
				rawType += "(" + precision + "," + scale + ")";
			}
			
		}
		
		return rawType;
	}

	public String getColumnJeedSqlDefaultValue(DatabaseColumn column) {
		
		String text = column.getDefaultValue();
		if (text==null) {
			return null;
		}
		
		// A plain number is already a usable default.
		if(FormatUtil.isNumberFormat(text)){
			return text;
		}
		
		// Cast defaults have the form value::type. The greedy first group splits at the last "::".
		Pattern pattern = Pattern.compile("(.+)::(.+)");
		Matcher matcher = pattern.matcher(text);
		if(matcher.matches()){
			
			String originValue = matcher.group(1);
			String extractedType = matcher.group(2);
			
			// For bit and numeric or integer casts, the first and last characters, meaning the
			// quotes, are removed. For example, '1'::bit(1) gives 1 and '5'::numeric gives 5.
			if(extractedType.matches("bit\\(\\d+\\)")){
				return originValue.substring(1,originValue.length()-1);
			}else if(extractedType.matches("[\\w ]+")){
				
				if(extractedType.contains("num") || extractedType.contains("int")){
					return originValue.substring(1,originValue.length()-1);
				}else{
					// Other casts keep the quotes, so 'abc'::character varying gives 'abc'.
					return originValue;
				}
			}
		}
		
		// Any form not handled above is logged and treated as no default.
		logger.warn("default value not recognizable: " + text);
		return null;
	}
}
