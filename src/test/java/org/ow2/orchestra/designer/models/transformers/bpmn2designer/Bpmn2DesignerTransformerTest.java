/*
 * Checks that Bpmn2DesignerTransformer rebuilds the designer model from BPMN and WSDL definitions.
 * The first test writes the sample process to BPMN with Designer2BpmnTransformer, reads it back
 * using the WSDL definitions that SampleProcess writes to a temporary folder, and compares sorted
 * text descriptions of the two models. The second test swaps in a hand-written WSDL to check how
 * message parts resolve their schema types and elements. The third breaks one thing at a time in
 * freshly generated definitions and checks the exact TransformationException message. The private
 * describe, data, operation, type and ids helpers turn a model into the comparable text.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.ow2.orchestra.designer.models.transformers.SampleProcess.NS;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.FlowModel;
import org.ow2.orchestra.designer.bpmn.model.data.AbstractDataModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.SequenceType;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessagePartModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDTypeModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithData;
import org.ow2.orchestra.designer.bpmn.model.process.EventModel;
import org.ow2.orchestra.designer.bpmn.model.process.GatewayModel;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.bpmn.model.process.SequenceFlowModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.designer.models.transformers.SampleProcess;
import org.ow2.orchestra.designer.models.transformers.designer2bpmn.Designer2BpmnTransformer;
import org.ow2.orchestra.designer.models.transformers.designer2bpmn.WSDLGenerator;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.ObjectFactory;
import org.ow2.orchestra.jaxb.bpmn.TCatchEvent;
import org.ow2.orchestra.jaxb.bpmn.TServiceTask;
import org.ow2.orchestra.jaxb.bpmn.TTimerEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TUserTask;

public class Bpmn2DesignerTransformerTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so the WSDL files written
     * by one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readingWhatModelToBpmnWroteGivesTheSameModel() throws Exception {
        SampleProcess sample = new SampleProcess();
        // Giving both ends of the sample mapping a child node selector makes the round trip carry
        // selectors too; data() prints them, so a lost selector changes the description.
        sample.fromOrder.setChildNodeSelector("{urn:x}order");
        sample.toRequest.setChildNodeSelector("{urn:x}item");

        // The WSDL definitions written to the temporary folder are the map that bpmnToModel reads
        // operations and message types from.
        ProcessModel imported = Bpmn2DesignerTransformer.bpmnToModel(Designer2BpmnTransformer.modelToBpmn(sample.process),
                sample.writeWsdls(folder.getRoot()));

        // Comparing sorted text means the check ignores the order in which elements and data
        // objects come back, and the model classes need no equals methods.
        assertEquals(describe(sample.process), describe(imported));
    }

    @Test
    public void messagePartsResolveTheirOwnTypeOrElementAndAnonymousTypesGetAMadeUpName() throws Exception {
        SampleProcess sample = new SampleProcess();
        Map<String, Definition> wsdls = sample.writeWsdls(folder.getRoot());
        File file = new File(folder.getRoot(), "Parts.wsdl");
        // The schema declares an element and a simple type that are both named amount, an element
        // with an anonymous simple type, one with an anonymous choice, and one with a sequence
        // holding a ref and an untyped element. The message's last part names an element the
        // schema never declares.
        Files.writeString(file.toPath(), "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:tns='" + NS + "'"
                + " xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='" + NS + "'><types>"
                + "<xsd:schema targetNamespace='" + NS + "'>"
                + "<xsd:element name='amount' type='xsd:int'/>"
                + "<xsd:simpleType name='amount'><xsd:restriction base='xsd:int'/></xsd:simpleType>"
                + "<xsd:element name='orderRequest'><xsd:simpleType><xsd:restriction base='xsd:string'/>"
                + "</xsd:simpleType></xsd:element>"
                + "<xsd:element name='lines'><xsd:complexType><xsd:choice><xsd:element name='line' type='xsd:string'/>"
                + "</xsd:choice></xsd:complexType></xsd:element>"
                + "<xsd:element name='items'><xsd:complexType><xsd:sequence><xsd:element ref='tns:amount'/>"
                + "<xsd:element name='note'/></xsd:sequence></xsd:complexType></xsd:element>"
                + "</xsd:schema></types><message name='orderRequest'><part name='amount' type='tns:amount'/>"
                + "<part name='body' element='tns:orderRequest'/><part name='lines' element='tns:lines'/>"
                + "<part name='items' element='tns:items'/><part name='missing' element='tns:missing'/></message>"
                + "</definitions>");
        // Putting this definition under the process's own WSDL path replaces the one SampleProcess
        // wrote, so the order data object's message now resolves against these parts.
        wsdls.put(sample.process.getWsdlPath(), WSDLGenerator.getWsdlFactory().newWSDLReader().readWSDL(file.getPath()));

        ProcessModel imported = Bpmn2DesignerTransformer.bpmnToModel(Designer2BpmnTransformer.modelToBpmn(sample.process),
                wsdls);

        // Indexes the parts by name so the checks below do not depend on the order of parts in the
        // message.
        Map<String, WSDLMessagePartModel> parts = new HashMap<String, WSDLMessagePartModel>();
        for (WSDLMessagePartModel part : ((WSDLMessageModel) imported.getDataObjects().get("order").getType()).getParts()) {
            parts.put(part.getPartName(), part);
        }
        // A part with a type attribute resolves to the simple type named amount, not to the
        // element with the same name, and gets no element.
        assertEquals("SimpleType{urn:order}amount", type(parts.get("amount").getXsdType()));
        assertNull(parts.get("amount").getXsdElement());
        XSDTypeModel restriction = parts.get("body").getXsdElement().getType();
        // The anonymous simple type is named with its own generated id, so this check only needs
        // the QName's local part to match getId(), whatever value that id has.
        assertEquals("XSDElementModel{urn:order}orderRequest of SimpleType{urn:order}" + restriction.getId(),
                type(parts.get("body").getXsdElement()) + " of " + type(restriction));
        XSDTypeModel choice = parts.get("lines").getXsdElement().getType();
        // A choice is not turned into a SequenceType; it comes back as a SimpleType with a
        // generated name, like the restriction above.
        assertEquals("SimpleType{urn:order}" + choice.getId(), type(choice));
        // The cast fails with ClassCastException if a sequence complex type is not turned into a
        // SequenceType.
        SequenceType items = (SequenceType) parts.get("items").getXsdElement().getType();
        // The ref member takes the referenced global element's QName and its xsd:int type.
        assertEquals("SimpleType{http://www.w3.org/2001/XMLSchema}int", type(items.getElements().get(0).getType()));
        assertEquals("{urn:order}amount", items.getElements().get(0).getQName());
        // A sequence member without a type attribute gets a null type, not an exception.
        assertNull(items.getElements().get(1).getType());
        // A part naming an undeclared element still gets an XSDElementModel carrying that QName.
        assertEquals("XSDElementModel{urn:order}missing", type(parts.get("missing").getXsdElement()));
    }

    @Test
    public void noProcessAnUnknownOperationAMissingDataInputOrATwiceDefinedEventIsRejected() throws Exception {
        SampleProcess sample = new SampleProcess();
        Map<String, Definition> wsdls = sample.writeWsdls(folder.getRoot());
        // An empty Definitions has no root elements at all, so there is no process to convert.
        assertRejected(new Definitions(), wsdls, "BPMN conversion error: no process found.");

        // Each case regenerates the definitions from the untouched sample, so exactly one fault is
        // present when bpmnToModel runs.
        Definitions definitions = Designer2BpmnTransformer.modelToBpmn(sample.process);
        ((TServiceTask) SampleProcess.flowElements(definitions).get("ship")).setOperationRef(new QName(NS, "nowhere"));
        assertRejected(definitions, wsdls, "BPMN conversion error: task ship references an unknown operation.");

        definitions = Designer2BpmnTransformer.modelToBpmn(sample.process);
        ((TUserTask) SampleProcess.flowElements(definitions).get("approve")).getIoSpecification().getDataInputs().clear();
        // Unlike the other three messages, this one carries no "BPMN conversion error" prefix, and
        // assertEquals needs the whole text to match.
        assertRejected(definitions, wsdls, "No dataInput request declared in element");

        // The sample's wait event already has one event definition, so adding a timer definition
        // gives it two.
        definitions = Designer2BpmnTransformer.modelToBpmn(sample.process);
        ((TCatchEvent) SampleProcess.flowElements(definitions).get("wait")).getEventDefinitions().add(
                new ObjectFactory().createTimerEventDefinition(new TTimerEventDefinition()));
        assertRejected(definitions, wsdls, "BPMN conversion error: event wait has multiple eventDefinitions."
                + " This is not supported.");
    }

    /**
     * fail throws an AssertionError, which the catch does not handle, so accepted input fails the
     * test; a rejection must match the message exactly.
     */
    private static void assertRejected(final Definitions definitions, final Map<String, Definition> wsdls,
            final String message) throws Exception {
        try {
            Bpmn2DesignerTransformer.bpmnToModel(definitions, wsdls);
            fail("accepted: " + message);
        } catch (TransformationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * One sorted line per element, interface and data object, following the links between them.
     */
    private static String describe(final ProcessModel process) {
        // The process itself comes first, then each element, including pools, which add one extra
        // line for each operation of each interface.
        List<String> lines = new ArrayList<String>();
        describe(process, lines);
        for (AbstractElement element : process.getElements()) {
            describe(element, lines);
        }
        for (DataObjectModel dataObject : process.getDataObjects().values()) {
            lines.add("data object " + dataObject.getId() + " " + dataObject.getName() + " " + type(dataObject.getType())
                    + " used by " + ids(dataObject.getUsedBy()));
        }
        // The sort puts the lines in a fixed order whatever the iteration order of the element
        // list and the data object map.
        Collections.sort(lines);
        return String.join("\n", lines);
    }

    /**
     * Each line begins with the simple class name, id and name. Positioned elements add
     * coordinates and the ids of their incoming and outgoing flows, so the round trip must keep
     * both the layout and the wiring.
     */
    private static void describe(final AbstractElement element, final List<String> lines) {
        String line = element.getClass().getSimpleName() + " " + element.getId() + " " + element.getName();
        if (element instanceof AbstractElementWithPosition) {
            AbstractElementWithPosition node = (AbstractElementWithPosition) element;
            line += " at " + node.getX() + "," + node.getY() + " in " + ids(node.getIncomingFlows()) + " out "
                    + ids(node.getOutgoingFlows());
        }
        // Only the first matching branch runs, so each element gets exactly one type-specific
        // suffix.
        if (element instanceof PoolModel) {
            PoolModel pool = (PoolModel) element;
            line += " wsdl " + pool.getWsdlPath() + " " + pool.getWsdlNamespace();
            for (InterfaceModel interfaceModel : pool.getInterfaces().values()) {
                for (OperationModel operation : interfaceModel.getOperations().values()) {
                    lines.add(element.getId() + " interface " + interfaceModel.getId() + " " + interfaceModel.getName() + " "
                            + interfaceModel.getPortTypeQName() + " " + operation(operation) + " in "
                            + type(operation.getInMessageType()) + " out " + type(operation.getOutMessageType()));
                }
            }
        } else if (element instanceof TaskModel) {
            TaskModel task = (TaskModel) element;
            line += " " + task.getTaskType() + " " + operation(task.getOperation()) + " owner "
                    + task.getPotentialOwnerExpression() + data(task);
        } else if (element instanceof EventModel) {
            EventModel event = (EventModel) element;
            line += " " + event.getEventType() + " " + event.getTimerDate() + " " + event.getTimerDuration() + " "
                    + operation(event.getOperation()) + data(event);
        } else if (element instanceof GatewayModel) {
            line += " " + ((GatewayModel) element).getGatewayType();
        } else if (element instanceof SequenceFlowModel) {
            SequenceFlowModel flow = (SequenceFlowModel) element;
            // A flow is identified by the ids at its two ends, plus its condition and its default
            // flag; a null condition prints as "null".
            line += " " + flow.getSourceElement().getId() + " to " + flow.getTargetElement().getId() + " if "
                    + flow.getCondition() + " default " + flow.getIsDefault();
        }
        lines.add(line);
    }

    /**
     * Lists output variable ids, then each data input with its type, then one "maps" entry for
     * each mapped input.
     */
    private static String data(final AbstractBPMNElementWithData element) {
        String data = " outputs " + ids(element.getOutputVariables());
        for (AbstractDataModel input : element.getDataInputs()) {
            data += " input " + input.getId() + " " + input.getName() + " " + type(input.getType());
        }
        // An element without a mapping model just gets outputs and inputs.
        if (element.getDataMappingModel() != null) {
            for (AbstractElement mapped : element.getDataMappingModel().getElements()) {
                if (mapped instanceof ExpressionDataInputModel) {
                    ExpressionDataInputModel to = (ExpressionDataInputModel) mapped;
                    // Only the first incoming link of each mapped input is read; an input with no
                    // incoming flow would throw IndexOutOfBoundsException here.
                    FlowModel link = to.getIncomingFlows().get(0);
                    ExpressionDataObjectModel from = (ExpressionDataObjectModel) link.getSourceElement();
                    // The trailing boolean is true only if the source also lists the link among
                    // its outgoing flows, so both ends of each link must be restored.
                    data += " maps " + from.getDataObjectModel().getId() + from.getChildNodeSelector() + " to "
                            + to.getDataInputModel().getId() + to.getChildNodeSelector() + " "
                            + from.getOutgoingFlows().contains(link);
                }
            }
        }
        return data;
    }

    /**
     * A null operation yields null, which prints as "null" when concatenated; otherwise the
     * operation is named by interface name and id, followed by its own name and the ids of the
     * elements that receive it.
     */
    private static String operation(final OperationModel operation) {
        return operation == null ? null : operation.getInterfaceModel().getName() + "." + operation.getId() + " "
                + operation.getName() + " received by " + ids(operation.getReceiveElements());
    }

    /**
     * Non-message types print as class name plus QName, for example "SimpleType{urn:order}amount".
     * A message prints its QName and then, for each part, the part name, its element, its type
     * and, when there is an element, " of " and that element's type, where null pieces print as
     * "null".
     */
    private static String type(final DataTypeModel type) {
        if (!(type instanceof WSDLMessageModel)) {
            return type == null ? null : type.getClass().getSimpleName() + type.getQName();
        }
        String parts = type.getQName();
        for (WSDLMessagePartModel part : ((WSDLMessageModel) type).getParts()) {
            parts += " " + part.getPartName() + " " + type(part.getXsdElement()) + " " + type(part.getXsdType());
            parts += part.getXsdElement() == null ? "" : " of " + type(part.getXsdElement().getType());
        }
        return parts;
    }

    /**
     * Keeps list order; List.toString gives "[a, b]", and an empty list gives "[]".
     */
    private static String ids(final List<? extends AbstractElement> elements) {
        List<String> ids = new ArrayList<String>();
        for (AbstractElement element : elements) {
            ids.add(element.getId());
        }
        return ids.toString();
    }

}
