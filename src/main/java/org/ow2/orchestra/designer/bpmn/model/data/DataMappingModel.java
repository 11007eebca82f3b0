package org.ow2.orchestra.designer.bpmn.model.data;

import java.util.ArrayList;
import java.util.List;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.IDiagramModel;

/**
 * Diagram of an element's data mapping: expression elements and the flows that link data objects
 * to data inputs. Edit it through the live element list.
 */
public class DataMappingModel extends AbstractElement implements IDiagramModel {

    private static final long serialVersionUID = -1417403567225383317L;

    private final List<AbstractElement> elements = new ArrayList<AbstractElement>();

    @Override
    public List<AbstractElement> getElements() {
        return elements;
    }

}
