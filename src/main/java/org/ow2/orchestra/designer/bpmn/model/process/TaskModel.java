/*
 * A task with a type, a linked operation and a potential owner expression string, all null until
 * set, plus the data inputs and outputs it inherits.
 */
package org.ow2.orchestra.designer.bpmn.model.process;

import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;

public final class TaskModel extends AbstractBPMNElementWithData {

    private static final long serialVersionUID = 4786806888401165169L;

    /**
     * Has no default, unlike the kinds in EventModel and GatewayModel, so getTaskType returns null
     * until setTaskType is called.
     */
    private TaskType taskType;

    private OperationModel operation;

    private String potentialOwnerExpression;

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(final TaskType taskType) {
        this.taskType = taskType;
    }

    public OperationModel getOperation() {
        return operation;
    }

    public void setOperation(final OperationModel operation) {
        this.operation = operation;
    }

    public String getPotentialOwnerExpression() {
        return potentialOwnerExpression;
    }

    public void setPotentialOwnerExpression(final String potentialOwnerExpression) {
        this.potentialOwnerExpression = potentialOwnerExpression;
    }

}
