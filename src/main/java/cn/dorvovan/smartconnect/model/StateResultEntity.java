package cn.dorvovan.smartconnect.model;

/**
 * JSON reply of stateRequest. state is the numeric transaction state, null when unknown.
 */
public class StateResultEntity {
    private Integer state;

    public Integer getState() {
        return state;
    }
}
