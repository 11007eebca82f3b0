/*
 * Turns a designer ProcessModel into a JAXB Definitions tree. modelToBpmn validates the id and
 * WSDL namespace, then creates the Definitions, an executable process, and a diagram whose plane
 * references that process, and stores them in a fresh context. It then adds the collaboration,
 * interfaces and WSDL import, transforms pools in a first pass, and passes every element to
 * ElementTransformer in a second pass. generateProcessInterfaces and generateInterfaces reuse
 * objects already in the definitions, matching the participant by process reference and interfaces
 * and operations by name, and create only what is missing. Message item references come from the
 * context's data type map after ElementTransformer.modelToBpmnItemDefinition has run.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import java.util.Collection;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.Import;
import org.ow2.orchestra.jaxb.bpmn.Operation;
import org.ow2.orchestra.jaxb.bpmn.Participant;
import org.ow2.orchestra.jaxb.bpmn.TCollaboration;
import org.ow2.orchestra.jaxb.bpmn.TInterface;
import org.ow2.orchestra.jaxb.bpmn.TItemDefinition;
import org.ow2.orchestra.jaxb.bpmn.TMessage;
import org.ow2.orchestra.jaxb.bpmn.TProcess;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNDiagram;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNPlane;

/**
 * Transform Object model from Designer to BPMN XML using JAXB.
 * 
 * 
 */
public final class Designer2BpmnTransformer {

    /**
     * A null or empty id throws "Process has no id"; a valid id with a null or empty WSDL
     * namespace throws "Process has no namespace". With id "P1", the generated ids are
     * definitionP1, diagramP1 and planeP1, and the process id is P1.
     */
    public static Definitions modelToBpmn(ProcessModel processModel) throws TransformationException {

        // Each call gets a new context, so nothing generated here carries over to another
        // conversion.
        Designer2BpmnContext context = new Designer2BpmnContext();

        // Generate the process
        if (processModel.getId() != null && !processModel.getId().equals("")) {

            Definitions definitions = new Definitions();

            if (processModel.getWsdlNamespace() != null && !processModel.getWsdlNamespace().equals("")) {
                definitions.setTargetNamespace(processModel.getWsdlNamespace());
                definitions.setId("definition" + processModel.getId());
                definitions.setName(processModel.getName());
                // Definitions must be in the context before generateProcessInterfaces, which reads
                // its target namespace and root elements.
                context.setDefinitions(definitions);
                
                // Generate a processmodel element for the main process
                context.setTProcess(new TProcess());
                context.getTProcess().setName(processModel.getName());
                context.getTProcess().setId(processModel.getId());
                context.getTProcess().setIsExecutable(true);
                definitions.getRootElements().add(context.getBpmnObjectFactory().createProcess(context.getTProcess()));

                BPMNDiagram diagram = new BPMNDiagram();
                diagram.setId("diagram" + processModel.getId());
                diagram.setName(processModel.getName() + "_Diagram");
                BPMNPlane plane = new BPMNPlane();
                plane.setId("plane" + processModel.getId());
                // The process is referenced as QName(targetNamespace, process id), the same form
                // used later for the participant's processRef.
                plane.setBpmnElement(new QName(definitions.getTargetNamespace(), context.getTProcess().getId()));
                diagram.setBPMNPlane(plane);
                context.setBpmnPlane(plane);
                definitions.getBPMNDiagrams().add(diagram);
                // Interfaces, participant and import are generated before any pool or element is
                // transformed.
                generateProcessInterfaces(processModel, context);

                //Transform pools
                for (AbstractElement element : processModel.getElements()) {
                    // Pools get a separate first pass over the elements.
                    if (element instanceof PoolModel)
                        PoolTransformer.modelToBpmn((PoolModel)element, context);
                }
                
                // Transform all other elements
                for (AbstractElement element : processModel.getElements()) {
                    // This second pass covers every element, pools included, so ElementTransformer
                    // also sees the pools.
                    ElementTransformer.modelToBpmn(element, context);
                }

            } else {
                throw new TransformationException("BPMN conversion error: Process has no namespace.");
            }

            return definitions;
        } else {
            throw new TransformationException("BPMN conversion error: Process has no id.");
        }
    }

    /**
     * Creates and registers the collaboration on the first call and reuses it afterwards. Finds or
     * creates the participant for the main process; only a newly created participant gets a
     * diagram shape. Then links the interfaces and appends a WSDL import.
     */
    protected static void generateProcessInterfaces(ProcessModel processModel, Designer2BpmnContext context)
            throws TransformationException {
        
        if (context.getCollaboration() == null){
        	TCollaboration collaboration = new TCollaboration();
            context.setCollaboration(collaboration);
            context.getDefinitions().getRootElements().add(context.getBpmnObjectFactory().createCollaboration(collaboration));
        }
        TCollaboration collaboration = context.getCollaboration();

        Participant processParticipant = null;

        for (Participant participant : collaboration.getParticipants()) {
            // The participant is matched by the same QName form as the plane's bpmnElement; the
            // loop does not stop, so the last match is kept.
            if (new QName(context.getDefinitions().getTargetNamespace(), context.getTProcess().getId()).equals(participant
                    .getProcessRef())) {
                processParticipant = participant;
            }
        }

        if (processParticipant == null) {
            processParticipant = new Participant();

            processParticipant.setProcessRef(new QName(context.getDefinitions().getTargetNamespace(), context.getTProcess()
                    .getId()));
            processParticipant.setName(context.getTProcess().getName() + "Participant");
            // With process id P1 and name Order, the participant gets id participantP1 and name
            // OrderParticipant.
            processParticipant.setId("participant" + context.getTProcess().getId());
            collaboration.getParticipants().add(processParticipant);
            
            // The shape is produced only when the participant is new, so a reused participant does
            // not get a second shape.
            ShapeTransformer.modelToBpmn(processModel, processParticipant.getId(),context);
        }
        
        Collection<InterfaceModel> interfaces = processModel.getInterfaces().values();

        generateInterfaces(context, processParticipant, interfaces);

        // A new import is appended on every call, pointing to the process name plus ".wsdl" (e.g.
        // Order.wsdl) for the WSDL namespace.
        Import bpmnImport = new Import();
        bpmnImport.setImportType("http://schemas.xmlsoap.org/wsdl/");
        bpmnImport.setLocation(processModel.getName() + ".wsdl");
        bpmnImport.setNamespace(processModel.getWsdlNamespace());
        context.getDefinitions().getImports().add(bpmnImport);
    }

    /**
     * For each interface model, finds a TInterface with the same name among the root elements or
     * creates one, and links it to the participant. It then finds or creates each operation by
     * name and fills in only the message references the operation still lacks, so repeated calls
     * add nothing already present.
     */
    public static void generateInterfaces(Designer2BpmnContext context, Participant participant,
            Collection<InterfaceModel> interfaces) {
        for (InterfaceModel interfaceModel : interfaces) {
            String interfaceName = interfaceModel.getName();
            TInterface tInterface = null;

            // The loop does not stop at a match; with several interfaces of the same name, the
            // last one found is used.
            for (JAXBElement<? extends TRootElement> rootElement : context.getDefinitions().getRootElements()) {
                if (rootElement.getValue() instanceof TInterface
                        && ((TInterface) rootElement.getValue()).getName().equals(interfaceName)) {
                    tInterface = (TInterface) rootElement.getValue();

                }
            }
            if (tInterface == null) {
                tInterface = new TInterface();
                tInterface.setId(interfaceModel.getId());
                tInterface.setName(interfaceName);
                if (interfaceModel.getPortTypeQName() != null) {
                    // The port type string is parsed with QName.valueOf, so "{ns}Port" becomes
                    // namespace ns and local part Port.
                    tInterface.setImplementationRef(QName.valueOf(interfaceModel.getPortTypeQName()));
                }
                context.getDefinitions().getRootElements().add(context.getBpmnObjectFactory().createInterface(tInterface));
            }

            // Uses the id of the TInterface actually found, which can differ from the interface
            // model's id when an existing interface is reused.
            QName interfaceQName = new QName(context.getDefinitions().getTargetNamespace(), tInterface.getId());
            // The contains check keeps one reference per interface even when several models
            // resolve to the same TInterface.
            if (!participant.getInterfaceReves().contains(interfaceQName))
                participant.getInterfaceReves().add(interfaceQName);

            for (OperationModel operationModel : interfaceModel.getOperations().values()) {
                String operationName = operationModel.getName();
                Operation operation = null;
                for (Operation interfaceOperation : tInterface.getOperations()) {
                    if (interfaceOperation.getName().equals(operationName)) {
                        operation = interfaceOperation;
                    }
                }
                if (operation == null) {
                    operation = new Operation();
                    operation.setId(operationModel.getId());
                    operation.setName(operationName);
                    tInterface.getOperations().add(operation);
                }
                // An in message is generated only when the operation has no in message reference
                // yet.
                if (operation.getInMessageRef() == null) {
                    WSDLMessageModel wsdlMessageModel = operationModel.getInMessageType();
                    // The item definition is produced first so the data type map holds it for the
                    // lookup that supplies the message's itemRef id.
                    ElementTransformer.modelToBpmnItemDefinition(wsdlMessageModel, context);
                    TItemDefinition itemDefinition = context.getDataTypeMap().get(wsdlMessageModel);

                    TMessage message = new TMessage();
                    // The message name is the local part of the WSDL message QName. For operation
                    // id op1, the id is inMsgop1, and the operation's inMessageRef becomes
                    // QName(targetNamespace, "inMsgop1").
                    message.setName(QName.valueOf(wsdlMessageModel.getQName()).getLocalPart());
                    message.setId("inMsg" + operationModel.getId());
                    message.setItemRef(new QName(context.getDefinitions().getTargetNamespace(), itemDefinition.getId()));
                    context.getDefinitions().getRootElements().add(context.getBpmnObjectFactory().createMessage(message));
                    operation.setInMessageRef(new QName(context.getDefinitions().getTargetNamespace(), message.getId()));
                }
                // An out message is created only when the model declares an out type and the
                // operation lacks an out reference; its id follows the same pattern with the
                // outMsg prefix.
                if (operationModel.getOutMessageType() != null) {
                    if (operation.getOutMessageRef() == null) {
                        WSDLMessageModel wsdlMessageModel = operationModel.getOutMessageType();
                        ElementTransformer.modelToBpmnItemDefinition(wsdlMessageModel, context);
                        TItemDefinition itemDefinition = context.getDataTypeMap().get(wsdlMessageModel);

                        TMessage message = new TMessage();
                        message.setName(QName.valueOf(wsdlMessageModel.getQName()).getLocalPart());
                        message.setId("outMsg" + operationModel.getId());
                        message.setItemRef(new QName(context.getDefinitions().getTargetNamespace(), itemDefinition.getId()));
                        context.getDefinitions().getRootElements().add(context.getBpmnObjectFactory().createMessage(message));
                        operation.setOutMessageRef(new QName(context.getDefinitions().getTargetNamespace(), message.getId()));
                    }
                }
            }
        }
    }

}
