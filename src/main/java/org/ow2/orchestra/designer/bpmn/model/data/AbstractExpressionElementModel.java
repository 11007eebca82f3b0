/*
 * Base for positioned expression elements that carry a child node selector string, kept exactly as
 * given and null until set. Subclasses add the data element that the expression refers to.
 */
package org.ow2.orchestra.designer.bpmn.model.data;

import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;

public abstract class AbstractExpressionElementModel extends AbstractElementWithPosition {

    private static final long serialVersionUID = -3924022993931603626L;

    private String childNodeSelector;

    public String getChildNodeSelector() {
        return childNodeSelector;
    }

    public void setChildNodeSelector(final String childNodeSelector) {
        this.childNodeSelector = childNodeSelector;
    }

}
