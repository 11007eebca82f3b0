package org.ow2.orchestra.designer.bpmn.model.process;

import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;

/**
 * Positioned BPMN element that knows the process it belongs to. The process is null until set.
 */
public abstract class AbstractBPMNElementWithPosition extends AbstractElementWithPosition {

    private static final long serialVersionUID = -2275510563896471023L;

    private ProcessModel processModel;

    public ProcessModel getProcessModel() {
        return processModel;
    }

    public void setProcessModel(final ProcessModel processModel) {
        this.processModel = processModel;
    }

}
