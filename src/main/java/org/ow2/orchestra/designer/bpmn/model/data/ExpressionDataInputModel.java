/*
 * An expression element tied to a single DataInputModel, which stays null until setDataInputModel
 * is called; the selector string comes from the base class.
 */
package org.ow2.orchestra.designer.bpmn.model.data;

public class ExpressionDataInputModel extends AbstractExpressionElementModel {

    private static final long serialVersionUID = 306284004912499530L;

    private DataInputModel dataInputModel;

    public DataInputModel getDataInputModel() {
        return dataInputModel;
    }

    public void setDataInputModel(final DataInputModel dataInputModel) {
        this.dataInputModel = dataInputModel;
    }

}
