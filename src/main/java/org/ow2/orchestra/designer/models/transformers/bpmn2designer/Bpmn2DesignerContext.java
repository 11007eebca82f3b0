package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.extensions.schema.Schema;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.process.ProcessModel;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TProcess;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNDiagram;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNEdge;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNShape;
import org.ow2.orchestra.jaxb.bpmn.di.DiagramElement;

/**
 * Context class to pass data between the BPMN to designer transformers. The lookup maps are filled
 * once from the definitions and WSDLs given to the constructor.
 */
public final class Bpmn2DesignerContext {

    private final Definitions definitions;

    private ProcessModel processModel;

    /**
     * Links each BPMN element to the designer model made from it, so each is converted once.
     */
    private final Map<TFlowElement, AbstractElement> modelsMap = new HashMap<TFlowElement, AbstractElement>();

    /**
     * Flow elements of every process, keyed by QName(targetNamespace, id) as flows reference them.
     */
    private final Map<QName, TFlowElement> flowElementsMap = new HashMap<QName, TFlowElement>();

    /**
     * Shapes and edges keyed by the QName of the BPMN element they draw.
     */
    private final Map<QName, DiagramElement> diagramElementsMap = new HashMap<QName, DiagramElement>();

    /**
     * WSDL definitions keyed by the location they were read from.
     */
    private final Map<String, Definition> wsdlDefinitions;

    /**
     * Every schema embedded in the WSDL types, to resolve XSD elements and types.
     */
    private final XmlSchemaCollection xmlSchemaCollection = new XmlSchemaCollection();

    public Bpmn2DesignerContext(final Definitions definitions, final Map<String, Definition> wsdlDefinitions) {
        this.definitions = definitions;
        this.wsdlDefinitions = wsdlDefinitions;

        for (JAXBElement<? extends TRootElement> rootElement : definitions.getRootElements()) {
            if (rootElement.getValue() instanceof TProcess) {
                for (JAXBElement<? extends TFlowElement> flowElement : ((TProcess) rootElement.getValue()).getFlowElements()) {
                    flowElementsMap.put(new QName(definitions.getTargetNamespace(), flowElement.getValue().getId()),
                            flowElement.getValue());
                }
            }
        }

        for (BPMNDiagram diagram : definitions.getBPMNDiagrams()) {
            for (JAXBElement<? extends DiagramElement> diagramElement : diagram.getBPMNPlane().getDiagramElements()) {
                DiagramElement element = diagramElement.getValue();
                if (element instanceof BPMNShape) {
                    diagramElementsMap.put(((BPMNShape) element).getBpmnElement(), element);
                } else if (element instanceof BPMNEdge) {
                    diagramElementsMap.put(((BPMNEdge) element).getBpmnElement(), element);
                }
            }
        }

        for (Map.Entry<String, Definition> wsdl : wsdlDefinitions.entrySet()) {
            if (wsdl.getValue().getTypes() == null) {
                continue;
            }
            // WSDL4J returns the extensibility elements as a raw List.
            for (Object extensibilityElement : wsdl.getValue().getTypes().getExtensibilityElements()) {
                if (extensibilityElement instanceof Schema) {
                    // The WSDL location tells apart schemas of one namespace in several WSDLs.
                    xmlSchemaCollection.read(((Schema) extensibilityElement).getElement(), wsdl.getKey());
                }
            }
        }
    }

    public Definitions getDefinitions() {
        return definitions;
    }

    public ProcessModel getProcessModel() {
        return processModel;
    }

    public void setProcessModel(final ProcessModel processModel) {
        this.processModel = processModel;
    }

    public Map<TFlowElement, AbstractElement> getModelsMap() {
        return modelsMap;
    }

    public Map<QName, TFlowElement> getFlowElementsMap() {
        return flowElementsMap;
    }

    public Map<QName, DiagramElement> getDiagramElementsMap() {
        return diagramElementsMap;
    }

    public Map<String, Definition> getWsdlDefinitions() {
        return wsdlDefinitions;
    }

    public XmlSchemaCollection getXmlSchemaCollection() {
        return xmlSchemaCollection;
    }

}
