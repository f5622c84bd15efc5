package com.melrivex.jeedsql.dialect.rule;

import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.jeedsql.constant.JsqlConstant;
import com.melrivex.jeedsql.constant.JsqlExceptionCode;
import com.melrivex.jeedsql.dialect.property.DatabaseProperties;
import com.melrivex.jeedsql.type.DatabaseColumn;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts between Oracle column types and JeedSQL types, in both directions.
 */
public class OracleRule extends DialectRule {
	
	private static final Map<String,String> rawTypeToJsqlTypeMap = new HashMap<String,String>();
	private static final Map<String,String> jsqlTypeToRawTypeMap = new HashMap<String,String>();
	
	static{
		
		rawTypeToJsqlTypeMap.put("number", "decimal");
		rawTypeToJsqlTypeMap.put("float", "double");
		rawTypeToJsqlTypeMap.put("nchar", "char");
		rawTypeToJsqlTypeMap.put("nvarchar2", "varchar");
		rawTypeToJsqlTypeMap.put("clob", "varchar");
		rawTypeToJsqlTypeMap.put("date", "date");
				
		jsqlTypeToRawTypeMap.put("bigint", "number(20)");
		jsqlTypeToRawTypeMap.put("bit", "number(1)");
		jsqlTypeToRawTypeMap.put("char", "nchar");
		jsqlTypeToRawTypeMap.put("date", "date");
		jsqlTypeToRawTypeMap.put("decimal", "number");
		jsqlTypeToRawTypeMap.put("double", "float");
		jsqlTypeToRawTypeMap.put("int", "number(10)");
		jsqlTypeToRawTypeMap.put("time", "date"); // since Oracle date type contains time
		jsqlTypeToRawTypeMap.put("timestamp", "timestamp");
		jsqlTypeToRawTypeMap.put("uuid", "varchar(36)");
		jsqlTypeToRawTypeMap.put("varchar", "nvarchar2");
	}
	
	public String getColumnJeedSqlType(DatabaseColumn column) {

		String rawType = column.getType();
		String jsqlType = rawTypeToJsqlTypeMap.get(rawType);
		
		// A varchar2 is accepted only at length 36, where it is read as uuid; other varchar2
		// columns reach the null check and throw.
		if(rawType.equals("varchar2") && column.getLength()==36){
			jsqlType = "uuid"; 			
		}else if(rawType.equals("number")){

			int precision = column.getPrecision();
			int scale = column.getScale();
			
			// Precision 1 means bit whatever the scale, and it is tested before the int and bigint
			// precisions.
			if(precision==1){
				jsqlType = "bit";
			}else if(precision==10 && scale==0){
				jsqlType = "int";
			}else if(precision==20 && scale==0){
				jsqlType = "bigint";
			}else{
				// Oracle precision counts all digits, as JSQL's does: number(10,2) reads as
				// decimal(10,2).
				jsqlType = jsqlType + "(" + precision + "," + scale + ")"; 
			}
			
		}else if(rawType.startsWith("timestamp")){
			
			// Timestamp names may carry a suffix, so they are matched by prefix.
			jsqlType = "timestamp"; 
			
		}else if("varchar".equals(jsqlType) || "char".equals(jsqlType)){
			
			// A clob has no usable length, so it counts as 1000000, and every length is capped at
			// that value.
			long length = rawType.equals("clob") ? JsqlConstant.CHARACTER_MAX_LENGTH : column.getLength();
			jsqlType = jsqlType + '(' + Math.min(length, JsqlConstant.CHARACTER_MAX_LENGTH) + ')';
			
		}

		if(jsqlType == null){
			throw new SystemException(JsqlExceptionCode.RAW_TYPE_NOT_CONVERTABLE, column.getTable() + "." + column.getName(), rawType);
		}
		
		return jsqlType;
	}
	
	public String getColumnRawSqlType(DatabaseColumn column) {
		
		String rawType = column.getType();
		String jsqlType = rawTypeToJsqlTypeMap.get(rawType);
		
		if("clob".equals(rawType)){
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

			if(length > DatabaseProperties.getInstance("Oracle").getMaxVarcharLength()){
				// Lengths above the configured Oracle maximum become clob, which takes no length.
				rawType = "clob";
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
		// An empty default counts as no default.
		return StringUtil.isEmpty(text) ? null : text;
	}
}
