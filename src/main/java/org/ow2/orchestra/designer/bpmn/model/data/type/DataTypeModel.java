/*
 * Base for data types, holding a QName string and an id, both null until set. Subclasses add
 * messages, elements and XSD types.
 */
package org.ow2.orchestra.designer.bpmn.model.data.type;

import java.io.Serializable;

public abstract class DataTypeModel implements Serializable {

    private static final long serialVersionUID = -8033106862858968580L;

    private String QName;

    private String id;

    public String getQName() {
        return QName;
    }

    public void setQName(final String qName) {
        this.QName = qName;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

}
