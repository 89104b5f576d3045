/*
 * Contract shared by every expression tree node: evaluation with one variable value,
 * variable-number checking, UUID collection and lookup, constant folding, and the rewrite that
 * adds SIMPLE_VARIABLE terms.
 */
package com.braredex.client.calculator.parser.node;

import com.braredex.client.calculator.parser.CheckException;
import com.braredex.client.calculator.parser.ParseException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public interface Node extends Serializable {
    /**
     * Variable number given to the nodes that enrichWithPrimitiveVariable creates.
     */
    int SIMPLE_VARIABLE = -1;

    BigDecimal process(UUID varId, BigDecimal varValue) throws ParseException;

    Integer check() throws CheckException;

    void getVariableList(List<UUID> variableList);

    Integer getVariableNumber(UUID varId);

    Node makeSimpler() throws ParseException;

    Node enrichWithPrimitiveVariable();
}
