/*
 * Groups operations under an id, a name, a port type QName string and an owning pool, all null
 * until set.
 */
package org.ow2.orchestra.designer.bpmn.model.operations;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;

public class InterfaceModel implements Serializable {

    private static final long serialVersionUID = -4390326536657154537L;

    private String id;

    private String name;

    private PoolModel poolModel;

    /**
     * Keyed by a string the caller chooses. As with any HashMap, putting a second operation under
     * the same key replaces the first, and iteration order is not fixed.
     */
    private final Map<String, OperationModel> operations = new HashMap<String, OperationModel>();

    private String portTypeQName;

    public PoolModel getPoolModel() {
        return poolModel;
    }

    /**
     * Only stores the pool; the pool's interface map is not updated here.
     */
    public void setPoolModel(final PoolModel poolModel) {
        this.poolModel = poolModel;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public Map<String, OperationModel> getOperations() {
        return operations;
    }

    public String getPortTypeQName() {
        return portTypeQName;
    }

    public void setPortTypeQName(final String portType) {
        this.portTypeQName = portType;
    }

}
