/*
 * Gives a diagram element x and y coordinates and two separate lists, one for the flows that enter
 * it and one for the flows that leave it. Both lists start empty. FlowModel holds the matching
 * source and target references.
 */
package org.ow2.orchestra.designer.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractElementWithPosition extends AbstractElement {

    private static final long serialVersionUID = 4786806888401165170L;

    /**
     * Both coordinates start at 0 and accept any int, negative values included; nothing here
     * bounds them.
     */
    private int x = 0;

    private int y = 0;

    private List<FlowModel> incomingFlows = new ArrayList<FlowModel>();

    private List<FlowModel> outgoingFlows = new ArrayList<FlowModel>();

    public final int getX() {
        return x;
    }

    public final void setX(final int x) {
        this.x = x;
    }

    public final int getY() {
        return y;
    }

    public final void setY(final int y) {
        this.y = y;
    }

    public final List<FlowModel> getIncomingFlows() {
        return incomingFlows;
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes the caller makes to that
     * list show up here.
     */
    public final void setIncomingFlows(final List<FlowModel> incomingFlows) {
        this.incomingFlows = incomingFlows;
    }

    public final List<FlowModel> getOutgoingFlows() {
        return outgoingFlows;
    }

    public final void setOutgoingFlows(final List<FlowModel> outgoingFlows) {
        this.outgoingFlows = outgoingFlows;
    }

}
