/*
 * Base for data elements built on AbstractBPMNElementWithPosition, adding one data type reference
 * that stays null until it is set.
 */
package org.ow2.orchestra.designer.bpmn.model.data;

import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;

public class AbstractDataModel extends AbstractBPMNElementWithPosition {

    private static final long serialVersionUID = 3482005786663766902L;

    /**
     * Shared by reference, because setType stores the given object without copying it.
     */
    private DataTypeModel type;

    public DataTypeModel getType() {
        return type;
    }

    public void setType(final DataTypeModel type) {
        this.type = type;
    }

}
