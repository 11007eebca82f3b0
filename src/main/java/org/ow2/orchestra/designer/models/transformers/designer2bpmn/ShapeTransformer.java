package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNShape;
import org.ow2.orchestra.jaxb.bpmn.dc.Bounds;
import org.ow2.orchestra.util.Misc;

/**
 * Stores the layout of designer elements as BPMNShape graphical shapes on the context's plane.
 */
public final class ShapeTransformer {

    private ShapeTransformer() {
        // This is a toolkit class
    }

    /**
     * Adds one shape at the model's position for the BPMN element with the given id, unless the
     * plane already holds one for it.
     */
    public static void modelToBpmn(final AbstractElementWithPosition model, final String bpmnElementId,
            final Designer2BpmnContext context) {
        QName bpmnElement = new QName(context.getDefinitions().getTargetNamespace(), bpmnElementId);
        if (context.getDiagramElementOnPlane(bpmnElement) != null) {
            return;
        }
        BPMNShape shape = new BPMNShape();
        shape.setId(Misc.getUniqueId("_"));
        shape.setBpmnElement(bpmnElement);
        Bounds bounds = new Bounds();
        bounds.setX(model.getX());
        bounds.setY(model.getY());
        shape.setBounds(bounds);
        context.getBpmnPlane().getDiagramElements().add(context.getBpmndiObjectFactory().createBPMNShape(shape));
    }

}
