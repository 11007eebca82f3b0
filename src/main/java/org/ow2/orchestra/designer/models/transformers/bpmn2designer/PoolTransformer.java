/*
 * Builds a designer pool model from a BPMN participant, adds it to the context's process model,
 * and then fills in its interfaces and operations from the definitions' interface and message root
 * elements. bpmnToModel creates and registers the pool, checks the participant id, calls
 * generatePoolModelInterfaces, and then copies the position from the diagram shape.
 * generatePoolModelInterfaces first picks the participant's interfaces out of the root elements.
 * For each one, it records which loaded WSDL definition holds the port type, builds the operation
 * models, and resolves their in and out message types through ElementTransformer.getDataTypeModel.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.Operation;
import org.ow2.orchestra.jaxb.bpmn.Participant;
import org.ow2.orchestra.jaxb.bpmn.TInterface;
import org.ow2.orchestra.jaxb.bpmn.TMessage;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;

/**
 * Transforms BPMN Participant elements into Designer Pool models.
 */
public final class PoolTransformer {

    // private constructor to avoid new instances creation
    private PoolTransformer() {
    }

    /**
     * BPMN to designer.
     * 
     * @param participant
     *            the participant
     * @param context
     *            the context
     * @throws TransformationException
     *             the transformation exception
     * @throws WSDLException
     *             the wSDL exception
     */

    public static void bpmnToModel(Participant participant, Bpmn2DesignerContext context) throws TransformationException,
            WSDLException {
        PoolModel poolModel = new PoolModel();
        poolModel.setName(participant.getName());
        poolModel.setProcessModel(context.getProcessModel());
        // The pool is added to the process model elements before the id is validated.
        context.getProcessModel().getElements().add(poolModel);
        // A null id and an empty id are both rejected, because the id becomes the pool id and also
        // the local part of the QName used to find the pool's diagram shape.
        if (participant.getId() == null || "".equals(participant.getId())) {
            throw new TransformationException("BPMN conversion error: A participant has no id.");
        } else {
            poolModel.setId(participant.getId());
            // TaskTransformer resolves service task operations through the interface maps filled
            // here, so such a task needs its pool to have been transformed first.
            generatePoolModelInterfaces(context, poolModel, participant);
            // When no diagram element is registered for this id, the pool keeps its default
            // position.
            ShapeTransformer.bpmnToModel(participant.getId(), poolModel, context);
        }
    }

    /**
     * Resolves interfaces and operations. If interfaces have corresponding definitions among the corresponding wsdl, the proper port type is assigned
     * to the interface.
     * 
     * @param context
     *            the context
     * @param poolModel
     *            the pool model
     * @param participant
     *            the participant
     * @throws WSDLException
     *             the wSDL exception
     */
    public static void generatePoolModelInterfaces(Bpmn2DesignerContext context, PoolModel poolModel, Participant participant)
            throws WSDLException {
        // Holds only the interfaces that this participant references, in root element order.
        List<TInterface> poolInterfaces = new ArrayList<TInterface>();

        // collect interfaces from root element
        for (JAXBElement<? extends TRootElement> rootElement : context.getDefinitions().getRootElements()) {
            // This is an exact match on the declared JAXB type, not an instanceof check on the
            // value.
            if (rootElement.getDeclaredType().equals(TInterface.class)) {
                TInterface tInterface = (TInterface) rootElement.getValue();
                // Participant interface references are compared as QNames made of the definitions'
                // target namespace and the interface id, so a reference is found only if it uses
                // that same namespace.
                QName tInterfaceQName = new QName(context.getDefinitions().getTargetNamespace(), tInterface.getId());
                if (participant.getInterfaceReves().contains(tInterfaceQName)) {
                    poolInterfaces.add(tInterface);
                    if (tInterface.getImplementationRef() != null) {
                        // If several matched interfaces carry an implementation ref, the last one
                        // in root element order sets the pool's WSDL namespace.
                        poolModel.setWsdlNamespace(tInterface.getImplementationRef().getNamespaceURI());
                    }
                }
            }
        }

        // find corresponding entry in one of the WSDL files
        for (TInterface poolInterface : poolInterfaces) {
            InterfaceModel interfaceModel = new InterfaceModel();
            interfaceModel.setName(poolInterface.getName());
            interfaceModel.setId(poolInterface.getId());
            interfaceModel.setPoolModel(poolModel);
            // The interfaces are keyed by name, and TaskTransformer looks them up by that same
            // name.
            poolModel.getInterfaces().put(interfaceModel.getName(), interfaceModel);

            if (poolInterface.getImplementationRef() != null) {
                // Set before the loop, so the port type name is kept even with no WSDL definitions
                // loaded.
                interfaceModel.setPortTypeQName(poolInterface.getImplementationRef().toString());
                // The entries of the WSDL definitions map are searched in iteration order, and the
                // first definition that declares the port type has its key stored as the pool's
                // WSDL path. Each interface with a match overwrites the path, so the last such
                // interface decides it.
                Iterator<Map.Entry<String, Definition>> iterator = context.getWsdlDefinitions().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Definition> entry = iterator.next();
                    // WSDL4J's getPortType returns null when the definition does not declare that
                    // QName, so the search moves on to the next entry.
                    PortType portType = entry.getValue().getPortType(poolInterface.getImplementationRef());
                    if (portType != null) {
                        poolModel.setWsdlPath(entry.getKey());
                        break;
                    }
                }
            }

            for (Operation operation : poolInterface.getOperations()) {
                OperationModel operationModel = new OperationModel();
                operationModel.setName(operation.getName());
                operationModel.setId(operation.getId());
                operationModel.setInterfaceModel(interfaceModel);
                interfaceModel.getOperations().put(operationModel.getName(), operationModel);

                TMessage inMessage = null, outMessage = null;
                // All root elements are scanned for each operation without breaking, so if several
                // messages share an id, the last one wins.
                for (JAXBElement<? extends TRootElement> rootElement : context.getDefinitions().getRootElements()) {
                    if (rootElement.getValue() instanceof TMessage) {
                        // The operation's in message reference is dereferenced without a null
                        // check, so every operation must have one, while the out reference is
                        // optional.
                        if (((TMessage) rootElement.getValue()).getId().equals(operation.getInMessageRef().getLocalPart())) {
                            inMessage = (TMessage) rootElement.getValue();
                        }
                        if (operation.getOutMessageRef() != null) {
                            if (((TMessage) rootElement.getValue()).getId().equals(operation.getOutMessageRef().getLocalPart())) {
                                outMessage = (TMessage) rootElement.getValue();
                            }
                        }
                    }
                }

                // The in message is required here. Its item reference's local part names the data
                // type that getDataTypeModel resolves, and the result is cast to a WSDL message
                // model.
                operationModel.setInMessageType((WSDLMessageModel) ElementTransformer.getDataTypeModel(context,
                        inMessage.getItemRef().getLocalPart()));
                // A one-way operation has no out message, so its out message type stays unset.
                if (outMessage != null) {
                    operationModel.setOutMessageType((WSDLMessageModel) ElementTransformer.getDataTypeModel(context, outMessage
                            .getItemRef().getLocalPart()));
                }
            }
        }
    }
}
