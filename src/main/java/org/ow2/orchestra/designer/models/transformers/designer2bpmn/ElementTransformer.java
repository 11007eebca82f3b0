/*
 * Turns designer tasks, events, gateways and sequence flows into JAXB flow elements of the
 * context's process. Each one gets the model's id and name, its incoming and outgoing flow
 * references and a diagram shape. The context's models map records what has been converted and is
 * also the lookup that sequence flows use for their ends, so a flow converts its source and target
 * first and any element met again is skipped. Data types become item definitions shared through
 * the context's data type map, and data objects are added to the process once. Every reference is
 * a QName in the definitions' target namespace whose local part is a model id.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.FlowModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithData;
import org.ow2.orchestra.designer.bpmn.model.process.EventModel;
import org.ow2.orchestra.designer.bpmn.model.process.EventType;
import org.ow2.orchestra.designer.bpmn.model.process.GatewayModel;
import org.ow2.orchestra.designer.bpmn.model.process.GatewayType;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.SequenceFlowModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskType;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.DataInput;
import org.ow2.orchestra.jaxb.bpmn.DataInputAssociation;
import org.ow2.orchestra.jaxb.bpmn.DataOutputAssociation;
import org.ow2.orchestra.jaxb.bpmn.IoSpecification;
import org.ow2.orchestra.jaxb.bpmn.ObjectFactory;
import org.ow2.orchestra.jaxb.bpmn.ResourceAssignmentExpression;
import org.ow2.orchestra.jaxb.bpmn.TCatchEvent;
import org.ow2.orchestra.jaxb.bpmn.TDataObject;
import org.ow2.orchestra.jaxb.bpmn.TEndEvent;
import org.ow2.orchestra.jaxb.bpmn.TEvent;
import org.ow2.orchestra.jaxb.bpmn.TEventBasedGateway;
import org.ow2.orchestra.jaxb.bpmn.TEventBasedGatewayType;
import org.ow2.orchestra.jaxb.bpmn.TEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TExclusiveGateway;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.jaxb.bpmn.TFormalExpression;
import org.ow2.orchestra.jaxb.bpmn.TIntermediateCatchEvent;
import org.ow2.orchestra.jaxb.bpmn.TIntermediateThrowEvent;
import org.ow2.orchestra.jaxb.bpmn.TItemDefinition;
import org.ow2.orchestra.jaxb.bpmn.TMessageEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TParallelGateway;
import org.ow2.orchestra.jaxb.bpmn.TPotentialOwner;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.jaxb.bpmn.TServiceTask;
import org.ow2.orchestra.jaxb.bpmn.TStartEvent;
import org.ow2.orchestra.jaxb.bpmn.TTask;
import org.ow2.orchestra.jaxb.bpmn.TThrowEvent;
import org.ow2.orchestra.jaxb.bpmn.TTimerEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TUserTask;

/**
 * Converts designer elements and their data types into JAXB BPMN flow elements, in the form that
 * the bpmn2designer transformers read back. Every element made is recorded in the context's models
 * map, keyed by its model.
 */
public final class ElementTransformer {

    private ElementTransformer() {
        // This is a toolkit class
    }

    /**
     * Converts the element once. Pools are left to PoolTransformer, and other kinds are ignored.
     */
    public static void modelToBpmn(final AbstractElement element, final Designer2BpmnContext context)
            throws TransformationException {
        // The models map check makes repeat calls harmless, which matters because
        // sequenceFlowToBpmn may convert a flow's ends before the caller reaches them.
        if (element instanceof PoolModel || context.getModelsMap().containsKey(element)) {
            return;
        }
        final JAXBElement<? extends TFlowElement> jaxbElement;
        if (element instanceof TaskModel) {
            jaxbElement = taskToBpmn((TaskModel) element, context);
        } else if (element instanceof EventModel) {
            jaxbElement = eventToBpmn((EventModel) element, context);
        } else if (element instanceof GatewayModel) {
            jaxbElement = gatewayToBpmn((GatewayModel) element, context);
        } else if (element instanceof SequenceFlowModel) {
            jaxbElement = sequenceFlowToBpmn((SequenceFlowModel) element, context);
        } else {
            // Any other element kind is left out of both the process and the models map.
            return;
        }
        TFlowElement flowElement = jaxbElement.getValue();
        // Id and name are set here once for all four kinds, so the builders do not set them.
        flowElement.setId(element.getId());
        flowElement.setName(element.getName());
        // For a flow, its node ends were already converted inside sequenceFlowToBpmn, so they are
        // appended to the process before the flow itself.
        context.getTProcess().getFlowElements().add(jaxbElement);
        // Keyed by the model, so sequence flows converted later find this JAXB element as their
        // source or target.
        context.getModelsMap().put(element, flowElement);

        if (element instanceof AbstractElementWithPosition) {
            AbstractElementWithPosition node = (AbstractElementWithPosition) element;
            // Flows are referenced only by id, whether or not they are converted yet. In Example
            // the task check gets incoming toCheck and outgoing toDecide as target-namespace
            // QNames.
            for (FlowModel flow : node.getIncomingFlows()) {
                ((TFlowNode) flowElement).getIncomings().add(qName(context, flow.getId()));
            }
            for (FlowModel flow : node.getOutgoingFlows()) {
                ((TFlowNode) flowElement).getOutgoings().add(qName(context, flow.getId()));
            }
            // The shape is keyed by the element id, the same id just written on the BPMN element.
            ShapeTransformer.modelToBpmn(node, element.getId(), context);
        }
    }

    private static JAXBElement<? extends TFlowElement> taskToBpmn(final TaskModel task, final Designer2BpmnContext context)
            throws TransformationException {
        ObjectFactory factory = context.getBpmnObjectFactory();
        final TTask tTask;
        final JAXBElement<? extends TTask> jaxbTask;
        // A service task keeps its operation as operationRef, the QName of the operation id;
        // without an operation the reference is left unset.
        if (task.getTaskType() == TaskType.SERVICE) {
            TServiceTask serviceTask = new TServiceTask();
            if (task.getOperation() != null) {
                serviceTask.setOperationRef(qName(context, task.getOperation().getId()));
            }
            tTask = serviceTask;
            jaxbTask = factory.createServiceTask(serviceTask);
        } else if (task.getTaskType() == TaskType.USER) {
            TUserTask userTask = new TUserTask();
            // The operation of a user task is found back by the name of its interface.
            if (task.getPotentialOwnerExpression() != null) {
                ResourceAssignmentExpression assignmentExpression = new ResourceAssignmentExpression();
                assignmentExpression.setExpression(factory.createFormalExpression(formalExpression(task
                        .getPotentialOwnerExpression())));
                TPotentialOwner potentialOwner = new TPotentialOwner();
                potentialOwner.setResourceAssignmentExpression(assignmentExpression);
                userTask.getResourceRoles().add(factory.createPotentialOwner(potentialOwner));
            }
            tTask = userTask;
            jaxbTask = factory.createUserTask(userTask);
        } else {
            tTask = new TTask();
            jaxbTask = factory.createTask(tTask);
        }
        // Inputs are built even when there are none, but the I/O specification is created only for
        // at least one input. The associations receive the same DataInput objects, so they can
        // point at them.
        List<DataInput> dataInputs = dataInputsToBpmn(task, context);
        if (!dataInputs.isEmpty()) {
            tTask.setIoSpecification(new IoSpecification());
            tTask.getIoSpecification().getDataInputs().addAll(dataInputs);
        }
        tTask.getDataInputAssociations().addAll(dataInputAssociationsToBpmn(task, dataInputs, context));
        // Output variables become data output associations on every task kind.
        tTask.getDataOutputAssociations().addAll(outputVariablesToBpmn(task, context));
        return jaxbTask;
    }

    /**
     * Receive and timer events catch, send events throw. Whether the event starts, ends or sits
     * in the middle of the flow follows from its incoming and outgoing flows.
     */
    private static JAXBElement<? extends TFlowElement> eventToBpmn(final EventModel event, final Designer2BpmnContext context)
            throws TransformationException {
        ObjectFactory factory = context.getBpmnObjectFactory();
        EventType eventType = event.getEventType();
        // An event with no incoming flow starts the process. This flag picks start over
        // intermediate for catch events, and it also turns a NONE event into a catch event.
        boolean noIncoming = event.getIncomingFlows().isEmpty();

        JAXBElement<? extends TEventDefinition> eventDefinition = null;
        if (eventType == EventType.TIMER) {
            TTimerEventDefinition timerDefinition = new TTimerEventDefinition();
            // Date and duration are each written only when set, so a timer event may end up with
            // neither.
            if (event.getTimerDate() != null) {
                timerDefinition.setTimeDate(formalExpression(event.getTimerDate()));
            }
            if (event.getTimerDuration() != null) {
                timerDefinition.setTimeDuration(formalExpression(event.getTimerDuration()));
            }
            eventDefinition = factory.createTimerEventDefinition(timerDefinition);
        } else if (eventType == EventType.RECEIVE_MESSAGE || eventType == EventType.SEND_MESSAGE) {
            TMessageEventDefinition messageDefinition = new TMessageEventDefinition();
            if (event.getOperation() != null) {
                messageDefinition.setOperationRef(qName(context, event.getOperation().getId()));
            }
            eventDefinition = factory.createMessageEventDefinition(messageDefinition);
        }

        final JAXBElement<? extends TEvent> jaxbEvent;
        // In Example the start event is RECEIVE_MESSAGE with no incoming flow, giving a start
        // event. A receive event with an incoming flow gives an intermediate catch event. A NONE
        // event with incoming flows falls to the throw branch and becomes an end event when it
        // also has no outgoing flow.
        if (eventType == EventType.RECEIVE_MESSAGE || eventType == EventType.TIMER
                || (eventType == EventType.NONE && noIncoming)) {
            final TCatchEvent catchEvent;
            if (noIncoming) {
                catchEvent = new TStartEvent();
                jaxbEvent = factory.createStartEvent((TStartEvent) catchEvent);
            } else {
                catchEvent = new TIntermediateCatchEvent();
                jaxbEvent = factory.createIntermediateCatchEvent((TIntermediateCatchEvent) catchEvent);
            }
            // Events whose type is NONE, or any type other than timer, receive or send, carry no
            // event definition.
            if (eventDefinition != null) {
                catchEvent.getEventDefinitions().add(eventDefinition);
            }
            // Catch events only get output associations, while throw events only get data inputs
            // and input associations.
            catchEvent.getDataOutputAssociations().addAll(outputVariablesToBpmn(event, context));
        } else {
            final TThrowEvent throwEvent;
            if (event.getOutgoingFlows().isEmpty()) {
                throwEvent = new TEndEvent();
                jaxbEvent = factory.createEndEvent((TEndEvent) throwEvent);
            } else {
                throwEvent = new TIntermediateThrowEvent();
                jaxbEvent = factory.createIntermediateThrowEvent((TIntermediateThrowEvent) throwEvent);
            }
            if (eventDefinition != null) {
                throwEvent.getEventDefinitions().add(eventDefinition);
            }
            // Throw events hold their data inputs directly, without an I/O specification, and the
            // associations point at these same objects.
            List<DataInput> dataInputs = dataInputsToBpmn(event, context);
            throwEvent.getDataInputs().addAll(dataInputs);
            throwEvent.getDataInputAssociations().addAll(dataInputAssociationsToBpmn(event, dataInputs, context));
        }
        return jaxbEvent;
    }

    /**
     * A gateway without a known type is parallel, as GatewayModel defaults to.
     */
    private static JAXBElement<? extends TFlowElement> gatewayToBpmn(final GatewayModel gateway,
            final Designer2BpmnContext context) {
        ObjectFactory factory = context.getBpmnObjectFactory();
        // EXCLUSIVE_EVENT becomes an event-based gateway with an exclusive gateway type; any other
        // value, including null, falls through to parallel.
        if (gateway.getGatewayType() == GatewayType.EXCLUSIVE) {
            return factory.createExclusiveGateway(new TExclusiveGateway());
        } else if (gateway.getGatewayType() == GatewayType.EXCLUSIVE_EVENT) {
            TEventBasedGateway eventBasedGateway = new TEventBasedGateway();
            eventBasedGateway.setEventGatewayType(TEventBasedGatewayType.EXCLUSIVE);
            return factory.createEventBasedGateway(eventBasedGateway);
        }
        return factory.createParallelGateway(new TParallelGateway());
    }

    private static JAXBElement<? extends TFlowElement> sequenceFlowToBpmn(final SequenceFlowModel flow,
            final Designer2BpmnContext context) throws TransformationException {
        // The ends are converted first so that the flow can reference them.
        modelToBpmn(flow.getSourceElement(), context);
        modelToBpmn(flow.getTargetElement(), context);
        // Looked up only after both ends are converted, so the source reference and the default
        // check below see the JAXB element built for it.
        TFlowElement source = context.getModelsMap().get(flow.getSourceElement());

        TSequenceFlow sequenceFlow = new TSequenceFlow();
        sequenceFlow.setSourceRef(source);
        sequenceFlow.setTargetRef(context.getModelsMap().get(flow.getTargetElement()));
        // An empty condition string is treated like no condition and writes no condition
        // expression.
        if (flow.getCondition() != null && !flow.getCondition().isEmpty()) {
            sequenceFlow.setConditionExpression(formalExpression(flow.getCondition()));
        }
        // The default flag is kept only when the source is an exclusive gateway, where it becomes
        // the gateway's default; on any other source it is dropped. In Example, rejected becomes
        // the default of decide.
        if (flow.getIsDefault() && source instanceof TExclusiveGateway) {
            ((TExclusiveGateway) source).setDefault(sequenceFlow);
        }
        return context.getBpmnObjectFactory().createSequenceFlow(sequenceFlow);
    }

    private static List<DataInput> dataInputsToBpmn(final AbstractBPMNElementWithData element,
            final Designer2BpmnContext context) {
        List<DataInput> dataInputs = new ArrayList<DataInput>();
        // Each input keeps its id and name. A typed input points at the item definition of its
        // type, e.g. the orderMessageType QName for the input orderToCheck in Example.
        for (DataInputModel dataInputModel : element.getDataInputs()) {
            DataInput dataInput = new DataInput();
            dataInput.setId(dataInputModel.getId());
            dataInput.setName(dataInputModel.getName());
            if (dataInputModel.getType() != null) {
                dataInput.setItemSubjectRef(qName(context, modelToBpmnItemDefinition(dataInputModel.getType(), context).getId()));
            }
            dataInputs.add(dataInput);
        }
        return dataInputs;
    }

    private static List<DataInputAssociation> dataInputAssociationsToBpmn(final AbstractBPMNElementWithData element,
            final List<DataInput> dataInputs, final Designer2BpmnContext context) throws TransformationException {
        // Without a mapping there are no associations; the returned list is a new one, which the
        // caller adds into the element's own list.
        if (element.getDataMappingModel() == null) {
            return new ArrayList<DataInputAssociation>();
        }
        // With a mapping, the element must have its process model set, since the process data
        // objects are passed along with the inputs built for it.
        return DataMapperTransformer.modelToBPMN(element.getDataMappingModel(), dataInputs, element.getProcessModel()
                .getDataObjects(), context);
    }

    private static List<DataOutputAssociation> outputVariablesToBpmn(final AbstractBPMNElementWithData element,
            final Designer2BpmnContext context) {
        List<DataOutputAssociation> dataOutputAssociations = new ArrayList<DataOutputAssociation>();
        // Each output variable gives one association whose target is the process data object,
        // created on first use.
        for (DataObjectModel variable : element.getOutputVariables()) {
            DataOutputAssociation dataOutputAssociation = new DataOutputAssociation();
            dataOutputAssociation.setTargetRef(modelToBpmnDataObject(context, variable));
            dataOutputAssociations.add(dataOutputAssociation);
        }
        return dataOutputAssociations;
    }

    /**
     * Adds one item definition per data type to the root elements, and returns it.
     */
    public static TItemDefinition modelToBpmnItemDefinition(final DataTypeModel dataTypeModel,
            final Designer2BpmnContext context) {
        // The same type model yields the same item definition, so a type shared by several data
        // inputs and objects is declared once.
        TItemDefinition itemDefinition = context.getDataTypeMap().get(dataTypeModel);
        if (itemDefinition == null) {
            itemDefinition = new TItemDefinition();
            itemDefinition.setId(dataTypeModel.getId());
            // The type's QName string is parsed in {uri}local form, e.g.
            // {urn:example:order}orderMessage, while the item definition id is the type's id.
            itemDefinition.setStructureRef(QName.valueOf(dataTypeModel.getQName()));
            // New item definitions go into the definitions' root elements, not into the process.
            context.getDefinitions().getRootElements().add(context.getBpmnObjectFactory().createItemDefinition(itemDefinition));
            context.getDataTypeMap().put(dataTypeModel, itemDefinition);
        }
        return itemDefinition;
    }

    /**
     * Adds the data object to the process flow elements once, and returns it.
     */
    public static TDataObject modelToBpmnDataObject(final Designer2BpmnContext context, final DataObjectModel dataObjectModel) {
        // Data objects share the models map with flow elements, keyed by their model, so an object
        // referenced by several elements is added to the process once.
        if (!context.getModelsMap().containsKey(dataObjectModel)) {
            TDataObject dataObject = new TDataObject();
            dataObject.setId(dataObjectModel.getId());
            dataObject.setName(dataObjectModel.getName());
            if (dataObjectModel.getType() != null) {
                dataObject.setItemSubjectRef(qName(context, modelToBpmnItemDefinition(dataObjectModel.getType(), context)
                        .getId()));
            }
            context.getTProcess().getFlowElements().add(context.getBpmnObjectFactory().createDataObject(dataObject));
            context.getModelsMap().put(dataObjectModel, dataObject);
        }
        // Returns the recorded element on the first call and on every later call alike.
        return (TDataObject) context.getModelsMap().get(dataObjectModel);
    }

    private static QName qName(final Designer2BpmnContext context, final String id) {
        // With target namespace urn:example:order, the id toCheck gives
        // {urn:example:order}toCheck.
        return new QName(context.getDefinitions().getTargetNamespace(), id);
    }

    private static TFormalExpression formalExpression(final String content) {
        TFormalExpression expression = new TFormalExpression();
        // The whole string becomes the expression's single content item.
        expression.getContent().add(content);
        return expression;
    }

}
