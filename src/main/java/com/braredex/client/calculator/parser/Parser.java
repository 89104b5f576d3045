/*
 * Parses text, optionally continuing from a partial node, then simplifies the tree, applies
 * enrichWithPrimitiveVariable and runs its check before returning it.
 */
package com.braredex.client.calculator.parser;

import com.braredex.client.calculator.parser.node.Node;

public class Parser {

    public static Node processNode(String text, Node node) throws ParseException, CheckException {
        SynAnalyzer sa = new SynAnalyzer();
        Node expr = sa.processExpression(text, node);
        expr = expr.makeSimpler().enrichWithPrimitiveVariable();
        expr.check();
        return expr;
    }
}
