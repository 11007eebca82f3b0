/*
 * Turns a BPMN gateway into a GatewayModel whose type follows the gateway's class and adds it to
 * the process and the models map. It then requires a non-empty id, which becomes the model id and
 * keys its shape position.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import org.ow2.orchestra.designer.bpmn.model.process.GatewayModel;
import org.ow2.orchestra.designer.bpmn.model.process.GatewayType;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.TEventBasedGateway;
import org.ow2.orchestra.jaxb.bpmn.TEventBasedGatewayType;
import org.ow2.orchestra.jaxb.bpmn.TExclusiveGateway;
import org.ow2.orchestra.jaxb.bpmn.TGateway;
import org.ow2.orchestra.jaxb.bpmn.TParallelGateway;

public final class GatewayTransformer {

    private GatewayTransformer() {
        // Private constructor.
    }


    public static void bpmnToModel(final TGateway tGateway, final Bpmn2DesignerContext context) throws TransformationException {

        final GatewayModel gatewayModel = new GatewayModel();
        gatewayModel.setProcessModel(context.getProcessModel());
        gatewayModel.setName(tGateway.getName());

        // Define the gateway type.
        if (tGateway instanceof TParallelGateway) {
            gatewayModel.setGatewayType(GatewayType.PARALLEL);

        }
        else if (tGateway instanceof TExclusiveGateway) {
            gatewayModel.setGatewayType(GatewayType.EXCLUSIVE);

        }
        else if (tGateway instanceof TEventBasedGateway
                && ((TEventBasedGateway) tGateway).getEventGatewayType().equals(TEventBasedGatewayType.EXCLUSIVE)) {
            // Only an event-based gateway of exclusive kind gets a type here; any other gateway
            // class or event-based kind leaves the type unset.
            gatewayModel.setGatewayType(GatewayType.EXCLUSIVE_EVENT);
        }

        context.getProcessModel().getElements().add(gatewayModel);
        // Registering in the models map makes ElementTransformer.bpmnToModel skip this gateway on
        // any later call.
        context.getModelsMap().put(tGateway, gatewayModel);

        if (tGateway.getId() != null && !"".equals(tGateway.getId())) {
            gatewayModel.setId(tGateway.getId());
            ShapeTransformer.bpmnToModel(tGateway.getId(), gatewayModel, context);
        }
        else {
            throw new TransformationException("BPMN conversion error: A gateway has no id.");
        }
    }
}
