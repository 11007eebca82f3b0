/*
 * Rebuilds an element's data inputs and data mapping from BPMN. getDataInputModels must run first,
 * because bpmnToModel resolves each assignment's target by name among the element's data inputs.
 * The source is resolved by name among the process data objects, which are created from the
 * association's source references beforehand. Each assignment yields a data object expression, a
 * data input expression and a flow linking them, all added to one mapping per element.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.FlowModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataMappingModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.process.AbstractBPMNElementWithData;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.Assignment;
import org.ow2.orchestra.jaxb.bpmn.DataInput;
import org.ow2.orchestra.jaxb.bpmn.DataInputAssociation;
import org.ow2.orchestra.jaxb.bpmn.TDataObject;
import org.ow2.orchestra.jaxb.bpmn.TExpression;

/**
 * Reads the data inputs and input associations that designer2bpmn.DataMapperTransformer writes
 * back into data input models and a data mapping.
 */
public final class DataMapperTransformer {

    /**
     * getDataInput("name") or getDataObject("name"), optionally followed by /prefix:local.
     */
    private static final Pattern DATA_INPUT = Pattern.compile("getDataInput\\(\"([^\"]*)\"\\)(?:/([^:/]+):([^:/]+))?");

    /**
     * Same shape as DATA_INPUT, and since matching uses matches() the whole trimmed expression
     * must fit. For getDataObject("order")/ns:orderId, group 1 is order, group 2 is ns and group 3
     * is orderId; without the path, groups 2 and 3 are null.
     */
    private static final Pattern DATA_OBJECT = Pattern.compile("getDataObject\\(\"([^\"]*)\"\\)(?:/([^:/]+):([^:/]+))?");

    private DataMapperTransformer() {
        // Forbid instantiation
    }

    public static void getDataInputModels(final AbstractBPMNElementWithData element, final List<DataInput> dataInputs,
            final Bpmn2DesignerContext context) {
        for (DataInput dataInput : dataInputs) {
            DataInputModel dataInputModel = new DataInputModel();
            dataInputModel.setId(dataInput.getId());
            dataInputModel.setName(dataInput.getName());
            if (dataInput.getItemSubjectRef() != null) {
                // Only the local part of the item reference is used, so
                // {urn:example:order}orderMessageType resolves as orderMessageType whatever its
                // namespace.
                dataInputModel.setType(ElementTransformer.getDataTypeModel(context, dataInput.getItemSubjectRef().getLocalPart()));
            }
            dataInputModel.setElementModel(element);
            dataInputModel.setProcessModel(context.getProcessModel());
            element.getDataInputs().add(dataInputModel);
        }
    }

    /**
     * Each assignment becomes a data object expression linked by a flow to a data input
     * expression. Without associations the element keeps no mapping.
     */
    public static void bpmnToModel(final List<DataInputAssociation> associations, final AbstractBPMNElementWithData element,
            final Bpmn2DesignerContext context) throws TransformationException {
        // Returning here leaves any mapping the element already has as it was.
        if (associations.isEmpty()) {
            return;
        }
        DataMappingModel dataMappingModel = new DataMappingModel();
        // The mapping is attached before the assignments are read, so an exception thrown partway
        // leaves the element with the pairs built up to that point.
        element.setDataMappingModel(dataMappingModel);

        for (DataInputAssociation association : associations) {
            // The data objects must exist before the "from" expressions look them up by name.
            for (JAXBElement<Object> sourceRef : association.getSourceReves()) {
                if (sourceRef.getValue() instanceof TDataObject) {
                    ElementTransformer.bpmnToModel((TDataObject) sourceRef.getValue(), context);
                }
            }
            for (Assignment assignment : association.getAssignments()) {
                Matcher to = match(DATA_INPUT, assignment.getTo());
                DataInputModel dataInputModel = null;
                // When several inputs share a name, the last one in the list wins.
                for (DataInputModel input : element.getDataInputs()) {
                    if (to.group(1).equals(input.getName())) {
                        dataInputModel = input;
                    }
                }
                if (dataInputModel == null) {
                    throw new TransformationException("No dataInput " + to.group(1) + " declared in element");
                }
                ExpressionDataInputModel inputExpression = new ExpressionDataInputModel();
                inputExpression.setDataInputModel(dataInputModel);
                // The target path prefix is resolved through the xmlns attributes on the to
                // expression itself.
                inputExpression.setChildNodeSelector(getChildNodeSelector(to, assignment.getTo().getOtherAttributes()));

                Matcher from = match(DATA_OBJECT, assignment.getFrom());
                DataObjectModel dataObjectModel = context.getProcessModel().getDataObjects().get(from.group(1));
                if (dataObjectModel == null) {
                    throw new TransformationException("No dataObject " + from.group(1) + " declared in the process");
                }
                ExpressionDataObjectModel objectExpression = new ExpressionDataObjectModel();
                objectExpression.setDataObjectModel(dataObjectModel);
                // The source path prefix is resolved through the xmlns attributes of the whole
                // association, not those of the from expression.
                objectExpression.setChildNodeSelector(getChildNodeSelector(from, association.getOtherAttributes()));

                FlowModel flow = new FlowModel();
                flow.setSourceElement(objectExpression);
                flow.setTargetElement(inputExpression);
                objectExpression.getOutgoingFlows().add(flow);
                inputExpression.getIncomingFlows().add(flow);
                dataMappingModel.getElements().add(objectExpression);
                dataMappingModel.getElements().add(inputExpression);
                dataMappingModel.getElements().add(flow);
            }
        }
    }

    private static Matcher match(final Pattern pattern, final TExpression expression) throws TransformationException {
        // A null expression, or one without content, becomes the empty string, which neither
        // pattern accepts, so it fails like any other bad expression. Only the first content item
        // is read, and it is trimmed.
        String content = expression == null || expression.getContent().isEmpty() ? "" : expression.getContent().get(0)
                .toString().trim();
        Matcher matcher = pattern.matcher(content);
        if (!matcher.matches()) {
            throw new TransformationException("Invalid expression in data mapping: " + content);
        }
        return matcher;
    }

    /**
     * "{uri}local" with the prefix resolved through the xmlns attributes, or null without a path.
     */
    private static String getChildNodeSelector(final Matcher matcher, final Map<QName, String> namespaces) {
        if (matcher.group(2) == null) {
            return null;
        }
        // The prefix is looked up as the namespace-declaration attribute xmlns:prefix. With
        // xmlns:ns="urn:example:order" and ns:orderId the result is {urn:example:order}orderId. An
        // undeclared prefix gives a null URI, which QName turns into the empty namespace, so the
        // result is just orderId.
        String namespaceURI = namespaces.get(new QName(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, matcher.group(2)));
        return new QName(namespaceURI, matcher.group(3)).toString();
    }

}
