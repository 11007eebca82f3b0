/*
 * Checks Designer2BpmnTransformer.modelToBpmn on the sample process. The first test looks up the
 * generated flow elements by id and checks events, the user task with its owner and data, the
 * gateways, the sequence flows, the timer, the collaboration's participants, the WSDL imports, the
 * item definitions and the diagram shapes. The second test changes a few events to check which
 * BPMN event class and definitions each one gets. The last test checks that a process without id
 * or namespace is rejected.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.ow2.orchestra.designer.models.transformers.SampleProcess.NS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.Test;
import org.ow2.orchestra.designer.bpmn.model.data.DataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.process.EventModel;
import org.ow2.orchestra.designer.bpmn.model.process.EventType;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.designer.models.transformers.SampleProcess;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.Import;
import org.ow2.orchestra.jaxb.bpmn.Participant;
import org.ow2.orchestra.jaxb.bpmn.TCollaboration;
import org.ow2.orchestra.jaxb.bpmn.TEndEvent;
import org.ow2.orchestra.jaxb.bpmn.TEventBasedGateway;
import org.ow2.orchestra.jaxb.bpmn.TEventBasedGatewayType;
import org.ow2.orchestra.jaxb.bpmn.TExclusiveGateway;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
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
import org.ow2.orchestra.jaxb.bpmn.TTimerEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TUserTask;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNShape;
import org.ow2.orchestra.jaxb.bpmn.di.DiagramElement;

public class Designer2BpmnTransformerTest {

    @Test
    public void modelToBpmnWritesTheProcessItsCollaborationAndItsDiagram() throws Exception {
        SampleProcess sample = new SampleProcess();
        // flowElements indexes the generated process's flow elements by id, so each check below
        // looks one up by name.
        Definitions definitions = Designer2BpmnTransformer.modelToBpmn(sample.process);
        Map<String, TFlowElement> elements = SampleProcess.flowElements(definitions);

        TStartEvent start = (TStartEvent) elements.get("start");
        assertEquals("startName", start.getName());
        // The message event definition refers to the operation by a QName in the process
        // namespace.
        assertEquals(new QName(NS, "placeOrderOp"), ((TMessageEventDefinition) start.getEventDefinitions().get(0).getValue())
                .getOperationRef());
        // assertSame shows the association targets the very TDataObject instance held among the
        // process's flow elements.
        assertSame(elements.get("orderData"), start.getDataOutputAssociations().get(0).getTargetRef());
        // Outgoing flows are listed by QName, not by object reference.
        assertEquals(Arrays.asList(new QName(NS, "toApprove")), start.getOutgoings());

        TUserTask approve = (TUserTask) elements.get("approve");
        TPotentialOwner owner = (TPotentialOwner) approve.getResourceRoles().get(0).getValue();
        assertEquals("managers", owner.getResourceAssignmentExpression().getExpression().getValue().getContent().get(0));
        // The task's data input is typed by the QName of an item definition.
        assertEquals(new QName(NS, "orderRequestType"), approve.getIoSpecification().getDataInputs().get(0).getItemSubjectRef());
        assertSame(elements.get("orderData"), approve.getDataInputAssociations().get(0).getSourceReves().get(0).getValue());

        TExclusiveGateway decide = (TExclusiveGateway) elements.get("decide");
        // The default flow is an object reference to the rejected sequence flow.
        assertSame(elements.get("rejected"), decide.getDefault());
        TSequenceFlow approved = (TSequenceFlow) elements.get("approved");
        assertSame(decide, approved.getSourceRef());
        assertSame(elements.get("ship"), approved.getTargetRef());
        assertEquals("getDataObject(\"order\")", approved.getConditionExpression().getContent().get(0));
        // The default flow gets no condition expression at all, not an empty one.
        assertNull(((TSequenceFlow) elements.get("rejected")).getConditionExpression());

        assertEquals(new QName(NS, "shipOp"), ((TServiceTask) elements.get("ship")).getOperationRef());
        assertEquals(TEventBasedGatewayType.EXCLUSIVE, ((TEventBasedGateway) elements.get("pick")).getEventGatewayType());
        TTimerEventDefinition timer = (TTimerEventDefinition) ((TIntermediateCatchEvent) elements.get("wait"))
                .getEventDefinitions().get(0).getValue();
        assertEquals("PT1H", timer.getTimeDuration().getContent().get(0));
        // The join lists its incoming flows by QName in this order.
        assertEquals(Arrays.asList(new QName(NS, "rejected"), new QName(NS, "toJoin")),
                ((TParallelGateway) elements.get("join")).getIncomings());
        // A plain end event gets no event definitions.
        assertTrue(((TEndEvent) elements.get("end")).getEventDefinitions().isEmpty());

        // The first participant refers to the process, and the second is the supplier pool,
        // referred to by its port type id.
        List<Participant> participants = SampleProcess.rootElements(definitions, TCollaboration.class).get(0).getParticipants();
        assertEquals(new QName(NS, "order"), participants.get(0).getProcessRef());
        assertEquals("supplier", participants.get(1).getId());
        assertEquals(Arrays.asList(new QName(NS, "SupplierPTId")), participants.get(1).getInterfaceReves());
        List<String> imports = new ArrayList<String>();
        for (Import bpmnImport : definitions.getImports()) {
            imports.add(bpmnImport.getLocation() + " " + bpmnImport.getNamespace());
        }
        // Imports come in this order, each pairing a WSDL file location with its namespace.
        assertEquals(Arrays.asList("Order.wsdl urn:order", "Supplier.wsdl urn:supplier"), imports);
        // The order request types the message, the data object and the data input: one item definition.
        List<TItemDefinition> items = SampleProcess.rootElements(definitions, TItemDefinition.class);
        // Two item definitions in all, with the shared order request type first.
        assertEquals(2, items.size());
        assertEquals(new QName(NS, "orderRequest"), items.get(0).getStructureRef());

        // Every diagram element is cast to BPMNShape, so any other kind would throw
        // ClassCastException; shapes are keyed by the element they draw.
        Map<QName, BPMNShape> shapes = new HashMap<QName, BPMNShape>();
        for (JAXBElement<? extends DiagramElement> shape : definitions.getBPMNDiagrams().get(0).getBPMNPlane()
                .getDiagramElements()) {
            shapes.put(((BPMNShape) shape.getValue()).getBpmnElement(), (BPMNShape) shape.getValue());
        }
        // Ten distinct keys, one for each shape drawn in the plane.
        assertEquals(10, shapes.size());
        assertEquals(20.0, shapes.get(new QName(NS, "approve")).getBounds().getX(), 0);
        assertEquals(400.0, shapes.get(new QName(NS, "supplier")).getBounds().getY(), 0);
        // participantorder is the key of the process's own participant shape.
        assertEquals(6.0, shapes.get(new QName(NS, "participantorder")).getBounds().getY(), 0);
    }

    @Test
    public void eventsStartEndOrWaitByTheirFlowsAndSendEventsCarryTheirData() throws Exception {
        SampleProcess sample = new SampleProcess();
        // A plain event between two flows throws nothing; a send at the end carries its inputs.
        sample.end.setEventType(EventType.SEND_MESSAGE);
        sample.end.setOperation(sample.process.getInterfaces().get("OrderPT").getOperations().get("placeOrder"));
        DataInputModel input = new DataInputModel();
        input.setId("endInput");
        input.setName("request");
        input.setType(sample.orderRequest);
        sample.end.getDataInputs().add(input);
        sample.end.setDataMappingModel(SampleProcess.mapping(sample.end, new ExpressionDataObjectModel(),
                new ExpressionDataInputModel()));
        // wait becomes a plain event between flows, and alone is added with no flows at all.
        sample.wait.setEventType(EventType.NONE);
        EventModel alone = new EventModel();
        alone.setId("alone");
        sample.process.getElements().add(alone);

        Map<String, TFlowElement> elements = SampleProcess.flowElements(Designer2BpmnTransformer.modelToBpmn(sample.process));

        // With no definition left, wait becomes an intermediate throw event with no event
        // definitions.
        assertTrue(elements.get("wait") instanceof TIntermediateThrowEvent);
        assertTrue(((TIntermediateThrowEvent) elements.get("wait")).getEventDefinitions().isEmpty());
        // An event with no flows is written as a start event.
        assertTrue(elements.get("alone") instanceof TStartEvent);
        TEndEvent end = (TEndEvent) elements.get("end");
        assertEquals(new QName(NS, "placeOrderOp"), ((TMessageEventDefinition) end.getEventDefinitions().get(0).getValue())
                .getOperationRef());
        assertEquals("endInput", end.getDataInputs().get(0).getId());
        // The association targets the same DataInput object that the end event declares.
        assertSame(end.getDataInputs().get(0), end.getDataInputAssociations().get(0).getTargetRef());
        assertEquals("getDataInput(\"request\")", ((TFormalExpression) end.getDataInputAssociations().get(0)
                .getAssignments().get(0).getTo()).getContent().get(0));
    }

    @Test
    public void aProcessWithoutIdOrNamespaceIsRejected() {
        ProcessModel noId = new SampleProcess().process;
        noId.setId("");
        assertRejected(noId, "Process has no id.");
        ProcessModel noNamespace = new SampleProcess().process;
        noNamespace.setWsdlNamespace(null);
        assertRejected(noNamespace, "Process has no namespace.");
    }

    /**
     * Only the end of the message is checked, so any prefix the transformer adds is allowed.
     */
    private static void assertRejected(final ProcessModel processModel, final String message) {
        try {
            Designer2BpmnTransformer.modelToBpmn(processModel);
            fail("accepted " + message);
        } catch (TransformationException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(message));
        }
    }

}
