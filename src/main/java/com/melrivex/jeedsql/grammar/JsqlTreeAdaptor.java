/*
 * Makes ANTLR tree construction produce JsqlTree nodes, so parse-tree nodes can be cast to
 * JsqlTree.
 */
package com.melrivex.jeedsql.grammar;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTreeAdaptor;

/**
 * JsqlTree构造适配器
 */
public class JsqlTreeAdaptor extends CommonTreeAdaptor {
	@Override
    public Object create(Token payload) {
        return new JsqlTree(payload);
    }
}
