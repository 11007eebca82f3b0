package org.ow2.orchestra.designer.models.exceptions;

/**
 * Thrown when a model cannot be converted between the designer and BPMN forms.
 */
public class TransformationException extends Exception {

    private static final long serialVersionUID = -5101573389463326112L;

    public TransformationException(final String message) {
        super(message);
    }

}
