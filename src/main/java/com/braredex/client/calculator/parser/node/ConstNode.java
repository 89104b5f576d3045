/*
 * Leaf node for a fixed BigDecimal: evaluation ignores the variable arguments and returns it, and
 * every rewriting pass returns this same instance.
 */
package com.braredex.client.calculator.parser.node;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public class ConstNode implements Node {

    private BigDecimal value;

    public ConstNode(BigDecimal value) {
        this.value = value;
    }

    @Override
    public BigDecimal process(UUID varId, BigDecimal varValue) {
        return value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public Integer check() {
        // Null means no variable here; DoubleExprNode.check relies on it when picking which side's
        // number to return.
        return null;
    }

    @Override
    public Node enrichWithPrimitiveVariable() {
        return this;
    }

    @Override
    public void getVariableList(List<UUID> variableList) {
    }

    @Override
    public Integer getVariableNumber(UUID varId) {
        return null;
    }

    @Override
    public Node makeSimpler() {
        return this;
    }

}
