/*
 * A gateway element carrying only its kind, which starts as PARALLEL and can be replaced through
 * setGatewayType.
 */
package org.ow2.orchestra.designer.bpmn.model.process;

public final class GatewayModel extends AbstractBPMNElementWithPosition {

    private static final long serialVersionUID = -8523185964189696683L;

    private GatewayType gatewayType = GatewayType.PARALLEL;

    public GatewayType getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(final GatewayType gatewayType) {
        this.gatewayType = gatewayType;
    }

}
