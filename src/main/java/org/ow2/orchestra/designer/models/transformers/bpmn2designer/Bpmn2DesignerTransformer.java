/*
 * Converts JAXB BPMN definitions and their WSDLs into a ProcessModel. A shared context first
 * indexes flow elements, diagram elements and WSDL schemas. The first process found then gets its
 * pools from collaboration participants, and only after that is each of its flow elements handed
 * to ElementTransformer, in document order.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.Participant;
import org.ow2.orchestra.jaxb.bpmn.TCollaboration;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TProcess;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;

/**
 * Transform BPMN XML read with JAXB, and the WSDLs it imports, into the Designer Object model.
 */
public final class Bpmn2DesignerTransformer {

    private Bpmn2DesignerTransformer() {
        // This is a toolkit class
    }

    /**
     * Reads the first process of the definitions. The WSDL definitions are keyed by the location
     * they were read from.
     */
    public static ProcessModel bpmnToModel(final Definitions definitions, final Map<String, Definition> wsdlDefinitions)
            throws TransformationException, WSDLException {

        // The context is built before anything else, so the QName lookups and the WSDL schemas are
        // ready for every transformer called below.
        Bpmn2DesignerContext context = new Bpmn2DesignerContext(definitions, wsdlDefinitions);

        TProcess process = null;
        for (JAXBElement<? extends TRootElement> rootElement : definitions.getRootElements()) {
            // Only the first process is read; any later process is ignored.
            if (process == null && rootElement.getValue() instanceof TProcess) {
                process = (TProcess) rootElement.getValue();
            }
        }
        if (process == null) {
            throw new TransformationException("BPMN conversion error: no process found.");
        }
        // An id is required because it forms the process reference QName that picks this process's
        // participant below.
        if (process.getId() == null || "".equals(process.getId())) {
            throw new TransformationException("BPMN conversion error: Process has no id.");
        }

        ProcessModel processModel = new ProcessModel();
        processModel.setId(process.getId());
        processModel.setName(process.getName());
        processModel.setWsdlNamespace(definitions.getTargetNamespace());
        // The context must hold the process model before any element is converted, since data
        // mapping looks data objects up in it.
        context.setProcessModel(processModel);

        // Pools come before flow elements, because service tasks look their operations up in them.
        QName processRef = new QName(definitions.getTargetNamespace(), process.getId());
        for (JAXBElement<? extends TRootElement> rootElement : definitions.getRootElements()) {
            if (rootElement.getValue() instanceof TCollaboration) {
                for (Participant participant : ((TCollaboration) rootElement.getValue()).getParticipants()) {
                    // With target namespace urn:example:order and id orderProcess, the participant
                    // whose processRef is {urn:example:order}orderProcess is this process's pool.
                    // Its interfaces go into the process model and its shape is read by
                    // participant id; every other participant becomes a separate pool.
                    if (processRef.equals(participant.getProcessRef())) {
                        PoolTransformer.generatePoolModelInterfaces(context, processModel, participant);
                        ShapeTransformer.bpmnToModel(participant.getId(), processModel, context);
                    } else {
                        PoolTransformer.bpmnToModel(participant, context);
                    }
                }
            }
        }

        for (JAXBElement<? extends TFlowElement> flowElement : process.getFlowElements()) {
            ElementTransformer.bpmnToModel(flowElement.getValue(), context);
        }
        return processModel;
    }

}
