/*
 * Converts BPMN flow elements read through JAXB into designer model objects: each element is sent
 * to the transformer for its kind and its model is recorded in the context's models map, and a
 * presence check there skips an element already converted. After a flow node is converted, its
 * incoming and outgoing sequence flow references are resolved through the context's flow elements
 * map, converted on demand and attached to the node's model. Data objects get their type by
 * following itemSubjectRef to an item definition. Its structureRef is then looked up among WSDL
 * messages, XSD elements and XSD types in that order, and nested data type models are built from
 * the XmlSchema structures.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import java.util.Collection;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSequenceMember;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.SequenceType;
import org.ow2.orchestra.designer.bpmn.model.data.type.SimpleType;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessagePartModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDElementModel;
import org.ow2.orchestra.designer.bpmn.model.data.type.XSDTypeModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;
import org.ow2.orchestra.designer.bpmn.model.process.SequenceFlowModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.TDataObject;
import org.ow2.orchestra.jaxb.bpmn.TEvent;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.jaxb.bpmn.TGateway;
import org.ow2.orchestra.jaxb.bpmn.TItemDefinition;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.jaxb.bpmn.TTask;
import org.ow2.orchestra.util.Misc;

public final class ElementTransformer {

    private ElementTransformer() {
        // Private constructor.
    }


    /**
     * Entry point for one flow element. The containsKey check returns at once for an element
     * already in the models map, which lets the sequence-flow resolution below call back in here
     * for flows that were reached earlier from another node. Element kinds outside the five tested
     * here create no model, and then the flow-node step finds no model for the node and does
     * nothing.
     */
    public static void bpmnToModel(final TFlowElement element, final Bpmn2DesignerContext context)
            throws TransformationException {
        if (!context.getModelsMap().containsKey(element)) {
            if (element instanceof TGateway) {
                TGateway tGateway = (TGateway) element;
                GatewayTransformer.bpmnToModel(tGateway, context);
            }
            else
                if (element instanceof TSequenceFlow) {
                    TSequenceFlow tSequenceFlow = (TSequenceFlow) element;
                    SequenceFlowTransformer.bpmnToModel(tSequenceFlow, context);
                }
                else
                    if (element instanceof TEvent) {
                        TEvent tEvent = (TEvent) element;
                        EventTransformer.bpmnToModel(tEvent, context);
                    }
                    else
                        if (element instanceof TTask) {
                            TTask tTask = (TTask) element;
                            TaskTransformer.bpmnToModel(tTask, context);
                        }
                        else
                            if (element instanceof TDataObject) {
                                final TDataObject dataObject = (TDataObject) element;
                                bpmnToModelDataObjects(dataObject, context);
                            }


            // Transform incoming & outgoing SequenceFlow
            if (element instanceof TFlowNode) {
                // Runs after the node's own transformer so the node's model is already in the
                // models map for the lookup at the start of the called method.
                bpmnToModelIncomingOutgoingSequenceFlows((TFlowNode) element, context);
            }
        }
    }


    /**
     * Looks up the node's model and, only when it is a positioned element, resolves each incoming
     * and then each outgoing QName through the flow elements map. It converts the referenced
     * element through bpmnToModel and appends the resulting SequenceFlowModel to the matching
     * list. A null list is treated as empty, and a reference whose converted model is not a
     * SequenceFlowModel stops the whole conversion with a TransformationException.
     */
    public static void bpmnToModelIncomingOutgoingSequenceFlows(final TFlowNode bpmnElement,
            final Bpmn2DesignerContext context) throws TransformationException {
        AbstractElement contextElement = context.getModelsMap().get(bpmnElement);
        if (contextElement instanceof AbstractBPMNElementWithPosition) {
            AbstractBPMNElementWithPosition modelElement = (AbstractBPMNElementWithPosition) contextElement;

            List<QName> incomingSequenceFlowRefs = bpmnElement.getIncomings();
            if (incomingSequenceFlowRefs != null) {
                for (QName incomingSequenceFlowRef : incomingSequenceFlowRefs) {
                    TFlowElement incomingElement = context.getFlowElementsMap().get(incomingSequenceFlowRef);
                    // Converting here lets a flow be built from whichever of its ends is reached
                    // first; once the models map holds it, later calls from the other end reuse
                    // that same model.
                    bpmnToModel(incomingElement, context);
                    AbstractElement incomingModel = context.getModelsMap().get(incomingElement);
                    if (incomingModel instanceof SequenceFlowModel) {
                        modelElement.getIncomingFlows().add((SequenceFlowModel) incomingModel);
                    }
                    else {
                        throw new TransformationException("BPMN conversion error: incoming element " + incomingSequenceFlowRef
                                + " of " + bpmnElement.getId() + " does not reference a valid SequenceFlow.");
                    }
                }
            }

            List<QName> outgoingSequenceFlowRefs = bpmnElement.getOutgoings();
            if (outgoingSequenceFlowRefs != null) {
                for (QName outgoingSequenceFlowRef : outgoingSequenceFlowRefs) {
                    TFlowElement outgoingElement = context.getFlowElementsMap().get(outgoingSequenceFlowRef);
                    bpmnToModel(outgoingElement, context);
                    AbstractElement outgoingModel = context.getModelsMap().get(outgoingElement);
                    if (outgoingModel instanceof SequenceFlowModel) {
                        modelElement.getOutgoingFlows().add((SequenceFlowModel) outgoingModel);
                    }
                    else {
                        throw new TransformationException("BPMN conversion error: incoming element " + outgoingSequenceFlowRef
                                + " of " + bpmnElement.getId() + " does not reference a valid SequenceFlow.");
                    }
                }
            }
        }
    }


    /**
     * Builds a DataObjectModel at most once per data object, so repeated calls for the same
     * target, such as from catch events, are harmless. Only the local part of itemSubjectRef is
     * used to find the item definition. For example, an itemSubjectRef of {urn:a}item1 matches an
     * item definition whose id is item1, whatever its namespace. A missing itemSubjectRef throws,
     * while an id matching no item definition leaves the type null.
     */
    public static void bpmnToModelDataObjects(final TDataObject dataObject, final Bpmn2DesignerContext context)
            throws TransformationException {
        if (!context.getModelsMap().containsKey(dataObject)) {
            DataObjectModel dataObjectModel = new DataObjectModel();
            dataObjectModel.setId(dataObject.getId());
            dataObjectModel.setName(dataObject.getName());

            // Find type (from WSDL, XSD, ...)
            // item definition
            QName itemDefinitionQName = dataObject.getItemSubjectRef();
            if (itemDefinitionQName == null) {
                throw new TransformationException("No datatype defined for dataObject " + dataObject.getName());
            }
            String itemDefinitionId = itemDefinitionQName.getLocalPart();

            dataObjectModel.setType(getDataTypeModel(context, itemDefinitionId));

            dataObjectModel.setProcessModel(context.getProcessModel());
            // Registered in the process model under its name, not its id.
            context.getProcessModel().getDataObjects().put(dataObjectModel.getName(), dataObjectModel);
            context.getModelsMap().put(dataObject, dataObjectModel);
        }
    }


    /**
     * Scans the definitions' root elements for the first item definition whose id equals the given
     * id and resolves its structureRef; returns null when none matches.
     */
    public static DataTypeModel getDataTypeModel(final Bpmn2DesignerContext context, final String itemDefinitionId) {

        for (JAXBElement<? extends TRootElement> rootElement : context.getDefinitions().getRootElements()) {
            if (rootElement.getValue() instanceof TItemDefinition) {
                if (rootElement.getValue().getId().equals(itemDefinitionId)) {
                    QName structureQName = ((TItemDefinition) rootElement.getValue()).getStructureRef();
                    return getDataTypeModel(context, structureQName);
                }
            }
        }
        return null;
    }


    /**
     * The search order decides the kind of model produced: WSDL messages come first, across the
     * context's WSDL definitions in the order their map yields them, then global XSD elements,
     * then XSD types. A QName naming both a message and an element therefore becomes a
     * WSDLMessageModel. A QName found nowhere still yields a name-only SimpleType, so this never
     * returns null.
     */
    private static DataTypeModel getDataTypeModel(final Bpmn2DesignerContext context, final QName structureQName) {
        // Search in WSDL
        for (Definition wsdlDefinition : context.getWsdlDefinitions().values()) {
            Message wsdlMessage = wsdlDefinition.getMessage(structureQName);
            if (wsdlMessage != null) {
                WSDLMessageModel wsdlMessageModel = new WSDLMessageModel();
                // The message model takes the structureRef's QName string and a generated id, and
                // its parts are filled in place by getWSDLMessagePartModel.
                wsdlMessageModel.setQName(structureQName.toString());
                wsdlMessageModel.setId(Misc.getUniqueId("_"));
                getWSDLMessagePartModel(context, wsdlMessageModel, wsdlMessage);
                return wsdlMessageModel;
            }
        }

        // Search in XSD elements
        XmlSchemaElement xmlSchemaElement = context.getXmlSchemaCollection().getElementByQName(structureQName);
        if (xmlSchemaElement != null) {
            return getXSDElementModel(xmlSchemaElement);
        }

        // Search in XSD types
        XmlSchemaType xmlSchemaType = context.getXmlSchemaCollection().getTypeByQName(structureQName);
        if (xmlSchemaType != null) {
            return getXSDTypeModel(xmlSchemaType);
        }

        // Default to a simple type
        return getSimpleType(structureQName);
    }


    /**
     * A SimpleType that only carries the given name, for a type that is not expanded.
     */
    private static SimpleType getSimpleType(final QName qName) {
        SimpleType simpleType = new SimpleType();
        simpleType.setQName(qName.toString());
        simpleType.setId(Misc.getUniqueId("_"));
        return simpleType;
    }


    /**
     * A named schema type becomes only a SimpleType that references the type name, even when that
     * type is complex. Only anonymous inline types are expanded, which also stops recursion
     * through named types. A reference stands for the element it names; an element declared with
     * no type at all keeps a null type.
     */
    private static XSDElementModel getXSDElementModel(final XmlSchemaElement xmlSchemaElement) {
        if (xmlSchemaElement.isRef()) {
            return getXSDElementModel(xmlSchemaElement.getRef().getTarget());
        }
        XSDElementModel xsdElementModel = new XSDElementModel();
        xsdElementModel.setQName(xmlSchemaElement.getQName().toString());
        xsdElementModel.setId(Misc.getUniqueId("_"));

        if (xmlSchemaElement.getSchemaTypeName() != null) {
            xsdElementModel.setType(getSimpleType(xmlSchemaElement.getSchemaTypeName()));
        }
        else if (xmlSchemaElement.getSchemaType() != null) {
            xsdElementModel.setType(getXSDTypeModel(xmlSchemaElement.getSchemaType()));
        }
        return xsdElementModel;
    }


    /**
     * Only two shapes are told apart. A complex type whose particle is a sequence becomes a
     * SequenceType with one entry per direct element member, skipping other members such as nested
     * groups or wildcards. Every other type, simple or complex, including a complex type with no
     * particle, ends as a SimpleType named by getQName. Each sequence element goes through
     * getXSDElementModel, which expands only anonymous types.
     */
    private static XSDTypeModel getXSDTypeModel(final XmlSchemaType xmlSchemaType) {
        XSDTypeModel dataTypeModel;
        if (xmlSchemaType instanceof XmlSchemaSimpleType) {
            dataTypeModel = new SimpleType();
            dataTypeModel.setId(Misc.getUniqueId("_"));
            dataTypeModel.setQName(getQName(xmlSchemaType, dataTypeModel.getId()));
        }
        else {
            // Any type that is not simple is treated as complex here.
            XmlSchemaComplexType schemaComplexType = (XmlSchemaComplexType) xmlSchemaType;
            XmlSchemaParticle schemaParticle = schemaComplexType.getParticle();
            if (schemaParticle instanceof XmlSchemaSequence) {
                final XmlSchemaSequence schemaSequence = (XmlSchemaSequence) schemaParticle;
                SequenceType sequenceType = new SequenceType();
                sequenceType.setId(Misc.getUniqueId("_"));
                // The id is set before getQName so that an anonymous sequence type can use it in
                // its made-up QName.
                sequenceType.setQName(getQName(schemaComplexType, sequenceType.getId()));
                for (XmlSchemaSequenceMember seqMember : schemaSequence.getItems()) {
                    if (seqMember instanceof XmlSchemaElement) {
                        sequenceType.getElements().add(getXSDElementModel((XmlSchemaElement) seqMember));
                    }
                }
                return sequenceType;
            }
        }
        dataTypeModel = new SimpleType();
        dataTypeModel.setId(Misc.getUniqueId("_"));
        dataTypeModel.setQName(getQName(xmlSchemaType, dataTypeModel.getId()));
        return dataTypeModel;
    }


    /**
     * The type's QName. An anonymous type gets a made-up QName of the form "{targetNamespace}"
     * plus the given id, e.g. "{urn:example}" followed by the model's generated id.
     */
    private static String getQName(final XmlSchemaType xmlSchemaType, final String id) {
        if (xmlSchemaType.getQName() != null) {
            return xmlSchemaType.getQName().toString();
        }
        return "{" + xmlSchemaType.getParent().getTargetNamespace() + "}" + id;
    }


    /**
     * Appends to the given message model one part model per WSDL part, in the iteration order of
     * the message's parts map; nothing is returned.
     */
    public static void getWSDLMessagePartModel(final Bpmn2DesignerContext context, final WSDLMessageModel wsdlMessageModel,
            final Message wsdlMessage) {
        // The WSDL API returns a raw map, hence the unchecked cast of its values.
        for (Part part : (Collection<Part>) wsdlMessage.getParts().values()) {
            WSDLMessagePartModel wsdlMessagePartModel = new WSDLMessagePartModel();
            wsdlMessagePartModel.setPartName(part.getName());
            // A part declared with a type attribute maps to an XSD type. Otherwise its element
            // attribute is resolved and the result is stored as an XSD element. Each is looked up
            // among the schema types or elements alone, so a message or element of the same name
            // is not taken. A name that is not found is kept, as in getDataTypeModel.
            if (part.getTypeName() != null) {
                XmlSchemaType xmlSchemaType = context.getXmlSchemaCollection().getTypeByQName(part.getTypeName());
                XSDTypeModel xsdType;
                if (xmlSchemaType != null) {
                    xsdType = getXSDTypeModel(xmlSchemaType);
                }
                else {
                    xsdType = getSimpleType(part.getTypeName());
                }
                wsdlMessagePartModel.setXsdType(xsdType);
            }
            else {
                XmlSchemaElement xmlSchemaElement = context.getXmlSchemaCollection().getElementByQName(part.getElementName());
                XSDElementModel xsdElement;
                if (xmlSchemaElement != null) {
                    xsdElement = getXSDElementModel(xmlSchemaElement);
                }
                else {
                    // A part element that the schemas do not declare still yields a name-only
                    // element model with a generated id and no type.
                    xsdElement = new XSDElementModel();
                    xsdElement.setQName(part.getElementName().toString());
                    xsdElement.setId(Misc.getUniqueId("_"));
                }
                wsdlMessagePartModel.setXsdElement(xsdElement);
            }
            wsdlMessageModel.getParts().add(wsdlMessagePartModel);
        }
    }

}
