/*
 * Abstract common base for the XSD types, adding nothing to DataTypeModel.
 */
package org.ow2.orchestra.designer.bpmn.model.data.type;

public abstract class XSDTypeModel extends DataTypeModel {

    private static final long serialVersionUID = -3021648420294149534L;

}
