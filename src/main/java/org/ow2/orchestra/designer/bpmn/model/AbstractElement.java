package org.ow2.orchestra.designer.bpmn.model;

/**
 * Base of every designer element: an id and a display name, both null until set.
 */
public abstract class AbstractElement implements IIdentifiableElement {

    private static final long serialVersionUID = 6271098843120348571L;

    private String id;

    private String name;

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

}
