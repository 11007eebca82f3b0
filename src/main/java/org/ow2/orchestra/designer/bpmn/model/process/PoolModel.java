/*
 * A pool holding its interfaces by string key, plus a WSDL path and namespace that are stored
 * exactly as given and are null until set.
 */
package org.ow2.orchestra.designer.bpmn.model.process;

import java.util.HashMap;
import java.util.Map;

import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;

public class PoolModel extends AbstractBPMNElementWithPosition {

    private static final long serialVersionUID = -191068697492081806L;

    /**
     * Final and reached only through getInterfaces; a second interface put under the same key
     * replaces the first.
     */
    private final Map<String, InterfaceModel> interfaces = new HashMap<String, InterfaceModel>();

    private String wsdlPath;

    private String wsdlNamespace;

    public Map<String, InterfaceModel> getInterfaces() {
        return interfaces;
    }

    public String getWsdlPath() {
        return wsdlPath;
    }

    public void setWsdlPath(final String wsdlPath) {
        this.wsdlPath = wsdlPath;
    }

    public String getWsdlNamespace() {
        return wsdlNamespace;
    }

    public void setWsdlNamespace(final String wsdlNamespace) {
        this.wsdlNamespace = wsdlNamespace;
    }

}
