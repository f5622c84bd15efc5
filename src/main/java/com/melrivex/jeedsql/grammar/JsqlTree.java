/*
 * An ANTLR CommonTree node with a string-keyed attribute map that later stages can attach data to.
 * The map is created by the first setAttribute call, so reads before that return null or false.
 */
package com.melrivex.jeedsql.grammar;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;

/**
 * JeedSQL语法树结点，比ANTLR多了一个属性区
 */
public class JsqlTree extends CommonTree {
	private Map<String, Object> attributes = null;
	
	public JsqlTree() {
	}
	
	public JsqlTree(Token token) {
		super(token);
	}
	
	public JsqlTree(CommonTree tree) {
		super(tree);
	}
	
	
	/**
	 * 获取属性
	 * @param key
	 * @return
	 */
	public Object getAttribute(String key) {
		return attributes==null ? null : attributes.get(key);
	}
	
	/**
	 * 获取Boolean类型的属性值
	 * @param key
	 * @return
	 */
	public boolean getBoolean(String key) {
		// Only a stored Boolean.TRUE counts as true; a missing key or any other value, such as the
		// string "true", gives false.
		if(attributes!=null && Boolean.TRUE.equals(attributes.get(key))) {
			return true;
		}
		return false;
	}
	
	/**
	 * 设置属性值
	 * @param key
	 * @param value
	 * @return
	 */
	public Object setAttribute(String key, Object value) {
		if(attributes == null) {
			attributes = new HashMap<String, Object>();
		}
		// Returns the value previously stored under the key, or null.
		return attributes.put(key, value);
	}
}
