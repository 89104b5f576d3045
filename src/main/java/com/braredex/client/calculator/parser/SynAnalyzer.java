/*
 * Builds an expression tree from calculator text by recursive descent, reading tokens from a
 * LexAnalyzer with element as the single token of lookahead. Sums sit above products, which sit
 * above unary minus and primaries, so × and ÷ bind tighter than + and -, and binary operators
 * group to the left. An optional partial node can stand in for the first number of the text, so a
 * new input continues an existing tree.
 */
package com.braredex.client.calculator.parser;

import com.braredex.client.calculator.parser.node.ConstNode;
import com.braredex.client.calculator.parser.node.DoubleExprNode;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.calculator.parser.node.UniExprNode;
import com.braredex.client.calculator.parser.node.VariableNode;

import java.math.BigDecimal;

public class SynAnalyzer {

    LexAnalyzer la;
    /**
     * Current lookahead token; each parse method expects it on the first token of its construct
     * and leaves it on the first token after.
     */
    LexAnalyzer.ElementType element;
    /**
     * Node that replaces the first number when processExpression gets a partial; cleared once
     * used, so it is inserted only once.
     */
    Node partialResult;

    public Node processExpression(String text, Node partial) throws ParseException {
        la = new LexAnalyzer(text);
        element = la.getElement();
        // With a partial, the text must start with a number, optionally after a minus that is
        // dropped, and that number token becomes PARTIAL; with partial P, 5+3 parses as P+3.
        if (partial != null) {
            partialResult = partial;
            if (element == LexAnalyzer.ElementType.MINUS) {
                element = la.getElement();
            }
            if (element == LexAnalyzer.ElementType.NUM) {
                element = LexAnalyzer.ElementType.PARTIAL;
            } else {
                throw new ParseException();
            }
        }
        Node result = parseStatement();
        // Parsing must use up the whole text: M5.3 reads as M5 then .3, and the leftover number
        // makes this throw.
        if (element == LexAnalyzer.ElementType.END) return result;
        throw new ParseException();
    }

    private Node parseStatement() throws ParseException {
        final Node result = parseLevel0();
        return result;
    }

    /**
     * Pass-through level leading down to parseSum; it adds no rule of its own.
     */
    private Node parseLevel0() throws ParseException {
        final Node result = parseLevel1();
        return result;
    }

    private Node parseLevel1() throws ParseException {
        final Node result = parseLevel2();
        return result;
    }

    private Node parseLevel2() throws ParseException {
        final Node result = parseLevel3();
        return result;
    }

    private Node parseLevel3() throws ParseException {
        final Node result = parseLevel4();
        return result;
    }

    private Node parseLevel4() throws ParseException {
        final Node result = parseSum();
        return result;
    }

    /**
     * Left-associative: 8-2-1 builds (8-2)-1.
     */
    private Node parseSum() throws ParseException {
        Node result = parseProduct();
        while (element == LexAnalyzer.ElementType.PLUS || element == LexAnalyzer.ElementType.MINUS) {
            LexAnalyzer.ElementType operator = element;
            element = la.getElement();
            Node term = parseProduct();
            if (operator == LexAnalyzer.ElementType.PLUS) result = new DoubleExprNode(DoubleExprNode.NodeType.PLUS, result, term);
            if (operator == LexAnalyzer.ElementType.MINUS) result =
                    new DoubleExprNode(DoubleExprNode.NodeType.MINUS, result, term);
        }
        return result;
    }

    private Node parseProduct() throws ParseException {
        Node result = parseUnary();
        // A VAR token right after a factor means implied multiplication: 2M5 builds 2×M5. The VAR
        // is not consumed here because parsePrimary reads it as the next operand.
        while (element == LexAnalyzer.ElementType.MULTI || element == LexAnalyzer.ElementType.DIV || element == LexAnalyzer.ElementType.VAR) {
            LexAnalyzer.ElementType operator = element;
            if (operator != LexAnalyzer.ElementType.VAR) element = la.getElement();
            Node term = parseUnary();
            if (operator == LexAnalyzer.ElementType.MULTI) result = new DoubleExprNode(DoubleExprNode.NodeType.MULTI, result, term);
            if (operator == LexAnalyzer.ElementType.DIV) result = new DoubleExprNode(DoubleExprNode.NodeType.DIV, result, term);
            if (operator == LexAnalyzer.ElementType.VAR) result =
                    new DoubleExprNode(DoubleExprNode.NodeType.MULTI, result, term);
        }
        return result;
    }

    private Node parseUnary() throws ParseException {
        Node result;
        // Each leading minus wraps its operand in a UniExprNode, so --3 nests two of them.
        if (element == LexAnalyzer.ElementType.MINUS) {
            element = la.getElement();
            result = parseUnary();
            result = new UniExprNode(result);
        } else {
            result = parsePrimary();
        }
        return result;
    }

    private Node parsePrimary() throws ParseException {
        Node result;
        if (element == LexAnalyzer.ElementType.VAR) {
            String data = la.getData();
            element = la.getElement();
            // A bare M becomes variable 0, and a code too long for an int becomes
            // Integer.MAX_VALUE rather than failing.
            if (data.isEmpty()) {
                result = new VariableNode(0);
            } else {
                int value = Integer.MAX_VALUE;
                try {
                    value = Integer.parseInt(data);
                } catch (NumberFormatException e) {
                    // no warning
                }
                result = new VariableNode(value);
            }
            return result;
        }
        if (element == LexAnalyzer.ElementType.NUM) {
            String data = la.getData();
            element = la.getElement();
            // The lexer only hands over digit strings with at most one inner dot; a
            // NumberFormatException is still turned into a ParseException.
            try {
                BigDecimal doublePrice = new BigDecimal(data);
                result = new ConstNode(doublePrice);
            } catch (NumberFormatException e) {
                throw new ParseException();
            }
            return result;
        }
        // PARTIAL yields the stored partial node in place of the number; a PARTIAL with no stored
        // node throws.
        if (element == LexAnalyzer.ElementType.PARTIAL) {
            if (partialResult == null) throw new ParseException();
            String data = la.getData();
            element = la.getElement();
            result = partialResult;
            partialResult = null;
            return result;
        }
        // Any other token here, such as END after 3+ or a leading ×, is a parse error.
        throw new ParseException();
    }

}
