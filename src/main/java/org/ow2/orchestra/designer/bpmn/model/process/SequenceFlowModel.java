package org.ow2.orchestra.designer.bpmn.model.process;

import org.ow2.orchestra.designer.bpmn.model.FlowModel;

/**
 * Sequence flow between two BPMN elements, with an optional condition. A default flow is the one an
 * exclusive gateway takes when no other condition holds.
 */
public class SequenceFlowModel extends FlowModel {

    private static final long serialVersionUID = -4930166521405126671L;

    private String condition;

    private boolean isDefault;

    public String getCondition() {
        return condition;
    }

    public void setCondition(final String condition) {
        this.condition = condition;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(final boolean isDefault) {
        this.isDefault = isDefault;
    }

}
