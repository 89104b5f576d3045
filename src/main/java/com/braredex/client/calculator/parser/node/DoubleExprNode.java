/*
 * Binary arithmetic node over two child subtrees. Evaluation recurses into both children with the
 * same variable arguments and combines the results in compute, which makeSimpler also uses when
 * both simplified children are constants. enrichWithPrimitiveVariable rewrites sums and
 * differences so that a constant operand is multiplied by a fresh SIMPLE_VARIABLE node, and check
 * reports which variable number a product or quotient carries. Variable lookups search the first
 * child before the second.
 */
package com.braredex.client.calculator.parser.node;

import com.braredex.client.calculator.parser.CheckException;
import com.braredex.client.calculator.parser.ParseException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.UUID;

public class DoubleExprNode implements Node {

    public enum NodeType {
        PLUS,  MINUS,  MULTI, DIV;
    }

    Node first;
    Node second;
    NodeType type;

    public DoubleExprNode(NodeType type, Node first, Node second) {
        this.first = first;
        this.second = second;
        this.type = type;
    }

    public Node getFirst() {
        return first;
    }

    public Node getSecond() {
        return second;
    }

    public NodeType getType() {
        return type;
    }

    @Override
    public BigDecimal process(UUID varId, BigDecimal varValue) throws ParseException {
        return compute(first.process(varId, varValue), second.process(varId, varValue));
    }

    private BigDecimal compute(BigDecimal x, BigDecimal y) throws ParseException {
        try {
            if (type == NodeType.PLUS) {
                return x.add(y);
            } else if (type == NodeType.MINUS) {
                return x.subtract(y);
            } else if (type == NodeType.MULTI) {
                return x.multiply(y);
            } else if (type == NodeType.DIV) {
                // Rounds to MathContext.DECIMAL32, seven significant digits: 2 / 3 gives
                // 0.6666667. A zero divisor throws ArithmeticException, which is turned into
                // ParseException below.
                return x.divide(y, MathContext.DECIMAL32);
            }
        } catch (ArithmeticException e) {
            throw new ParseException();
        }
        // Reached only when type is null, since every enum constant returns above.
        throw new ParseException();
    }

    @Override
    public Node makeSimpler() throws ParseException {
        Node x = first.makeSimpler();
        Node y = second.makeSimpler();
        // Children are simplified first, so folding works bottom-up: (1 + 2) * 3 becomes ConstNode
        // 9.
        if (x instanceof ConstNode && y instanceof ConstNode) {
            BigDecimal d1 = ((ConstNode) x).getValue();
            BigDecimal d2 = ((ConstNode) y).getValue();
            return new ConstNode(compute(d1, d2));
        } else {
            return new DoubleExprNode(type, x, y);
        }
    }

    @Override
    public Node enrichWithPrimitiveVariable() {
        Node x = first.enrichWithPrimitiveVariable();
        Node y = second.enrichWithPrimitiveVariable();
        // Only additive nodes are rewritten. A constant term c becomes c * v with a new
        // SIMPLE_VARIABLE node, so 5 + x turns into 5 * v + x.
        if (type == NodeType.PLUS || type == NodeType.MINUS) {
            if (x instanceof ConstNode && y instanceof ConstNode) {
                // Two constant terms after enrichment are rejected with an unchecked exception.
                throw new RuntimeException();
            } else if (x instanceof ConstNode) {
                return new DoubleExprNode(type,
                            new DoubleExprNode(NodeType.MULTI, x, new VariableNode(Node.SIMPLE_VARIABLE)),
                            y
                        );
            } else if (y instanceof ConstNode) {
                return new DoubleExprNode(type,
                        x,
                        new DoubleExprNode(NodeType.MULTI, y, new VariableNode(Node.SIMPLE_VARIABLE))
                );
            }
        }
        return new DoubleExprNode(type, x, y);
    }

    @Override
    public Integer check() throws CheckException {
        Integer x = first.check();
        Integer y = second.check();

        if (type == NodeType.MULTI || type == NodeType.DIV) {
            // At most one side may carry a variable number. The result is that side's number, or
            // null when neither side has one, and both non-null throws CheckException.
            if (x == null || y == null) {
                if (x != null)
                    return x;
                if (y != null)
                    return y;
                return null;
            } else {
                throw new CheckException();
            }
        }  else
        if (type == NodeType.PLUS || type == NodeType.MINUS) {
            // Sums and differences return this fixed number whatever their children hold, though
            // the children's checks above still run and may throw.
            return -999;
        } else {
            throw new CheckException();
        }

    }

    @Override
    public void getVariableList(List<UUID> variableList) {
        first.getVariableList(variableList);
        second.getVariableList(variableList);
    }

    @Override
    public Integer getVariableNumber(UUID varId) {
        Integer number = first.getVariableNumber(varId);
        // First match wins, and null from both children means the id does not occur in this
        // subtree.
        if (number != null) {
            return number;
        }
        return second.getVariableNumber(varId);
    }

}
