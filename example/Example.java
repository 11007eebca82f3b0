/*
 * Builds a small order process in the designer model, exports it with Designer2BpmnTransformer and
 * WSDLGenerator, then reads the written files back through Bpmn2DesignerTransformer and prints
 * what came back. The builder helpers register every node and flow in the process. For each flow
 * they also fill the source's outgoing list and the target's incoming list, because the exporter
 * derives BPMN incomings and outgoings from those lists and uses them to choose between start,
 * intermediate and end events. One JAXBContext serves both marshalling and unmarshalling. The WSDL
 * files are looked up in the same folder the BPMN was written to.
 */
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.xml.WSDLReader;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.AbstractElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.FlowModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataMappingModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.SimpleType;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessagePartModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDElementModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.process.EventModel;
import org.ow2.orchestra.designer.bpmn.model.process.EventType;
import org.ow2.orchestra.designer.bpmn.model.process.GatewayModel;
import org.ow2.orchestra.designer.bpmn.model.process.GatewayType;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.bpmn.model.process.SequenceFlowModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskType;
import org.ow2.orchestra.designer.models.transformers.bpmn2designer.Bpmn2DesignerTransformer;
import org.ow2.orchestra.designer.models.transformers.designer2bpmn.Designer2BpmnTransformer;
import org.ow2.orchestra.designer.models.transformers.designer2bpmn.WSDLGenerator;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.Import;

/**
 * Exports a small order process to BPMN 2.0 and WSDL files in the folder given as argument, reads
 * them back and prints the imported model.
 */
public final class Example {

    private static final String NS = "urn:example:order";

    public static void main(final String[] args) throws Exception {
        // Without an argument the files go to target/example, resolved against the working
        // directory; mkdirs creates any missing parent folders and leaves an existing folder
        // alone.
        File folder = new File(args.length > 0 ? args[0] : "target/example");
        folder.mkdirs();
        ProcessModel process = orderProcess();

        // Export: the BPMN file and the process WSDL that it imports.
        // The diagram shapes are declared by the BPMNDI object factory, which Definitions does not name.
        JAXBContext jaxb = JAXBContext.newInstance(Definitions.class, org.ow2.orchestra.jaxb.bpmn.bpmndi.ObjectFactory.class);
        Marshaller marshaller = jaxb.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        // Both file names come from the process name, so the model built below gives Order.bpmn
        // and Order.wsdl side by side in the folder.
        File bpmnFile = new File(folder, process.getName() + ".bpmn");
        marshaller.marshal(Designer2BpmnTransformer.modelToBpmn(process), bpmnFile);
        WSDLGenerator.writeWsdl(process, new File(folder, process.getName() + ".wsdl"));
        System.out.println("Wrote " + bpmnFile + " and " + process.getName() + ".wsdl");

        // Import: the BPMN file and each WSDL it imports, keyed by its location.
        Definitions definitions = (Definitions) jaxb.createUnmarshaller().unmarshal(bpmnFile);
        // The reader comes from the same WSDL factory the generator uses; turning off the verbose
        // feature keeps WSDL4J from printing progress while it reads.
        WSDLReader reader = WSDLGenerator.getWsdlFactory().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        // Keys are the import locations exactly as written in the BPMN. Bpmn2DesignerContext uses
        // each key as the base when it reads that WSDL's embedded schemas, and two imports with
        // the same location keep only the last definition.
        Map<String, Definition> wsdls = new HashMap<String, Definition>();
        for (Import wsdlImport : definitions.getImports()) {
            // Each location is resolved against the output folder, so an import naming a relative
            // file finds the WSDL written above.
            wsdls.put(wsdlImport.getLocation(), reader.readWSDL(new File(folder, wsdlImport.getLocation()).getPath()));
        }
        print(Bpmn2DesignerTransformer.bpmnToModel(definitions, wsdls));
    }

    /**
     * Builds a start event, a user task, an exclusive gateway and an end event laid out left to
     * right, plus one typed data object that the start event fills and the task reads through a
     * data mapping.
     */
    private static ProcessModel orderProcess() {
        ProcessModel process = new ProcessModel();
        process.setId("orderProcess");
        process.setName("Order");
        process.setWsdlNamespace(NS);

        // One message type instance serves the start operation, the task operation, the data
        // object and the data input, so the exporter's data type map yields a single item
        // definition, with id orderMessageType, for all of them.
        WSDLMessageModel orderMessage = message("orderMessage", "orderId");
        // The operation id is the interface and the name joined by an underscore, here
        // OrderPT_placeOrder, and that id is the local part of the operationRef the exporter
        // writes.
        OperationModel placeOrder = operation(process, "OrderPT", "placeOrder", orderMessage);
        DataObjectModel order = new DataObjectModel();
        order.setId("orderData");
        order.setName("order");
        order.setType(orderMessage);
        // Data objects are keyed by name, not id: the importer resolves getDataObject("order")
        // through this map, so the key must be "order" rather than "orderData".
        process.getDataObjects().put(order.getName(), order);

        EventModel start = node(process, new EventModel(), "start", "Order received", 50);
        // A receive-message event with no incoming flow is exported as a BPMN start event carrying
        // a message event definition that points at placeOrder.
        start.setEventType(EventType.RECEIVE_MESSAGE);
        start.setOperation(placeOrder);
        // The output variable becomes a data output association whose target is the BPMN data
        // object created for order on first use.
        start.getOutputVariables().add(order);

        // A user task is served by the operation "taskOperation" of the interface "taskPT" + its id.
        TaskModel check = node(process, new TaskModel(), "check", "Check order", 150);
        check.setTaskType(TaskType.USER);
        check.setPotentialOwnerExpression("clerks");
        // Registers a second interface, taskPTcheck, holding one operation with id
        // taskPTcheck_taskOperation that takes the same order message.
        OperationModel checkOperation = operation(process, "taskPTcheck", "taskOperation", orderMessage);
        checkOperation.getReceiveElements().add(check);
        check.setOperation(checkOperation);
        DataInputModel input = new DataInputModel();
        input.setId("checkInput");
        input.setName("orderToCheck");
        input.setType(orderMessage);
        input.setElementModel(check);
        // Only inputs in the task's list are exported as BPMN data inputs, and on import an
        // assignment naming an input the element does not declare is rejected.
        check.getDataInputs().add(input);
        check.setDataMappingModel(mapping(order, input));

        // The gateway must be exclusive for the default flow below to be kept, because the
        // exporter records a default only when the flow's source is an exclusive gateway.
        GatewayModel decide = node(process, new GatewayModel(), "decide", "Accepted?", 250);
        decide.setGatewayType(GatewayType.EXCLUSIVE);
        // The end event gets incoming flows but no outgoing one, so the exporter makes it a BPMN
        // end event unless its type is receive message or timer.
        EventModel end = node(process, new EventModel(), "end", "Done", 350);

        flow(process, "toCheck", start, check);
        flow(process, "toDecide", check, decide);
        // Both remaining flows run from decide to end: accepted carries a condition on the order
        // data object, and rejected, marked default, is the one the gateway takes when no
        // condition holds.
        flow(process, "accepted", decide, end).setCondition("getDataObject(\"order\")/orderId != ''");
        SequenceFlowModel otherwise = flow(process, "rejected", decide, end);
        otherwise.setIsDefault(true);
        return process;
    }

    /**
     * Builds a message type with one part, body, whose element is the elementName in NS typed as
     * XML Schema string. The message id is the name plus Type and its QName is the name in NS,
     * e.g. orderMessageType and {urn:example:order}orderMessage.
     */
    private static WSDLMessageModel message(final String name, final String elementName) {
        SimpleType string = new SimpleType();
        string.setId("string");
        string.setQName("{http://www.w3.org/2001/XMLSchema}string");
        XSDElementModel element = new XSDElementModel();
        element.setId(elementName);
        element.setQName("{" + NS + "}" + elementName);
        element.setType(string);
        WSDLMessagePartModel part = new WSDLMessagePartModel();
        part.setPartName("body");
        part.setXsdElement(element);
        WSDLMessageModel message = new WSDLMessageModel();
        message.setId(name + "Type");
        message.setQName("{" + NS + "}" + name);
        message.getParts().add(part);
        return message;
    }

    /**
     * Creates a new interface for the process with one operation in it. The interface map is keyed
     * by name, so a second call with the same interface name replaces the first entry instead of
     * adding an operation to it.
     */
    private static OperationModel operation(final ProcessModel process, final String interfaceName, final String name,
            final WSDLMessageModel in) {
        InterfaceModel interfaceModel = new InterfaceModel();
        interfaceModel.setId(interfaceName);
        interfaceModel.setName(interfaceName);
        interfaceModel.setPoolModel(process);
        process.getInterfaces().put(interfaceName, interfaceModel);
        OperationModel operation = new OperationModel();
        operation.setId(interfaceName + "_" + name);
        operation.setName(name);
        operation.setInMessageType(in);
        operation.setInterfaceModel(interfaceModel);
        interfaceModel.getOperations().put(name, operation);
        return operation;
    }

    /**
     * Maps the whole data object onto the data input. A child node selector would be written as
     * an xmlns attribute that XML parsers reject, so none is set.
     */
    private static DataMappingModel mapping(final DataObjectModel dataObject, final DataInputModel input) {
        ExpressionDataObjectModel from = new ExpressionDataObjectModel();
        from.setDataObjectModel(dataObject);
        ExpressionDataInputModel to = new ExpressionDataInputModel();
        to.setDataInputModel(input);
        // The link is listed on both expressions, and the mapping holds from, to and link in that
        // order, the same shape the importer builds for each assignment.
        FlowModel link = new FlowModel();
        link.setSourceElement(from);
        link.setTargetElement(to);
        from.getOutgoingFlows().add(link);
        to.getIncomingFlows().add(link);
        DataMappingModel mapping = new DataMappingModel();
        mapping.getElements().add(from);
        mapping.getElements().add(to);
        mapping.getElements().add(link);
        return mapping;
    }

    /**
     * Generic so that the caller gets back the concrete node type. Every node sits on the row y =
     * 100, and the callers space them 100 apart on x, from 50 to 350.
     */
    private static <T extends AbstractBPMNElementWithPosition> T node(final ProcessModel process, final T node,
            final String id, final String name, final int x) {
        node.setId(id);
        node.setName(name);
        node.setX(x);
        node.setY(100);
        node.setProcessModel(process);
        process.getElements().add(node);
        return node;
    }

    /**
     * The name equals the id. Filling both flow lists matters because the exporter writes BPMN
     * incomings and outgoings from them and picks start, intermediate or end events by whether
     * they are empty.
     */
    private static SequenceFlowModel flow(final ProcessModel process, final String id, final AbstractElementWithPosition source,
            final AbstractElementWithPosition target) {
        SequenceFlowModel flow = new SequenceFlowModel();
        flow.setId(id);
        flow.setName(id);
        flow.setSourceElement(source);
        flow.setTargetElement(target);
        source.getOutgoingFlows().add(flow);
        target.getIncomingFlows().add(flow);
        process.getElements().add(flow);
        return flow;
    }

    /**
     * Prints one line per element with its class and kind-specific fields, then each interface
     * operation with its input message QName, then each data object with its type QName.
     */
    private static void print(final ProcessModel process) {
        System.out.println("Imported process " + process.getId() + " \"" + process.getName() + "\" in " + process.getWsdlNamespace());
        for (AbstractElement element : process.getElements()) {
            String line = "  " + element.getClass().getSimpleName() + " " + element.getId() + " \"" + element.getName() + "\"";
            // Positioned elements add their coordinates and the ids of their incoming and outgoing
            // flows; the chain below then adds the event, task, gateway or flow details.
            if (element instanceof AbstractElementWithPosition) {
                AbstractElementWithPosition node = (AbstractElementWithPosition) element;
                line += " at (" + node.getX() + "," + node.getY() + ") in " + ids(node.getIncomingFlows()) + " out "
                        + ids(node.getOutgoingFlows());
            }
            if (element instanceof EventModel) {
                line += " " + ((EventModel) element).getEventType();
            } else if (element instanceof TaskModel) {
                TaskModel task = (TaskModel) element;
                line += " " + task.getTaskType() + " owner " + task.getPotentialOwnerExpression() + " inputs "
                        + task.getDataInputs().size() + " mapped " + (task.getDataMappingModel() != null);
            } else if (element instanceof GatewayModel) {
                line += " " + ((GatewayModel) element).getGatewayType();
            } else if (element instanceof SequenceFlowModel) {
                SequenceFlowModel flow = (SequenceFlowModel) element;
                line += " " + flow.getSourceElement().getId() + " -> " + flow.getTargetElement().getId()
                        + (flow.getCondition() == null ? "" : " condition \"" + flow.getCondition() + "\"")
                        + (flow.getIsDefault() ? " default" : "");
            }
            System.out.println(line);
        }
        for (InterfaceModel interfaceModel : process.getInterfaces().values()) {
            for (OperationModel operation : interfaceModel.getOperations().values()) {
                System.out.println("  interface " + interfaceModel.getName() + " operation " + operation.getName() + " in "
                        + operation.getInMessageType().getQName());
            }
        }
        for (DataObjectModel dataObject : process.getDataObjects().values()) {
            System.out.println("  data object " + dataObject.getName() + " of " + dataObject.getType().getQName());
        }
    }

    /**
     * Formats flow ids as a bracketed, comma-separated list: toCheck and toDecide give [toCheck,
     * toDecide], and an empty list gives []. A separator is added only once the builder holds more
     * than the opening bracket.
     */
    private static String ids(final List<FlowModel> flows) {
        StringBuilder ids = new StringBuilder("[");
        for (FlowModel flow : flows) {
            ids.append(ids.length() > 1 ? ", " : "").append(flow.getId());
        }
        return ids.append("]").toString();
    }

}
