/*
 * Holds the state shared by the designer-to-BPMN transformers during one conversion. This includes
 * JAXB object factories for the BPMN, BPMN DI and DC schemas, the Definitions root, the main
 * process, the collaboration, and the diagram plane. It also holds two maps from designer models
 * to the BPMN objects already produced for them. The factories and maps are final and created in
 * the constructor; the other references start null and are filled by setters as the transformation
 * proceeds.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.data.type.DataTypeModel;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.ObjectFactory;
import org.ow2.orchestra.jaxb.bpmn.TCollaboration;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TItemDefinition;
import org.ow2.orchestra.jaxb.bpmn.TProcess;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNEdge;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNPlane;
import org.ow2.orchestra.jaxb.bpmn.bpmndi.BPMNShape;
import org.ow2.orchestra.jaxb.bpmn.di.DiagramElement;

/**
 * Context class to pass data between elements
 * 
 * 
 */
public final class Designer2BpmnContext {
    private final ObjectFactory bpmnObjectFactory;

    private final org.ow2.orchestra.jaxb.bpmn.bpmndi.ObjectFactory bpmndiObjectFactory;

    private final org.ow2.orchestra.jaxb.bpmn.dc.ObjectFactory bpmnDcObjectFactory;

    private Definitions definitions;

    private TProcess tProcess;

    /**
     * Generated flow element for each designer element; DataMapperTransformer reads data objects
     * from here after registering them.
     */
    private final Map<AbstractElement, TFlowElement> modelsMap;

    /**
     * Item definition generated for each data type model; Designer2BpmnTransformer reads it after
     * modelToBpmnItemDefinition to build message item references.
     */
    private final Map<DataTypeModel, TItemDefinition> dataTypeMap;

    private BPMNPlane bpmnPlane;

    private TCollaboration tCollaboration;

    /**
     * After construction only the factories and maps exist. Definitions, process, collaboration
     * and plane must be set before code that dereferences them; generateProcessInterfaces, for
     * instance, calls getDefinitions() and getTProcess() directly.
     */
    public Designer2BpmnContext() {
        this.bpmnObjectFactory = new ObjectFactory();
        this.bpmndiObjectFactory = new org.ow2.orchestra.jaxb.bpmn.bpmndi.ObjectFactory();
        this.bpmnDcObjectFactory = new org.ow2.orchestra.jaxb.bpmn.dc.ObjectFactory();
        this.definitions = null;
        this.tProcess = null;
        this.tCollaboration = null;
        this.bpmnPlane = null;
        this.modelsMap = new HashMap<AbstractElement, TFlowElement>();
        this.dataTypeMap = new HashMap<DataTypeModel, TItemDefinition>();
    }

    public ObjectFactory getBpmnObjectFactory() {
        return bpmnObjectFactory;
    }

    public org.ow2.orchestra.jaxb.bpmn.bpmndi.ObjectFactory getBpmndiObjectFactory() {
        return bpmndiObjectFactory;
    }

    public org.ow2.orchestra.jaxb.bpmn.dc.ObjectFactory getBpmnDcObjectFactory() {
        return bpmnDcObjectFactory;
    }

    public Definitions getDefinitions() {
        return definitions;
    }

    public void setDefinitions(Definitions definitions) {
        this.definitions = definitions;
    }

    public TProcess getTProcess() {
        return tProcess;
    }

    public void setTProcess(TProcess tProcess) {
        this.tProcess = tProcess;
    }

    /**
     * Returns the field itself, so entries put through this getter are seen by every transformer
     * sharing the context.
     */
    public Map<AbstractElement, TFlowElement> getModelsMap() {
        return modelsMap;
    }

    public Map<DataTypeModel, TItemDefinition> getDataTypeMap() {
        return dataTypeMap;
    }

    public BPMNPlane getBpmnPlane() {
        return bpmnPlane;
    }

    public void setBpmnPlane(BPMNPlane bpmnPlane) {
        this.bpmnPlane = bpmnPlane;
    }

    /**
     * Returns null for a null name or while no plane is set. Otherwise it scans the plane's
     * diagram elements in order and returns the first plane, shape or edge whose bpmnElement
     * equals name; other diagram element kinds never match. QName equality compares namespace URI
     * and local part only.
     */
    public DiagramElement getDiagramElementOnPlane(QName name) {
        if (name == null || bpmnPlane == null) {
            return null;
        }
        for (JAXBElement<? extends DiagramElement> jaxbDiag : bpmnPlane.getDiagramElements()) {
            DiagramElement element = jaxbDiag.getValue();
            if (element instanceof BPMNPlane && name.equals(((BPMNPlane) element).getBpmnElement())) {
                return element;
            } else if (element instanceof BPMNShape && name.equals(((BPMNShape) element).getBpmnElement())) {
                return element;
            } else if (element instanceof BPMNEdge && name.equals(((BPMNEdge) element).getBpmnElement())) {
                return element;
            }
        }
        return null;
    }

    public void setCollaboration(TCollaboration tCollaboration) {
        this.tCollaboration = tCollaboration;
    }

    /**
     * Null until setCollaboration is called; generateProcessInterfaces creates one on first use.
     */
    public TCollaboration getCollaboration() {
        return tCollaboration;
    }
}
