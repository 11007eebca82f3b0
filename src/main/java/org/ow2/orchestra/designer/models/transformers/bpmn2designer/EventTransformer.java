/*
 * Builds an EventModel from a BPMN event, registers it in the process and the models map, and
 * then, for an event with a non-empty id, reads its single event definition. A timer definition
 * sets the timer date or duration. A message definition resolves the referenced operation to the
 * operation model already in the process's interfaces and links the event to it as sender or
 * receiver. It also wires data inputs for throw events, or output data objects for catch events.
 * The shape position is filled in last from the event id.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.EventModel;
import org.ow2.orchestra.designer.bpmn.model.process.EventType;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.DataOutputAssociation;
import org.ow2.orchestra.jaxb.bpmn.Operation;
import org.ow2.orchestra.jaxb.bpmn.TCatchEvent;
import org.ow2.orchestra.jaxb.bpmn.TDataObject;
import org.ow2.orchestra.jaxb.bpmn.TEvent;
import org.ow2.orchestra.jaxb.bpmn.TEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TInterface;
import org.ow2.orchestra.jaxb.bpmn.TMessageEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;
import org.ow2.orchestra.jaxb.bpmn.TThrowEvent;
import org.ow2.orchestra.jaxb.bpmn.TTimerEventDefinition;

public final class EventTransformer {

    private EventTransformer() {
        // Private constructor.
    }


    /**
     * Events that are neither throw nor catch events, that have no definition, or whose definition
     * is neither timer nor message keep no event type and get only their id and position.
     * Registering in the models map first means ElementTransformer.bpmnToModel treats this event
     * as done if it is reached again.
     */
    public static void bpmnToModel(final TEvent tEvent, final Bpmn2DesignerContext context) throws TransformationException {

        final EventModel eventModel = new EventModel();
        eventModel.setName(tEvent.getName());
        eventModel.setProcessModel(context.getProcessModel());
        context.getProcessModel().getElements().add(eventModel);
        context.getModelsMap().put(tEvent, eventModel);

        if (tEvent.getId() != null && !"".equals(tEvent.getId())) {

            eventModel.setId(tEvent.getId());

            final List<JAXBElement<? extends TEventDefinition>> eventDefinitions;
            if (tEvent instanceof TThrowEvent) {
                eventDefinitions = ((TThrowEvent) tEvent).getEventDefinitions();
            }
            else if (tEvent instanceof TCatchEvent) {
                eventDefinitions = ((TCatchEvent) tEvent).getEventDefinitions();
            }
            else {
                eventDefinitions = null;
            }

            // Zero or one definition is accepted; two or more stop the conversion.
            if (eventDefinitions != null && eventDefinitions.size() > 1) {
                throw new TransformationException("BPMN conversion error: event " + tEvent.getId()
                        + " has multiple eventDefinitions. This is not supported.");
            }

            if (eventDefinitions != null && eventDefinitions.size() == 1) {
                TEventDefinition eventDefinition = eventDefinitions.get(0).getValue();
                if (eventDefinition instanceof TTimerEventDefinition) {
                    final TTimerEventDefinition timerDefinition = (TTimerEventDefinition) eventDefinition;

                    // Set the timer definition.
                    eventModel.setEventType(EventType.TIMER);
                    // A time date wins over a time duration when both have content. Only the first
                    // content item is read, through its toString, and a timer with neither leaves
                    // both unset.
                    if (timerDefinition.getTimeDate() != null && !timerDefinition.getTimeDate().getContent().isEmpty()) {
                        eventModel.setTimerDate(timerDefinition.getTimeDate().getContent().get(0).toString());
                    }
                    else if (timerDefinition.getTimeDuration() != null
                            && !timerDefinition.getTimeDuration().getContent().isEmpty()) {
                        eventModel.setTimerDuration(timerDefinition.getTimeDuration().getContent().get(0).toString());
                    }

                }
                else if (eventDefinition instanceof TMessageEventDefinition) {

                    // The direction comes from the event class: a throw event sends, a catch event
                    // receives.
                    if (tEvent instanceof TThrowEvent) {
                        eventModel.setEventType(EventType.SEND_MESSAGE);
                    }
                    else if (tEvent instanceof TCatchEvent) {
                        eventModel.setEventType(EventType.RECEIVE_MESSAGE);
                    }

                    final TMessageEventDefinition messageEventDefinition = (TMessageEventDefinition) eventDefinition;
                    QName operationQName = messageEventDefinition.getOperationRef();
                    // The operationRef must carry a namespace equal to the definitions' target
                    // namespace. For example, {urn:proc}op1 is accepted only when the target
                    // namespace is urn:proc, and its local part op1 is then matched against
                    // operation ids.
                    if (operationQName == null || operationQName.getNamespaceURI() == null
                            || "".equals(operationQName.getNamespaceURI())) {
                        throw new TransformationException("BPMN conversion error: event " + tEvent.getId()
                                + " doesn't reference any operation.");
                    }
                    else if (!operationQName.getNamespaceURI().equals(context.getDefinitions().getTargetNamespace())) {
                        throw new TransformationException("BPMN conversion error: event " + tEvent.getId()
                                + " references an unknown operation.");
                    }
                    else {
                        TInterface tInterface = null;
                        Operation operation = null;
                        // Searches every interface without stopping at a match, so if several
                        // operations share the id, the last one found is used together with its
                        // interface.
                        for (JAXBElement<? extends TRootElement> rootElement : context.getDefinitions().getRootElements()) {
                            if (rootElement.getValue() instanceof TInterface) {
                                for (Operation interfaceOperation : ((TInterface) rootElement.getValue()).getOperations()) {
                                    if (interfaceOperation.getId().equals(operationQName.getLocalPart())) {
                                        tInterface = (TInterface) rootElement.getValue();
                                        operation = interfaceOperation;
                                    }
                                }
                            }
                        }
                        if (operation == null) {
                            throw new TransformationException("BPMN conversion error: event " + tEvent.getId()
                                    + " references an unknown operation.");
                        }

                        // The designer interface and operation models are looked up by the BPMN
                        // interface and operation names, not ids, and must already exist in the
                        // process model; if either is missing, the same unknown-operation error is
                        // thrown.
                        InterfaceModel interfaceModel = context.getProcessModel().getInterfaces().get(tInterface.getName());
                        if (interfaceModel == null) {
                            throw new TransformationException("BPMN conversion error: event " + tEvent.getId()
                                    + " references an unknown operation.");
                        }
                        else {
                            OperationModel operationModel = interfaceModel.getOperations().get(operation.getName());
                            if (operationModel != null) {
                                eventModel.setOperation(operationModel);
                                if (tEvent instanceof TThrowEvent) {
                                    operationModel.getSendElements().add(eventModel);
                                }
                                else if (tEvent instanceof TCatchEvent) {
                                    operationModel.getReceiveElements().add(eventModel);
                                }
                            }
                            else {
                                throw new TransformationException("BPMN conversion error: event " + tEvent.getId()
                                        + " references an unknown operation.");
                            }
                        }
                    }

                    // Data wiring happens only for message events: a throw event gets its data
                    // inputs and input associations through DataMapperTransformer, and a catch
                    // event gets its output data objects below.
                    if (tEvent instanceof TThrowEvent) {
                        // Data Inputs
                        DataMapperTransformer.getDataInputModels(eventModel, ((TThrowEvent) tEvent).getDataInputs(), context);
                        // Data Input Associations
                        DataMapperTransformer.bpmnToModel(((TThrowEvent) tEvent).getDataInputAssociations(), eventModel, context);
                    }
                    else if (tEvent instanceof TCatchEvent) {
                        // Data Output Associations
                        for (DataOutputAssociation dataOutputAssociation : ((TCatchEvent) tEvent).getDataOutputAssociations()) {
                            // Only associations whose target is a data object are used. The data
                            // object is converted through ElementTransformer first, which does
                            // nothing if it already has a model, so the model fetched below is the
                            // one registered for that data object.
                            if (dataOutputAssociation.getTargetRef() instanceof TDataObject) {
                                ElementTransformer.bpmnToModel((TDataObject) dataOutputAssociation.getTargetRef(), context);
                                DataObjectModel variable = (DataObjectModel) context.getModelsMap().get(
                                        dataOutputAssociation.getTargetRef());
                                eventModel.getOutputVariables().add(variable);
                                // The link is kept both ways: the event lists the variable as an
                                // output, and the variable lists the event among its users.
                                variable.getUsedBy().add(eventModel);
                            }
                        }
                    }
                }
            }

            // Set the shape position.
            ShapeTransformer.bpmnToModel(tEvent.getId(), eventModel, context);
        }
        else {
            throw new TransformationException("BPMN conversion error: An event has no id.");
        }
    }
}
