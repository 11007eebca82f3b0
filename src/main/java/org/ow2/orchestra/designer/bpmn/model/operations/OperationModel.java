/*
 * One operation of an interface, linking its input and output message types to the elements that
 * receive and send it. The two element lists start empty and are final, so they are changed
 * through their getters. Every other field is null until set.
 */
package org.ow2.orchestra.designer.bpmn.model.operations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ow2.orchestra.designer.bpmn.model.data.type.WSDLMessageModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithPosition;

public class OperationModel implements Serializable {

    private static final long serialVersionUID = 7289360630080572981L;

    private String id;

    private String name;

    /**
     * Back reference to the owning interface. setInterfaceModel does not add this operation to
     * that interface's map, so the two sides are set separately.
     */
    private InterfaceModel interfaceModel;

    private final List<AbstractBPMNElementWithPosition> receiveElements = new ArrayList<AbstractBPMNElementWithPosition>();

    private final List<AbstractBPMNElementWithPosition> sendElements = new ArrayList<AbstractBPMNElementWithPosition>();

    /**
     * Either message type may be null. Since only references are stored, the same message object
     * may be shared by several operations.
     */
    private WSDLMessageModel inMessageType;

    private WSDLMessageModel outMessageType;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public InterfaceModel getInterfaceModel() {
        return interfaceModel;
    }

    public void setInterfaceModel(final InterfaceModel interfaceModel) {
        this.interfaceModel = interfaceModel;
    }

    public List<AbstractBPMNElementWithPosition> getReceiveElements() {
        return receiveElements;
    }

    public List<AbstractBPMNElementWithPosition> getSendElements() {
        return sendElements;
    }

    public WSDLMessageModel getInMessageType() {
        return inMessageType;
    }

    public void setInMessageType(final WSDLMessageModel messageType) {
        inMessageType = messageType;
    }

    public WSDLMessageModel getOutMessageType() {
        return outMessageType;
    }

    public void setOutMessageType(final WSDLMessageModel outMessageType) {
        this.outMessageType = outMessageType;
    }

}
