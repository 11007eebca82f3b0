/*
 * An expression element tied to a single DataObjectModel, null until set, with the selector string
 * inherited from the base class.
 */
package org.ow2.orchestra.designer.bpmn.model.data;

public class ExpressionDataObjectModel extends AbstractExpressionElementModel {

    private static final long serialVersionUID = -6727524812714675915L;

    private DataObjectModel dataObjectModel;

    public DataObjectModel getDataObjectModel() {
        return dataObjectModel;
    }

    public void setDataObjectModel(final DataObjectModel dataObjectModel) {
        this.dataObjectModel = dataObjectModel;
    }

}
