/*
 * Unary negation node wrapping one child subtree: evaluation negates the child's value, and
 * checking, variable collection and lookup pass straight through to the child.
 */
package com.braredex.client.calculator.parser.node;

import com.braredex.client.calculator.parser.CheckException;
import com.braredex.client.calculator.parser.ParseException;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public class UniExprNode implements Node {

    Node node;

    public UniExprNode(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    @Override
    public BigDecimal process(UUID varId, BigDecimal varValue) throws ParseException {
        return compute(node.process(varId, varValue));
    }

    private BigDecimal compute(BigDecimal x) throws ParseException {
        return x.negate();
    }

    @Override
    public Node makeSimpler() throws ParseException {
        // Folds only when the direct child is already a ConstNode, so -(5) becomes ConstNode -5.
        // The child is not simplified first, so -(2 + 3) comes back as this same node.
        if (node instanceof ConstNode) {
            BigDecimal d = ((ConstNode) node).getValue();
            return new ConstNode(compute(d));
        } else {
            return this;
        }
    }

    @Override
    public Node enrichWithPrimitiveVariable() {
        // Builds a new node around the rewritten child rather than changing this one.
        return new UniExprNode(node.enrichWithPrimitiveVariable());
    }

    @Override
    public Integer check() throws CheckException {
        // Negation does not change which variable number the subtree carries.
        return node.check();
    }

    @Override
    public void getVariableList(List<UUID> variableList) {
        node.getVariableList(variableList);
    }


    @Override
    public Integer getVariableNumber(UUID varId) {
        return node.getVariableNumber(varId);
    }

}
