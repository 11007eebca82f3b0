package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.ow2.orchestra.designer.models.transformers.SampleProcess.NS;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.orchestra.designer.bpmn.model.FlowModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDElementModel;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.designer.models.transformers.SampleProcess;
import org.ow2.orchestra.designer.models.transformers.designer2bpmn.Designer2BpmnTransformer;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.ObjectFactory;
import org.ow2.orchestra.jaxb.bpmn.Participant;
import org.ow2.orchestra.jaxb.bpmn.TCatchEvent;
import org.ow2.orchestra.jaxb.bpmn.TCollaboration;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;
import org.ow2.orchestra.jaxb.bpmn.TServiceTask;
import org.ow2.orchestra.jaxb.bpmn.TTimerEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TUserTask;

/**
 * Reads the BPMN and WSDLs written from the sample process back through a context, pools first.
 */
public class ElementTransformerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SampleProcess sample = new SampleProcess();

    private Bpmn2DesignerContext context;

    @Before
    public void setUp() throws Exception {
        sample.fromOrder.setChildNodeSelector("{urn:x}order");
        sample.toRequest.setChildNodeSelector("{urn:x}item");
        Definitions definitions = Designer2BpmnTransformer.modelToBpmn(sample.process);
        context = new Bpmn2DesignerContext(definitions, sample.writeWsdls(folder.getRoot()));
        context.setProcessModel(new ProcessModel());
        for (JAXBElement<? extends TRootElement> rootElement : definitions.getRootElements()) {
            if (rootElement.getValue() instanceof TCollaboration) {
                for (Participant participant : ((TCollaboration) rootElement.getValue()).getParticipants()) {
                    if (participant.getProcessRef() != null) {
                        PoolTransformer.generatePoolModelInterfaces(context, context.getProcessModel(), participant);
                    } else {
                        PoolTransformer.bpmnToModel(participant, context);
                    }
                }
            }
        }
    }

    @Test
    public void aServiceTaskFindsItsOperationInThePoolAndAUserTaskItsMappedInput() throws Exception {
        TaskModel ship = (TaskModel) read("ship");
        PoolModel supplier = (PoolModel) context.getProcessModel().getElements().get(0);
        assertEquals("Supplier.wsdl", supplier.getWsdlPath());
        assertEquals("urn:supplier", supplier.getWsdlNamespace());
        assertEquals(400, supplier.getY());
        assertSame(supplier.getInterfaces().get("SupplierPT").getOperations().get("ship"), ship.getOperation());
        assertEquals("{urn:supplier}shipRequest", ship.getOperation().getInMessageType().getQName());

        TaskModel approve = (TaskModel) read("approve");
        assertEquals("managers", approve.getPotentialOwnerExpression());
        assertEquals(20, approve.getX());
        assertSame(approve, approve.getOperation().getReceiveElements().get(0));
        WSDLMessageModel type = (WSDLMessageModel) approve.getDataInputs().get(0).getType();
        assertEquals("{urn:order}orderRequest", type.getQName());
        XSDElementModel part = type.getParts().get(0).getXsdElement();
        assertEquals("{urn:order}orderRequestId", part.getQName());
        assertEquals("{http://www.w3.org/2001/XMLSchema}string", part.getType().getQName());

        ExpressionDataObjectModel from = (ExpressionDataObjectModel) approve.getDataMappingModel().getElements().get(0);
        ExpressionDataInputModel to = (ExpressionDataInputModel) approve.getDataMappingModel().getElements().get(1);
        FlowModel link = (FlowModel) approve.getDataMappingModel().getElements().get(2);
        assertSame(context.getProcessModel().getDataObjects().get("order"), from.getDataObjectModel());
        assertSame(approve.getDataInputs().get(0), to.getDataInputModel());
        assertEquals("{urn:x}order", from.getChildNodeSelector());
        assertEquals("{urn:x}item", to.getChildNodeSelector());
        assertSame(from, link.getSourceElement());
        assertSame(link, to.getIncomingFlows().get(0));
    }

    @Test
    public void anUnknownOperationAMissingDataInputOrATwiceDefinedEventIsRejected() {
        ((TServiceTask) element("ship")).setOperationRef(new QName(NS, "nowhere"));
        assertRejected("ship", "BPMN conversion error: task ship references an unknown operation.");

        ((TUserTask) element("approve")).getIoSpecification().getDataInputs().clear();
        assertRejected("approve", "No dataInput request declared in element");

        ((TCatchEvent) element("wait")).getEventDefinitions().add(
                new ObjectFactory().createTimerEventDefinition(new TTimerEventDefinition()));
        assertRejected("wait", "BPMN conversion error: event wait has multiple eventDefinitions. This is not supported.");
    }

    private TFlowElement element(final String id) {
        return context.getFlowElementsMap().get(new QName(NS, id));
    }

    private Object read(final String id) throws TransformationException {
        ElementTransformer.bpmnToModel(element(id), context);
        return context.getModelsMap().get(element(id));
    }

    private void assertRejected(final String id, final String message) {
        try {
            read(id);
            fail("accepted: " + message);
        } catch (TransformationException e) {
            assertEquals(message, e.getMessage());
        }
    }

}
