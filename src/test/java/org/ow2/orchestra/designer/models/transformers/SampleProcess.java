/*
 * Holds every model of the order process in public final fields so a test can transform the
 * process and then look up a given node, flow or data element by field. The constructor builds the
 * interfaces and messages first, then the data object, nodes and flows, setting every link on both
 * ends. The static helpers build WSDL messages, operations and data mappings, and read typed root
 * elements and flow elements back out of the BPMN Definitions that a transformer produces.
 * writeWsdls writes both generated WSDL files and parses them again.
 */
package org.ow2.orchestra.designer.models.transformers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.bind.JAXBElement;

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
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithData;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.process.EventModel;
import org.ow2.orchestra.designer.bpmn.model.process.EventType;
import org.ow2.orchestra.designer.bpmn.model.process.GatewayModel;
import org.ow2.orchestra.designer.bpmn.model.process.GatewayType;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.designer.bpmn.model.process.SequenceFlowModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskType;
import org.ow2.orchestra.designer.models.transformers.designer2bpmn.WSDLGenerator;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TProcess;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;

/**
 * Builds the order process that the tests share. A message start event receives an order into a
 * data object, a user task approves it through a mapped data input, an exclusive gateway sends it
 * either to a supplier's service task, an event gateway and a timer, or by its default flow
 * straight to a parallel join before the end event.
 */
public final class SampleProcess {

    /**
     * Also used by operation as the port type namespace when a pool has no WSDL namespace.
     */
    public static final String NS = "urn:order";

    public static final String SUPPLIER_NS = "urn:supplier";

    /**
     * The process is passed to operation as a PoolModel, so its own interfaces live in its
     * getInterfaces map like the supplier's.
     */
    public final ProcessModel process = new ProcessModel();

    public final PoolModel supplier = new PoolModel();

    /**
     * Built during field initialisation, before the constructor body runs; the placeOrder and
     * approve operations, the order data object and the request data input all share this one
     * message instance.
     */
    public final WSDLMessageModel orderRequest = message(NS, "orderRequest");

    public final DataObjectModel order = new DataObjectModel();

    public final EventModel start = new EventModel();

    public final TaskModel approve = new TaskModel();

    public final GatewayModel decide = new GatewayModel();

    public final TaskModel ship = new TaskModel();

    public final GatewayModel pick = new GatewayModel();

    public final EventModel wait = new EventModel();

    public final GatewayModel join = new GatewayModel();

    public final EventModel end = new EventModel();

    /**
     * Assigned in the constructor from flow(), so tests can check the condition on this flow and
     * the default flag on rejected.
     */
    public final SequenceFlowModel approved;

    public final SequenceFlowModel rejected;

    public final DataInputModel request = new DataInputModel();

    /**
     * Both expression models get their data object and data input only when mapping runs in the
     * constructor.
     */
    public final ExpressionDataObjectModel fromOrder = new ExpressionDataObjectModel();

    public final ExpressionDataInputModel toRequest = new ExpressionDataInputModel();

    public SampleProcess() {
        process.setId("order");
        process.setName("Order");
        process.setWsdlNamespace(NS);
        process.setWsdlPath("Order.wsdl");
        process.setX(5);
        process.setY(6);

        // Each operation call adds its own interface to the process, so the process ends up with
        // two interfaces, OrderPT and taskPTapprove.
        OperationModel placeOrder = operation(process, "OrderPT", "placeOrder", orderRequest);
        OperationModel approveOperation = operation(process, "taskPTapprove", "taskOperation", orderRequest);
        approveOperation.getReceiveElements().add(approve);

        supplier.setId("supplier");
        supplier.setName("Supplier");
        supplier.setWsdlNamespace(SUPPLIER_NS);
        supplier.setWsdlPath("Supplier.wsdl");
        supplier.setX(0);
        supplier.setY(400);
        OperationModel shipOperation = operation(supplier, "SupplierPT", "ship", message(SUPPLIER_NS, "shipRequest"));
        // The supplier pool joins the process's elements next to the nodes and flows.
        process.getElements().add(supplier);

        order.setId("orderData");
        order.setName("order");
        order.setType(orderRequest);
        // The data objects map is keyed by name, here "order"; mapping later takes the first value
        // of this map, which is this object because it is the only entry.
        process.getDataObjects().put(order.getName(), order);

        node(start, "start", 10);
        start.setEventType(EventType.RECEIVE_MESSAGE);
        start.setOperation(placeOrder);
        start.getOutputVariables().add(order);
        // The link is kept on both sides: the start event outputs the order, and the order lists
        // the start event as a user.
        order.getUsedBy().add(start);
        placeOrder.getReceiveElements().add(start);

        // node must run before mapping, since mapping reads the process through
        // approve.getProcessModel(), which node sets.
        node(approve, "approve", 20);
        approve.setTaskType(TaskType.USER);
        approve.setOperation(approveOperation);
        approve.setPotentialOwnerExpression("managers");
        request.setId("approveRequest");
        request.setName("request");
        request.setType(orderRequest);
        request.setElementModel(approve);
        // The request must already be the first data input here, because mapping connects its
        // expression to getDataInputs().get(0).
        approve.getDataInputs().add(request);
        approve.setDataMappingModel(mapping(approve, fromOrder, toRequest));

        node(decide, "decide", 30);
        decide.setGatewayType(GatewayType.EXCLUSIVE);
        node(ship, "ship", 40);
        ship.setTaskType(TaskType.SERVICE);
        ship.setOperation(shipOperation);
        node(pick, "pick", 50);
        pick.setGatewayType(GatewayType.EXCLUSIVE_EVENT);
        node(wait, "wait", 60);
        wait.setEventType(EventType.TIMER);
        wait.setTimerDuration("PT1H");
        node(join, "join", 70);
        node(end, "end", 80);

        flow("toApprove", start, approve);
        flow("toDecide", approve, decide);
        approved = flow("approved", decide, ship);
        // The condition names the data object "order" set at the top of the constructor.
        approved.setCondition("getDataObject(\"order\")");
        rejected = flow("rejected", decide, join);
        // An exclusive gateway's flows read back with an empty condition when they have none.
        rejected.setCondition("");
        // The decide gateway has two outgoing flows, and this one is its default.
        rejected.setIsDefault(true);
        flow("toPick", ship, pick);
        flow("toWait", pick, wait);
        flow("toJoin", wait, join);
        flow("toEnd", join, end);
    }

    /**
     * Writes the process WSDL and the supplier's into the folder, and reads both back keyed by the
     * location that the BPMN imports name.
     */
    public Map<String, Definition> writeWsdls(final File folder) throws Exception {
        // The supplier is a PoolModel, so a ProcessModel with its name, namespace and interfaces
        // is built to pass to writeWsdl; the copied interfaces still name the supplier as their
        // pool.
        ProcessModel supplierProcess = new ProcessModel();
        supplierProcess.setName(supplier.getName());
        supplierProcess.setWsdlNamespace(SUPPLIER_NS);
        supplierProcess.getInterfaces().putAll(supplier.getInterfaces());
        WSDLGenerator.writeWsdl(process, new File(folder, process.getWsdlPath()));
        WSDLGenerator.writeWsdl(supplierProcess, new File(folder, supplier.getWsdlPath()));
        Map<String, Definition> wsdls = new HashMap<String, Definition>();
        // Keys are the WSDL paths, "Order.wsdl" and "Supplier.wsdl", the same values
        // PoolTransformer writes as the location of each BPMN import, so a test can resolve an
        // import by its location.
        for (String location : new String[] {process.getWsdlPath(), supplier.getWsdlPath() }) {
            wsdls.put(location, WSDLGenerator.getWsdlFactory().newWSDLReader().readWSDL(new File(folder, location).getPath()));
        }
        return wsdls;
    }

    /**
     * message(NS, "orderRequest") gives message {urn:order}orderRequest with id orderRequestType
     * and one part "body" whose element {urn:order}orderRequestId has id orderRequestElement and
     * type xsd:string with id orderRequestString.
     */
    public static WSDLMessageModel message(final String namespace, final String name) {
        SimpleType string = new SimpleType();
        string.setId(name + "String");
        string.setQName("{http://www.w3.org/2001/XMLSchema}string");
        XSDElementModel element = new XSDElementModel();
        element.setId(name + "Element");
        element.setQName("{" + namespace + "}" + name + "Id");
        element.setType(string);
        WSDLMessagePartModel part = new WSDLMessagePartModel();
        part.setPartName("body");
        part.setXsdElement(element);
        WSDLMessageModel message = new WSDLMessageModel();
        message.setId(name + "Type");
        message.setQName("{" + namespace + "}" + name);
        message.getParts().add(part);
        return message;
    }

    /**
     * operation(supplier, "SupplierPT", "ship", m) puts interface SupplierPTId with port type
     * {urn:supplier}SupplierPT under key SupplierPT, holding operation shipOp; a second call with
     * the same interface name replaces that map entry with a new interface.
     */
    public static OperationModel operation(final PoolModel pool, final String interfaceName, final String name,
            final WSDLMessageModel in) {
        InterfaceModel interfaceModel = new InterfaceModel();
        interfaceModel.setId(interfaceName + "Id");
        interfaceModel.setName(interfaceName);
        String namespace = pool.getWsdlNamespace() == null ? NS : pool.getWsdlNamespace();
        interfaceModel.setPortTypeQName("{" + namespace + "}" + interfaceName);
        interfaceModel.setPoolModel(pool);
        pool.getInterfaces().put(interfaceName, interfaceModel);
        OperationModel operation = new OperationModel();
        operation.setId(name + "Op");
        operation.setName(name);
        operation.setInMessageType(in);
        operation.setInterfaceModel(interfaceModel);
        interfaceModel.getOperations().put(name, operation);
        return operation;
    }

    /**
     * One data object expression linked by a flow to one data input expression.
     */
    public static DataMappingModel mapping(final AbstractBPMNElementWithData element, final ExpressionDataObjectModel from,
            final ExpressionDataInputModel to) {
        ProcessModel processModel = element.getProcessModel();
        // With no data object, next() throws NoSuchElementException; with several, the one chosen
        // follows the map's iteration order.
        from.setDataObjectModel(processModel.getDataObjects().values().iterator().next());
        to.setDataInputModel(element.getDataInputs().get(0));
        // The flow is added to both ends and to the mapping, together with the two expressions.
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

    public static <T> List<T> rootElements(final Definitions definitions, final Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Keeps the definitions' order and matches on the runtime type of each wrapped value, so
        // subclasses of type are included.
        for (JAXBElement<? extends TRootElement> rootElement : definitions.getRootElements()) {
            if (type.isInstance(rootElement.getValue())) {
                found.add(type.cast(rootElement.getValue()));
            }
        }
        return found;
    }

    /**
     * The flow elements of the first process, by id.
     */
    public static Map<String, TFlowElement> flowElements(final Definitions definitions) {
        Map<String, TFlowElement> elements = new HashMap<String, TFlowElement>();
        // Only the first process is read, and get(0) throws when there is none; an id that appears
        // twice keeps its last element.
        for (JAXBElement<? extends TFlowElement> element : rootElements(definitions, TProcess.class).get(0).getFlowElements()) {
            elements.put(element.getValue().getId(), element.getValue());
        }
        return elements;
    }

    /**
     * The y coordinate is always x + 1, so "decide" lands at (30, 31) with the name "decideName".
     */
    private void node(final AbstractBPMNElementWithPosition node, final String id, final int x) {
        node.setId(id);
        node.setName(id + "Name");
        node.setX(x);
        node.setY(x + 1);
        node.setProcessModel(process);
        process.getElements().add(node);
    }

    /**
     * The flow is registered on its source, its target and the process, so a transformer can reach
     * it from any of the three.
     */
    private SequenceFlowModel flow(final String id, final AbstractElementWithPosition source,
            final AbstractElementWithPosition target) {
        SequenceFlowModel flow = new SequenceFlowModel();
        flow.setId(id);
        flow.setName(id + "Name");
        flow.setSourceElement(source);
        flow.setTargetElement(target);
        source.getOutgoingFlows().add(flow);
        target.getIncomingFlows().add(flow);
        process.getElements().add(flow);
        return flow;
    }

}
