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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between SQL Server column types and JeedSQL types, and unwraps the column defaults SQL
 * Server reports.
 */
public class SqlServerRule extends DialectRule {

	private static final Logger logger = LoggerFactory.getLogger(SqlServerRule.class);

	private static final Map<String,String> rawTypeToJsqlTypeMap = new HashMap<String,String>();
	private static final Map<String,String> jsqlTypeToRawTypeMap = new HashMap<String,String>();
	
	static{
		
		rawTypeToJsqlTypeMap.put("bit", "bit");
		rawTypeToJsqlTypeMap.put("tinyint", "int");
		rawTypeToJsqlTypeMap.put("smallint", "int");
		rawTypeToJsqlTypeMap.put("int", "int");
		rawTypeToJsqlTypeMap.put("bigint", "bigint");
		rawTypeToJsqlTypeMap.put("decimal", "decimal");
		rawTypeToJsqlTypeMap.put("numeric", "decimal");
		rawTypeToJsqlTypeMap.put("float", "double");	
		rawTypeToJsqlTypeMap.put("real", "double");
		
		rawTypeToJsqlTypeMap.put("char", "char");
		rawTypeToJsqlTypeMap.put("varchar", "varchar");
		rawTypeToJsqlTypeMap.put("text", "varchar");
		rawTypeToJsqlTypeMap.put("nchar", "char");
		rawTypeToJsqlTypeMap.put("nvarchar", "varchar");
		rawTypeToJsqlTypeMap.put("ntext", "varchar");
		
		rawTypeToJsqlTypeMap.put("date", "date");		
		rawTypeToJsqlTypeMap.put("time", "time");
		rawTypeToJsqlTypeMap.put("datetime", "timestamp");
		rawTypeToJsqlTypeMap.put("smalldatetime", "timestamp");
		
		rawTypeToJsqlTypeMap.put("uniqueidentifier", "uuid");
				
		jsqlTypeToRawTypeMap.put("bigint", "bigint");
		jsqlTypeToRawTypeMap.put("bit", "bit");
		jsqlTypeToRawTypeMap.put("char", "nchar");
		// Date, time and timestamp are all written as datetime, so each of them reads back as
		// timestamp.
		jsqlTypeToRawTypeMap.put("date", "datetime");
		jsqlTypeToRawTypeMap.put("decimal", "decimal");
		jsqlTypeToRawTypeMap.put("double", "float");
		jsqlTypeToRawTypeMap.put("int", "int");
		jsqlTypeToRawTypeMap.put("time", "datetime");
		jsqlTypeToRawTypeMap.put("timestamp", "datetime");
		jsqlTypeToRawTypeMap.put("uuid", "uniqueidentifier");
		jsqlTypeToRawTypeMap.put("varchar", "nvarchar");
	}
	
	public String getColumnJeedSqlType(DatabaseColumn column) {

		String rawType = column.getType();
		String jsqlType = rawTypeToJsqlTypeMap.get(rawType);
				
		// There are no prefix or precision special cases here, so any type missing from the map
		// throws below.
		if("varchar".equals(jsqlType) || "char".equals(jsqlType)){
			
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

		if("text".equals(rawType) || "ntext".equals(rawType)){
			
			return rawType;			
			
		}else if("varchar".equals(jsqlType)){
			
			// The inspector reports a max length (-1) as 2147483647, which is written as max.
			return rawType + '(' + (column.getLength()==Integer.MAX_VALUE ? "max" : column.getLength()) + ')';
			
		}else if("char".equals(jsqlType)){
			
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

			if(length > DatabaseProperties.getInstance("SqlServer").getMaxVarcharLength()){
				// Lengths above the configured SQL Server maximum become nvarchar(max).
				rawType = "nvarchar(max)";
			}else{
				rawType += "(" + length + ")";
			}
			
		}else if(jsqlType.equals("decimal")){
			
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
		
		// Every enclosing pair of parentheses is removed, so ((0)) becomes 0.
		while(text.startsWith("(") && text.endsWith(")")){
			text = text.substring(1,text.length()-1);
		}
		
		if(FormatUtil.isNumberFormat(text)){
			
			// A trailing dot is dropped, so 1. becomes 1.
			if(text.endsWith(".")){
				text = text.substring(0,text.length()-1);
			}
			return text;
			
		}else if(text.startsWith("'")){
			
			// maybe a string
			return text;
		}else if(text.contains("(")){ 
			
			// a function
			logger.warn("default value not recognizable: " + column.getDefaultValue());
			return null;
		}else{
			// Any other bare text is kept as it is.
			return text;
		}
	}
}
