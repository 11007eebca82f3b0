/*
 * A message type built from a list of parts that starts empty. The list is final, so parts are
 * added through getParts.
 */
package org.ow2.orchestra.designer.bpmn.model.data.type;

import java.util.ArrayList;
import java.util.List;

public class WSDLMessageModel extends DataTypeModel {

    private static final long serialVersionUID = -6781121607823696130L;

    private final List<WSDLMessagePartModel> parts = new ArrayList<WSDLMessagePartModel>();

    public List<WSDLMessagePartModel> getParts() {
        return parts;
    }

}
