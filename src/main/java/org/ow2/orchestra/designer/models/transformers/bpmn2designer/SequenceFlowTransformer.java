package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.process.SequenceFlowModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.TExclusiveGateway;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;

/**
 * Transforms BPMN SequenceFlow elements into Designer SequenceFlow models.
 */
public final class SequenceFlowTransformer {
    // private constructor to avoid new instances creation
    private SequenceFlowTransformer() {
    }

    /**
     * BPMN to designer.
     * 
     * @param tSequenceFlow
     *            the sequence flow
     * @param context
     *            the context
     * @throws TransformationException
     *             the transformation exception
     */

    public static void bpmnToModel(TSequenceFlow tSequenceFlow, Bpmn2DesignerContext context) throws TransformationException {

        SequenceFlowModel sequenceFlowModel = new SequenceFlowModel();

        sequenceFlowModel.setName(tSequenceFlow.getName());
        sequenceFlowModel.setId(tSequenceFlow.getId());

        // Both ends are checked to be flow elements before they are cast below.
        if (!(tSequenceFlow.getSourceRef() instanceof TFlowElement)) {
            throw new TransformationException("BPMN conversion error: sourceRef attribute of sequenceFlow " + tSequenceFlow.getId()
                    + " is not a FlowElement.");
        }
        if (!(tSequenceFlow.getTargetRef() instanceof TFlowElement)) {
            throw new TransformationException("BPMN conversion error: targetRef attribute of sequenceFlow " + tSequenceFlow.getId()
                    + " is not a FlowElement.");
        }

        context.getModelsMap().put(tSequenceFlow, sequenceFlowModel);
        // source can be before or after target, we must generate the
        // source if not yet existing in context
        TFlowElement sourceElement = (TFlowElement) tSequenceFlow.getSourceRef();
        ElementTransformer.bpmnToModel(sourceElement, context);
        // generate target if not already generated
        TFlowElement targetElement = (TFlowElement) tSequenceFlow.getTargetRef();
        ElementTransformer.bpmnToModel(targetElement, context);

        // After generation each end must map to a positioned model; an end with no model at all
        // also fails, since null is never an instance.
        if (!(context.getModelsMap().get(tSequenceFlow.getSourceRef()) instanceof AbstractBPMNElementWithPosition)) {
            throw new TransformationException("BPMN conversion error: sourceRef attribute of sequenceFlow " + tSequenceFlow.getId()
                    + " is not a valid FlowElement.");
        }
        if (!(context.getModelsMap().get(tSequenceFlow.getTargetRef()) instanceof AbstractBPMNElementWithPosition)) {
            throw new TransformationException("BPMN conversion error: targetRef attribute of sequenceFlow " + tSequenceFlow.getId()
                    + " is not a valid FlowElement.");
        }

        // Both ends are read back from the models map, so they resolve to the same model objects
        // the element transformers registered.
        sequenceFlowModel.setSourceElement((AbstractBPMNElementWithPosition) context.getModelsMap().get(tSequenceFlow.getSourceRef()));
        sequenceFlowModel.setTargetElement((AbstractBPMNElementWithPosition) context.getModelsMap().get(tSequenceFlow.getTargetRef()));
        context.getProcessModel().getElements().add(sequenceFlowModel);

        // Only the first content item of the condition expression is kept; an expression with
        // empty content leaves the condition null.
        if (tSequenceFlow.getConditionExpression() != null && !tSequenceFlow.getConditionExpression().getContent().isEmpty()) {
            sequenceFlowModel.setCondition(tSequenceFlow.getConditionExpression().getContent().get(0).toString());
        }

        // an exclusive gateway source references its default flow; flows leaving
        // such a gateway get an empty condition when none is given
        if (sourceElement instanceof TExclusiveGateway) {
            TExclusiveGateway sourceExclusiveGateway = (TExclusiveGateway) sourceElement;
            // The default flow is recognised by equality with the gateway's default reference.
            if (tSequenceFlow.equals(sourceExclusiveGateway.getDefault())) {
                sequenceFlowModel.setIsDefault(true);
            }
            if (sequenceFlowModel.getCondition() == null) {
                sequenceFlowModel.setCondition("");
            }
        }
    }

}
