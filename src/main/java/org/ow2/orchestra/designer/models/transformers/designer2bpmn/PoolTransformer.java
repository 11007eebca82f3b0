package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.jaxb.bpmn.Import;
import org.ow2.orchestra.jaxb.bpmn.Participant;

/**
 * Transforms Designer Pool models into BPMN Participant elements.
 */
public final class PoolTransformer {

    // private constructor to avoid new instances creation
    private PoolTransformer() {
    }

    /**
     * Adds the pool as a participant of the context's collaboration, with its interfaces, its
     * shape and, when it has one, the import of its WSDL.
     */
    public static void modelToBpmn(final PoolModel pool, final Designer2BpmnContext context) {
        Participant participant = new Participant();
        participant.setId(pool.getId());
        participant.setName(pool.getName());
        context.getCollaboration().getParticipants().add(participant);

        Designer2BpmnTransformer.generateInterfaces(context, participant, pool.getInterfaces().values());
        ShapeTransformer.modelToBpmn(pool, participant.getId(), context);

        if (pool.getWsdlPath() != null) {
            Import bpmnImport = new Import();
            bpmnImport.setImportType("http://schemas.xmlsoap.org/wsdl/");
            bpmnImport.setLocation(pool.getWsdlPath());
            bpmnImport.setNamespace(pool.getWsdlNamespace());
            context.getDefinitions().getImports().add(bpmnImport);
        }
    }

}
