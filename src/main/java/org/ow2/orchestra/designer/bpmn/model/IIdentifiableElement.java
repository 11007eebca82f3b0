/*
 * Contract for a serializable element whose id can be read and replaced.
 */
package org.ow2.orchestra.designer.bpmn.model;

import java.io.Serializable;

public interface IIdentifiableElement extends Serializable {

    String getId();

    void setId(String id);

}
