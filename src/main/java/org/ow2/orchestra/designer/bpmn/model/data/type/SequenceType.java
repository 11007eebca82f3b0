/*
 * An XSD type whose content is an ordered list of XSD elements. The list starts empty and is
 * changed in place through getElements.
 */
package org.ow2.orchestra.designer.bpmn.model.data.type;

import java.util.ArrayList;
import java.util.List;

public class SequenceType extends XSDTypeModel {

    private static final long serialVersionUID = -6563215493746527273L;

    private List<XSDElementModel> elements = new ArrayList<XSDElementModel>();

    public List<XSDElementModel> getElements() {
        return elements;
    }

}
