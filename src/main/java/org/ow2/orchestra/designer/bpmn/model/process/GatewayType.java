/*
 * The gateway kinds; GatewayModel starts at PARALLEL.
 */
package org.ow2.orchestra.designer.bpmn.model.process;

public enum GatewayType {
    PARALLEL, EXCLUSIVE, EXCLUSIVE_EVENT;
}
