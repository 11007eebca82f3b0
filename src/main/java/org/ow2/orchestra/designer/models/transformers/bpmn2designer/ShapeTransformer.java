package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNShape;
import org.ow2.orchestra.jaxb.bpmn.di.DiagramElement;

/**
 * Transform BPMNShape graphical shapes into designer models to store their layout.
 */
public final class ShapeTransformer {

    /**
     * Copies the position of the BPMNShape linked to the given node onto the model.
     * 
     * @param nodeId
     *            the node id
     * @param model
     *            the model
     * @param context
     *            the context
     * @throws TransformationException
     *             the transformation exception
     */
    public static void bpmnToModel(String nodeId, AbstractBPMNElementWithPosition model, Bpmn2DesignerContext context)
            throws TransformationException {

        // Shapes are keyed by a QName made of the definitions' target namespace and the node id.
        DiagramElement diagramElement = context.getDiagramElementsMap()
                .get(new QName(context.getDefinitions().getTargetNamespace(), nodeId));

        // An element with no diagram entry is accepted and its position is left untouched.
        if (diagramElement == null) {
            return;
        }

        // Any other diagram element found for a node id, such as an edge, is rejected.
        if (!(diagramElement instanceof BPMNShape)) {
            throw new TransformationException("BPMN conversion error: diagramElement linked to FlowNode " + nodeId
                    + " is not a BPMNShape.");
        }

        BPMNShape shape = (BPMNShape) diagramElement;
        if (shape.getBounds() == null) {
            throw new TransformationException("BPMN conversion error: malformed BPMN model, Shape " + shape.getId()
                    + " should have Bounds.");
        }
        // The cast drops the fractional part, for example bounds at 10.7 become 10.
        model.setX((int) shape.getBounds().getX());
        model.setY((int) shape.getBounds().getY());

    }
}
