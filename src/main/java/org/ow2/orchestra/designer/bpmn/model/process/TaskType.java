/*
 * The task kinds; TaskModel sets no default among them.
 */
package org.ow2.orchestra.designer.bpmn.model.process;

public enum TaskType {

    SERVICE, USER;

}
