/*
 * A data element that records which elements use it, in a list that starts empty.
 */
package org.ow2.orchestra.designer.bpmn.model.data;

import java.util.ArrayList;
import java.util.List;

import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;

public class DataObjectModel extends AbstractDataModel {

    private static final long serialVersionUID = 2068531932795589465L;

    /**
     * Final and never replaced; callers add or remove users through the list that getUsedBy
     * returns.
     */
    private final List<AbstractBPMNElementWithPosition> usedBy = new ArrayList<AbstractBPMNElementWithPosition>();

    public List<AbstractBPMNElementWithPosition> getUsedBy() {
        return usedBy;
    }

}
