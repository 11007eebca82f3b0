/*
 * An identifiable diagram that exposes its elements as a single list.
 */
package org.ow2.orchestra.designer.bpmn.model;

import java.util.List;

public interface IDiagramModel extends IIdentifiableElement {

    List<AbstractElement> getElements();

}
