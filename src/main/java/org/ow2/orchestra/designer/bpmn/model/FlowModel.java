/*
 * Links two positioned elements as the source and target of a flow; either end stays null until it
 * is set.
 */
package org.ow2.orchestra.designer.bpmn.model;

public class FlowModel extends AbstractElement {

    private static final long serialVersionUID = 232837636116561221L;

    private AbstractElementWithPosition sourceElement;

    private AbstractElementWithPosition targetElement;

    public AbstractElementWithPosition getSourceElement() {
        return sourceElement;
    }

    /**
     * Only assigns the field; the source element's outgoing list is not updated here, so each side
     * must be set separately.
     */
    public void setSourceElement(final AbstractElementWithPosition source) {
        sourceElement = source;
    }

    public AbstractElementWithPosition getTargetElement() {
        return targetElement;
    }

    public void setTargetElement(final AbstractElementWithPosition target) {
        targetElement = target;
    }

}
