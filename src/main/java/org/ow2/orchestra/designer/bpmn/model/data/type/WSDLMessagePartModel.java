/*
 * One named part of a message, which can refer to an XSD element, an XSD type, or both, since the
 * two fields are set independently.
 */
package org.ow2.orchestra.designer.bpmn.model.data.type;

import java.io.Serializable;

public class WSDLMessagePartModel implements Serializable {

    private static final long serialVersionUID = -1069093587490635988L;

    private String partName;

    /**
     * Neither this field nor xsdType is checked against the other, and either may be null.
     */
    private XSDElementModel xsdElement;

    private XSDTypeModel xsdType;

    public String getPartName() {
        return partName;
    }

    public void setPartName(final String partName) {
        this.partName = partName;
    }

    public XSDElementModel getXsdElement() {
        return xsdElement;
    }

    public void setXsdElement(final XSDElementModel xsdElement) {
        this.xsdElement = xsdElement;
    }

    public XSDTypeModel getXsdType() {
        return xsdType;
    }

    public void setXsdType(final XSDTypeModel xsdType) {
        this.xsdType = xsdType;
    }

}
