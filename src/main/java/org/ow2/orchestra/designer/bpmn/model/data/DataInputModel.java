/*
 * A data element that also refers to one element built on AbstractBPMNElementWithPosition, held in
 * elementModel and null until set. This class only stores that link.
 */
package org.ow2.orchestra.designer.bpmn.model.data;

import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;

public class DataInputModel extends AbstractDataModel {

    private static final long serialVersionUID = 5939585741801871886L;

    private AbstractBPMNElementWithPosition elementModel;

    public AbstractBPMNElementWithPosition getElementModel() {
        return elementModel;
    }

    public void setElementModel(final AbstractBPMNElementWithPosition elementModel) {
        this.elementModel = elementModel;
    }

}
