/*
 * Checked exception that carries an integer variable number for the catcher to read.
 */
package com.braredex.client.calculator.parser.variable;

public class VariableException extends Exception {

    int variableId;

    public VariableException(int variableId) {
        this.variableId = variableId;
    }

    public int getVariableId() {
        return variableId;
    }

}
