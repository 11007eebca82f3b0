/*
 * The kinds an event can have; EventModel starts at NONE.
 */
package org.ow2.orchestra.designer.bpmn.model.process;

public enum EventType {
    RECEIVE_MESSAGE, SEND_MESSAGE, TIMER, NONE;
}
