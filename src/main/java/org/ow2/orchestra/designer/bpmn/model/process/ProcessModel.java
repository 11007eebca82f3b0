/*
 * A pool that is also a diagram. Besides the inherited interfaces and WSDL settings, it holds the
 * list of diagram elements and a map of data objects by key, both empty at first.
 */
package org.ow2.orchestra.designer.bpmn.model.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.IDiagramModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;

public final class ProcessModel extends PoolModel implements IDiagramModel {

    private static final long serialVersionUID = -8834374685389823765L;

    /**
     * Returned as is by getElements, so adding to that list changes the diagram.
     */
    private final List<AbstractElement> elements = new ArrayList<AbstractElement>();

    private final Map<String, DataObjectModel> dataObjects = new HashMap<String, DataObjectModel>();

    @Override
    public List<AbstractElement> getElements() {
        return elements;
    }

    public Map<String, DataObjectModel> getDataObjects() {
        return dataObjects;
    }

}
