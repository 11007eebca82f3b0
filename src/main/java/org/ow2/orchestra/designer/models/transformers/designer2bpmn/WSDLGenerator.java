/*
 * Turns a ProcessModel into a WSDL 1.1 document and writes it, indented, to a file. writeWsdl
 * drives the run: generateWsdlDefinition creates one XmlSchemaCollection and hands it, through
 * generateProcessWSDL and generateWSDLMessage, to the recursive generateXSDDefinition, which fills
 * it with the schema elements and types that message parts need. Only after all port types,
 * bindings, messages, the service and its ports are built are the collected schemas copied into
 * the definition's types section. The single static WSDLFactory is shared by every call and also
 * exposed to callers.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import com.ibm.wsdl.extensions.schema.SchemaConstants;
import com.ibm.wsdl.extensions.schema.SchemaImpl;
import com.ibm.wsdl.extensions.soap.SOAPAddressImpl;
import com.ibm.wsdl.extensions.soap.SOAPBindingImpl;
import com.ibm.wsdl.extensions.soap.SOAPBodyImpl;
import com.ibm.wsdl.extensions.soap.SOAPOperationImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSerializer;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.SequenceType;
import org.ow2.orchestra.designer.bpmn.model.data.type.SimpleType;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessagePartModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDElementModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDTypeModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;
import org.ow2.orchestra.util.Misc;
import org.ow2.orchestra.util.XmlUtil;

public final class WSDLGenerator {

	/**
	 * Prefix of every port address; the placeholder text is written into the WSDL unchanged,
	 * followed by the process name and the port name.
	 */
	private static final String ORCHESTRA_WS_URL = "${orchestra.ws.url}/";

	/**
	 * Bound to the prefix "soap" in each generated definition so the SOAP binding, operation, body
	 * and address elements serialize under it.
	 */
	public static final String XMLNS_WSDL_SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";

    /**
     * Created once when the class loads; it builds both the definition and the writer.
     */
    private static final WSDLFactory WSDL_FACTORY;

    static {
        try {
            // A WSDLException here is rethrown unchecked, so class initialization fails and no
            // method of this class can run.
            WSDL_FACTORY = WSDLFactory.newInstance();
        } catch (WSDLException e) {
            throw new RuntimeException(e);
        }
    }

    private WSDLGenerator() {
        // This is a toolkit class
    }

    /**
     * Builds the complete definition in memory; it is the only caller of generateProcessWSDL and
     * the only place the schema collection is created, so every message part of one process shares
     * one set of schemas. XmlSchemaSerializerException can come from turning a collected schema
     * into a DOM document.
     */
    private static Definition generateWsdlDefinition(final ProcessModel processModel) throws WSDLException, XmlSchemaSerializer.XmlSchemaSerializerException {
    	// init objects for the WSDL
        XmlSchemaCollection schemaCollection = new XmlSchemaCollection();
        Definition wsdlDefinition = WSDL_FACTORY.newDefinition();
        // Both the definition name and the target namespace come from the process, so the port
        // types, bindings and service built later share that namespace.
        wsdlDefinition.setQName(new QName(processModel.getWsdlNamespace(), processModel.getName(), "tns"));
        wsdlDefinition.setTargetNamespace(processModel.getWsdlNamespace());

        // adding namespaces
        wsdlDefinition.addNamespace("tns", processModel.getWsdlNamespace());
        wsdlDefinition.addNamespace("xsd", XMLConstants.W3C_XML_SCHEMA_NS_URI);
        wsdlDefinition.addNamespace("soap", XMLNS_WSDL_SOAP);
        
        // first, init types element
        wsdlDefinition.setTypes(wsdlDefinition.createTypes());
        
    	// With no interfaces, no port type, binding, message or service is made and the schema
    	// collection stays without generated schemas.
    	if (!processModel.getInterfaces().isEmpty()) {
            generateProcessWSDL(processModel, wsdlDefinition, schemaCollection);
        }

        // create the types element to be able to add the XSD
        wsdlDefinition.setTypes(wsdlDefinition.createTypes());
        
        // Each schema becomes a WSDL schema extension holding the root element of that schema's
        // DOM document.
        for (XmlSchema schema : schemaCollection.getXmlSchemas()) {
            // namespace for XSD is not allowed to be in the definition
            if (!schema.getTargetNamespace().equals(XMLConstants.W3C_XML_SCHEMA_NS_URI)) {
                Schema wsdlSchema = new SchemaImpl();
                // getSchemaDocument serializes the XmlSchema into a DOM document, which is where
                // the declared XmlSchemaSerializerException can arise.
                wsdlSchema.setElement(schema.getSchemaDocument().getDocumentElement());
                wsdlSchema.setElementType(SchemaConstants.Q_ELEM_XSD_2001);
                wsdlDefinition.getTypes().addExtensibilityElement(wsdlSchema);
            }
        }
		return wsdlDefinition;
    }

    /**
     * For each interface it adds one port type and one document/literal SOAP-over-HTTP binding
     * named after the interface plus "SOAPBinding", then one service with a port per binding of
     * the definition.
     */
    private static void generateProcessWSDL(final ProcessModel processModel, final Definition wsdlDefinition, XmlSchemaCollection schemaCollection) {
        // generating interfaces (portTypes), bindings
        for (InterfaceModel interfaceModel : processModel.getInterfaces().values()) {
            PortType portType = wsdlDefinition.createPortType();
            portType.setQName(new QName(processModel.getWsdlNamespace(), interfaceModel.getName(), "tns"));
            portType.setUndefined(false);
            wsdlDefinition.addPortType(portType);

            Binding binding = wsdlDefinition.createBinding();
            binding.setQName(new QName(processModel.getWsdlNamespace(), interfaceModel.getName() + "SOAPBinding", "tns"));
            binding.setUndefined(false);
            binding.setPortType(portType);
            SOAPBinding soapBinding = new SOAPBindingImpl();
            soapBinding.setStyle("document");
            soapBinding.setTransportURI("http://schemas.xmlsoap.org/soap/http");
            binding.addExtensibilityElement(soapBinding);
            wsdlDefinition.addBinding(binding);

            // generating operations for the portType
            for (OperationModel op : interfaceModel.getOperations().values()) {

                // Every operation of the interface goes into the port type, even those that get no
                // binding operation below.
                Operation operation = wsdlDefinition.createOperation();
                operation.setName(op.getName());
                operation.setUndefined(false);
                portType.addOperation(operation);

                // The in-message is used without a null check, so each operation must have one;
                // the out-message is optional and, when absent, the operation is one-way with no
                // output and no binding output.
                WSDLMessageModel inMessageModel = op.getInMessageType();
                Message message = generateWSDLMessage(processModel, inMessageModel, wsdlDefinition, schemaCollection);

                Input input = wsdlDefinition.createInput();
                input.setMessage(message);
                operation.setInput(input);

                if (op.getOutMessageType() != null) {
                    WSDLMessageModel outMessageModel = op.getOutMessageType();
                    Message outWsdlMessage = generateWSDLMessage(processModel, outMessageModel, wsdlDefinition, schemaCollection);
                    Output output = wsdlDefinition.createOutput();
                    output.setMessage(outWsdlMessage);
                    operation.setOutput(output);
                }

                // If any receive element of the operation is a TaskModel, the operation gets no
                // binding operation, e.g. receive elements [start event, task] leave the operation
                // only in the port type.
                boolean generateBinding = true;
                // no binding operation when the operation is received by a task
                for (AbstractBPMNElementWithPosition receiveElement : op.getReceiveElements()) {
                    if (receiveElement instanceof TaskModel) {
                        generateBinding = false;
                    }
                }
                if (generateBinding) {
                    BindingOperation bindingOperation = wsdlDefinition.createBindingOperation();
                    bindingOperation.setName(op.getName());
                    bindingOperation.setOperation(operation);
                    binding.addBindingOperation(bindingOperation);

                    SOAPOperation soapOperation = new SOAPOperationImpl();
                    //TODO: check SOAPAction: not required; MUST be a valid URI
                    soapOperation.setSoapActionURI(processModel.getWsdlNamespace() + processModel.getName() + "/" + op.getName());
                    bindingOperation.addExtensibilityElement(soapOperation);

                    BindingInput bindingInput = wsdlDefinition.createBindingInput();
                    SOAPBody inputSoapBody = new SOAPBodyImpl();
                    // Only the use is set; no parts or namespace are named on the body.
                    inputSoapBody.setUse("literal"); // REQUIRED. Can have the value "literal" or "encoded".
                    bindingInput.addExtensibilityElement(inputSoapBody);
                    bindingOperation.setBindingInput(bindingInput);

                    if (op.getOutMessageType() != null) {
                        BindingOutput bindingOutput = wsdlDefinition.createBindingOutput();
                        SOAPBody outputSoapBody = new SOAPBodyImpl();
                        outputSoapBody.setUse("literal"); // REQUIRED. Can have the value "literal" or "encoded".
                        bindingOutput.addExtensibilityElement(outputSoapBody);
                        bindingOperation.setBindingOutput(bindingOutput);
                    }
                }
            }
        }
        
        // creating service
        Service service = wsdlDefinition.createService();
        // One service per process, named after the process plus "Service".
        service.setQName(new QName(processModel.getWsdlNamespace(), processModel.getName() + "Service", "tns"));
        wsdlDefinition.addService(service);

        // creating ports for the service
        for (Object bindingEntry : wsdlDefinition.getBindings().entrySet()) {
            Binding binding = (Binding) ((Map.Entry) bindingEntry).getValue();
            Port port = wsdlDefinition.createPort();
            port.setBinding(binding);
            // The port name comes from the port type name, e.g. interface "I" gives port "IPort",
            // and with process "P" the address becomes "${orchestra.ws.url}/P/IPort".
            port.setName(binding.getPortType().getQName().getLocalPart() + "Port");
            service.addPort(port);

            SOAPAddress soapAddress = new SOAPAddressImpl();
            // The address is attached before its location is set; both steps act on the same
            // object, so the port still carries the location.
            port.addExtensibilityElement(soapAddress);
            soapAddress.setLocationURI(ORCHESTRA_WS_URL + processModel.getName() + "/" + port.getName());
        }
    }

    /**
     * Builds a message whose QName is parsed with QName.valueOf, so model names are expected in
     * the "{namespace}local" form. Each part refers either to a type or, when it has none, to an
     * element, and any needed schema component is added to the shared collection as a global
     * declaration.
     */
    private static Message generateWSDLMessage(final ProcessModel processModel, final WSDLMessageModel messageModel, final Definition wsdlDefinition,
            XmlSchemaCollection schemaCollection) {
        //one message can have multiple parts
    	Message message = wsdlDefinition.createMessage();
        message.setUndefined(false);
        message.setQName(QName.valueOf(messageModel.getQName()));

        for (WSDLMessagePartModel messagePartModel : messageModel.getParts()) {
            Part messagePart = wsdlDefinition.createPart();
            messagePart.setName(messagePartModel.getPartName());
            // A part with no XSD type must have an XSD element, since the else branch reads it
            // without a check.
            if (messagePartModel.getXsdType() != null) {
                messagePart.setTypeName(QName.valueOf(messagePartModel.getXsdType().getQName()));
                // Built-in XML Schema types such as xsd:string need no generated definition; only
                // types in other namespaces are added to the collection.
                if (!messagePart.getTypeName().getNamespaceURI().equals(XMLConstants.W3C_XML_SCHEMA_NS_URI)) {
                    generateXSDDefinition(schemaCollection, messagePartModel.getXsdType(), true);
                }
            } else {
                QName elementQName = QName.valueOf(messagePartModel.getXsdElement().getQName());
                messagePart.setElementName(elementQName);
                generateXSDDefinition(schemaCollection, messagePartModel.getXsdElement(), true);
            }

            message.addPart(messagePart);
        }

        // Messages are stored in the definition by QName, and the same object is returned so the
        // caller can link it to an input or output.
        wsdlDefinition.addMessage(message);
        return message;
    }

    /**
     * Recursively returns the schema component for an element, simple type or sequence model,
     * creating it in the schema for its namespace unless a component with the same QName is found
     * in the collection. Only components created with topLevel true become global declarations
     * that later lookups can find; nested ones are built anew on each call. Other model kinds
     * yield null.
     */
    private static XmlSchemaObject generateXSDDefinition(XmlSchemaCollection schemaCollection, final DataTypeModel dataTypeModel, final boolean topLevel) {
    	XmlSchemaObject xmlschemaObject = null;
        QName dataTypeQName = QName.valueOf(dataTypeModel.getQName());
        if (dataTypeModel instanceof XSDElementModel) { // element
            // check if already exists
            if (schemaCollection.getElementByQName(dataTypeQName) == null) {
                // One schema per target namespace: the first component in a namespace creates it,
                // later ones reuse it.
                XmlSchema schema = schemaCollection.schemaForNamespace(dataTypeQName.getNamespaceURI());
                if (schema == null) {
                    schema = new XmlSchema(dataTypeQName.getNamespaceURI(), schemaCollection);
                }
                // create element
                XmlSchemaElement schemaElement = new XmlSchemaElement(schema, topLevel); // FIXME check 2nd param
                schemaElement.setName(dataTypeQName.getLocalPart()); // simple name

                XSDTypeModel elementTypeModel = ((XSDElementModel) dataTypeModel).getType();
                QName elementTypeQName = QName.valueOf(elementTypeModel.getQName());

                // Built-in types are referenced by name with the "xsd" prefix; any other type is
                // generated as a non-global type and attached inline, e.g. element {urn:a}order of
                // type {urn:a}OrderType gets an embedded OrderType instead of a reference.
                if (elementTypeQName.getNamespaceURI().equals(XMLConstants.W3C_XML_SCHEMA_NS_URI)) {
                    // FIXME cast from all types!
                    schemaElement.setSchemaTypeName(new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, elementTypeQName.getLocalPart(), "xsd"));
                } else {
                	schemaElement.setSchemaType((XmlSchemaType) generateXSDDefinition(schemaCollection, elementTypeModel, false));
                }

                xmlschemaObject = schemaElement;
            } else {
            	// An element already declared with this QName is reused instead of being declared
            	// twice.
            	xmlschemaObject = schemaCollection.getElementByQName(dataTypeQName);
            }
        } else if (dataTypeModel instanceof SimpleType) { // simple type
            // check if already exists
            if (schemaCollection.getTypeByQName(dataTypeQName) == null) {
                XmlSchema schema = schemaCollection.schemaForNamespace(dataTypeQName.getNamespaceURI());
                if (schema == null) {
                    schema = new XmlSchema(dataTypeQName.getNamespaceURI(), schemaCollection);
                }
                // creating simple type
                XmlSchemaSimpleType schemaSimpleType = new XmlSchemaSimpleType(schema, topLevel); // FIXME check 2nd param
                schemaSimpleType.setName(dataTypeQName.getLocalPart()); // simple name
                // FIXME: add facets
                xmlschemaObject = schemaSimpleType;
            } else {
                xmlschemaObject = schemaCollection.getTypeByQName(dataTypeQName);
            }
        } else if (dataTypeModel instanceof SequenceType) { // sequence (wrapper)
            // check if already exists
            if (schemaCollection.getTypeByQName(dataTypeQName) == null) {
                XmlSchema schema = schemaCollection.schemaForNamespace(dataTypeQName.getNamespaceURI());
                if (schema == null) {
                    schema = new XmlSchema(dataTypeQName.getNamespaceURI(), schemaCollection);
                }
                // creating sequence
                XmlSchemaSequence xmlSchemaSequence = new XmlSchemaSequence();
                // Children are built as non-global elements before the complex type exists; a
                // child whose QName already names a global element gets that existing object
                // instead.
                for (XSDElementModel sequenceElement : ((SequenceType) dataTypeModel).getElements()) {
                	xmlSchemaSequence.getItems().add((XmlSchemaElement) generateXSDDefinition(schemaCollection, sequenceElement, false));
                }
                // adding sequence to type
                XmlSchemaComplexType schemaComplexType = new XmlSchemaComplexType(schema, topLevel); // FIXME check 2nd param
                schemaComplexType.setParticle(xmlSchemaSequence);
                schemaComplexType.setName(dataTypeQName.getLocalPart()); // simple name

                xmlschemaObject = schemaComplexType;
            } else {
                xmlschemaObject = schemaCollection.getTypeByQName(dataTypeQName);
            }
        }
        return xmlschemaObject;
    }

    /**
     * Entry point: builds the definition, writes it to memory, then re-parses and reprints it so
     * the file holds indented XML.
     */
    public static void writeWsdl(final ProcessModel processModel, final File outputFile) throws WSDLException, IOException,
            XmlSchemaSerializer.XmlSchemaSerializerException {
        
    	WSDLWriter wsdlWriter = WSDL_FACTORY.newWSDLWriter();
    	Definition wsdlToWrite = generateWsdlDefinition(processModel);
    	
    	ByteArrayOutputStream wsdlOutput = new ByteArrayOutputStream();
        // The WSDL is written to memory first, then reparsed and reprinted to indent it.
        // The writer encodes in UTF-8, so the bytes are decoded as UTF-8.
        wsdlWriter.writeWSDL(wsdlToWrite, wsdlOutput);
        
        // indent output
        String indentedOut = XmlUtil.toString(XmlUtil.getDocumentFromString(wsdlOutput.toString(StandardCharsets.UTF_8), false));
        // The file receives only the reformatted text, not the raw writer output.
        Misc.write(indentedOut, outputFile);
    }

	/**
	 * Gives callers the same factory instance this class uses, so readers or writers they create
	 * come from it too.
	 */
	public static WSDLFactory getWsdlFactory() {
		return WSDL_FACTORY;
	}
}
