/*
 * Checks WSDLGenerator.writeWsdl on the sample process by writing the WSDL to a temporary file and
 * reading it back with a reader from the generator's own factory. The first test checks port
 * types, messages, SOAP bindings, the service address and the single schema. The second adds an
 * out message whose element is typed by a sequence and checks the output, the binding output and
 * the inline complex type.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import static javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.ow2.orchestra.designer.models.transformers.SampleProcess.NS;

import java.io.File;

import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.xml.namespace.QName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.orchestra.designer.bpmn.model.data.type.SequenceType;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDElementModel;
import org.ow2.orchestra.designer.models.transformers.SampleProcess;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WSDLGeneratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writeWsdlDescribesThePortTypesMessagesBindingsServiceAndSchema() throws Exception {
        Definition wsdl = write(new SampleProcess());

        assertEquals(NS, wsdl.getTargetNamespace());
        // placeOrder is one-way: the model gives it no out message, so the port type operation has
        // no output.
        Operation placeOrder = wsdl.getPortType(new QName(NS, "OrderPT")).getOperation("placeOrder", null, null);
        assertEquals(new QName(NS, "orderRequest"), placeOrder.getInput().getMessage().getQName());
        assertNull(placeOrder.getOutput());
        // The message part refers to a global element rather than to a type.
        assertEquals(new QName(NS, "orderRequestId"), wsdl.getMessage(new QName(NS, "orderRequest")).getPart("body")
                .getElementName());
        // The binding is named after the port type with a SOAPBinding suffix.
        assertNotNull(wsdl.getBinding(new QName(NS, "OrderPTSOAPBinding")).getBindingOperation("placeOrder", null, null));
        // The user task receives taskOperation, so the port type has it and the binding does not.
        assertNotNull(wsdl.getPortType(new QName(NS, "taskPTapprove")).getOperation("taskOperation", null, null));
        // The port type of a user task has its operation, while its binding has none.
        assertTrue(wsdl.getBinding(new QName(NS, "taskPTapproveSOAPBinding")).getBindingOperations().isEmpty());
        SOAPAddress address = (SOAPAddress) wsdl.getService(new QName(NS, "OrderService")).getPort("OrderPTPort")
                .getExtensibilityElements().get(0);
        // The address stays a literal placeholder string followed by path segments; nothing
        // resolves it when writing.
        assertEquals("${orchestra.ws.url}/Order/OrderPTPort", address.getLocationURI());

        // All types go into a single schema in the process namespace.
        assertEquals(1, wsdl.getTypes().getExtensibilityElements().size());
        Element schema = ((Schema) wsdl.getTypes().getExtensibilityElements().get(0)).getElement();
        assertEquals(NS, schema.getAttribute("targetNamespace"));
        Element element = (Element) schema.getElementsByTagNameNS(W3C_XML_SCHEMA_NS_URI, "element").item(0);
        assertEquals("orderRequestId", element.getAttribute("name"));
    }

    @Test
    public void anOutMessageOfSequenceTypeGetsAnOutputAndAnInlineComplexType() throws Exception {
        SampleProcess sample = new SampleProcess();
        // The line element is taken from a throwaway message built by SampleProcess.message and
        // reused as the only member of the sequence.
        XSDElementModel line = SampleProcess.message(NS, "line").getParts().get(0).getXsdElement();
        SequenceType lines = new SequenceType();
        lines.setQName("{" + NS + "}lines");
        lines.getElements().add(line);
        WSDLMessageModel reply = SampleProcess.message(NS, "orderReply");
        // Typing the reply's element by the sequence makes the generator write an inline complex
        // type.
        reply.getParts().get(0).getXsdElement().setType(lines);
        sample.process.getInterfaces().get("OrderPT").getOperations().get("placeOrder").setOutMessageType(reply);

        Definition wsdl = write(sample);

        Operation placeOrder = wsdl.getPortType(new QName(NS, "OrderPT")).getOperation("placeOrder", null, null);
        assertEquals(new QName(NS, "orderReply"), placeOrder.getOutput().getMessage().getQName());
        assertNotNull(wsdl.getBinding(new QName(NS, "OrderPTSOAPBinding")).getBindingOperation("placeOrder", null, null)
                .getBindingOutput());
        Element schema = ((Schema) wsdl.getTypes().getExtensibilityElements().get(0)).getElement();
        NodeList sequences = schema.getElementsByTagNameNS(W3C_XML_SCHEMA_NS_URI, "sequence");
        // Exactly one sequence is written, and its first member is the element named lineId.
        assertEquals(1, sequences.getLength());
        assertEquals("lineId", ((Element) ((Element) sequences.item(0)).getElementsByTagNameNS(W3C_XML_SCHEMA_NS_URI,
                "element").item(0)).getAttribute("name"));
    }

    /**
     * Writes to Order.wsdl and reads it back, so the tests check what a WSDL reader sees after the
     * file is written, not the objects in memory.
     */
    private Definition write(final SampleProcess sample) throws Exception {
        File file = new File(folder.getRoot(), "Order.wsdl");
        WSDLGenerator.writeWsdl(sample.process, file);
        return WSDLGenerator.getWsdlFactory().newWSDLReader().readWSDL(file.getPath());
    }

}
