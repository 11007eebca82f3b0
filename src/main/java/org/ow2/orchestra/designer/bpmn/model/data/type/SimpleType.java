/*
 * An XSD type that adds nothing to the inherited QName and id.
 */
package org.ow2.orchestra.designer.bpmn.model.data.type;

public class SimpleType extends XSDTypeModel {

    private static final long serialVersionUID = -1505600082872628989L;

}
