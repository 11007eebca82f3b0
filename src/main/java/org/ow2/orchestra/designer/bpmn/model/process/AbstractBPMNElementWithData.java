/*
 * Base for elements that take data in and put data out. It holds a list of data inputs, an
 * optional mapping, and a list of output data objects; both lists start empty.
 */
package org.ow2.orchestra.designer.bpmn.model.process;

import java.util.ArrayList;
import java.util.List;

import org.ow2.orchestra.designer.bpmn.model.data.DataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataMappingModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;

public abstract class AbstractBPMNElementWithData extends AbstractBPMNElementWithPosition {

    private static final long serialVersionUID = 3497618960519542803L;

    /**
     * This list is final while outputVariables is not, but neither has a setter, so both are
     * changed only in place through their getters.
     */
    private final List<DataInputModel> dataInputs = new ArrayList<DataInputModel>();

    private DataMappingModel dataMappingModel;

    private List<DataObjectModel> outputVariables = new ArrayList<DataObjectModel>();

    public List<DataInputModel> getDataInputs() {
        return dataInputs;
    }

    public DataMappingModel getDataMappingModel() {
        return dataMappingModel;
    }

    public void setDataMappingModel(final DataMappingModel dataMappingModel) {
        this.dataMappingModel = dataMappingModel;
    }

    public List<DataObjectModel> getOutputVariables() {
        return outputVariables;
    }

}
