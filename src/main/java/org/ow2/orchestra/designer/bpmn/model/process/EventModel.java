/*
 * An event with a kind, timer settings and a linked operation. The kind starts as NONE and the
 * other fields start as null.
 */
package org.ow2.orchestra.designer.bpmn.model.process;

import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;

public final class EventModel extends AbstractBPMNElementWithData {

    private static final long serialVersionUID = 4786806888401165168L;

    private EventType eventType = EventType.NONE;

    /**
     * Timer date and duration are kept as plain strings with no parsing or checking here, and
     * nothing ties them to eventType being TIMER.
     */
    private String timerDate;

    private String timerDuration;

    private OperationModel operation;

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(final EventType eventType) {
        this.eventType = eventType;
    }

    public void setTimerDate(final String timerDate) {
        this.timerDate = timerDate;
    }

    public String getTimerDate() {
        return timerDate;
    }

    public void setTimerDuration(final String timerDuration) {
        this.timerDuration = timerDuration;
    }

    public String getTimerDuration() {
        return timerDuration;
    }

    /**
     * Stores the reference only; the operation's receive and send lists are not updated here.
     */
    public void setOperation(final OperationModel operation) {
        this.operation = operation;
    }

    public OperationModel getOperation() {
        return operation;
    }

}
