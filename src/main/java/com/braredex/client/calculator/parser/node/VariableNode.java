/*
 * Leaf node for a variable that pairs an integer variable number with a UUID naming this node
 * instance. Evaluation and lookup match a given UUID against that id, and check hands the number
 * up to enclosing nodes.
 */
package com.braredex.client.calculator.parser.node;

import com.braredex.client.calculator.parser.ParseException;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public class VariableNode implements Node {

    int variableId;
    UUID uniqueId;

    /**
     * Assigns a fresh random UUID, so two nodes with the same number stay distinguishable.
     */
    public VariableNode(int variableId) {
        this.variableId = variableId;
        this.uniqueId = UUID.randomUUID();
    }

    public VariableNode(int variableId, UUID uniqueId) {
        this.variableId = variableId;
        this.uniqueId = uniqueId;
    }

    @Override
    public BigDecimal process(UUID varId, BigDecimal varValue) throws ParseException {
        // A null varId makes every variable take varValue, while any other id yields zero for
        // non-matching nodes, so evaluating with one id isolates this variable's term.
        if (varId == null || uniqueId.equals(varId)) {
            return varValue;
        } else {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public Integer check() {
        return variableId;
    }

    @Override
    public void getVariableList(List<UUID> variableList) {
        variableList.add(uniqueId);
    }

    @Override
    public Integer getVariableNumber(UUID varId) {
        if (varId.equals(uniqueId)) {
            return variableId;
        } else {
            return null;
        }
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Node enrichWithPrimitiveVariable() {
        return this;
    }

    @Override
    public Node makeSimpler() {
        return this;
    }

}
