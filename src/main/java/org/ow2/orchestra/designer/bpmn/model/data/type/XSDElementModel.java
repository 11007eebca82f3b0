/*
 * An XSD element whose type is another data type object, held by reference and null until set.
 */
package org.ow2.orchestra.designer.bpmn.model.data.type;

public class XSDElementModel extends DataTypeModel {

    private static final long serialVersionUID = 5534110620221729102L;

    private XSDTypeModel type;

    public XSDTypeModel getType() {
        return type;
    }

    public void setType(final XSDTypeModel type) {
        this.type = type;
    }

}
