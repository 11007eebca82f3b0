/*
 * Converts a designer data mapping into BPMN data input associations, one for each expression data
 * input node in the mapping. modelToBPMN builds an assignment for each node. Its "to" expression
 * addresses the declared data input with the same name. Its "from" expression comes from
 * getXPathExpression, which follows the node's single incoming flow back to a data object node.
 * Along the way, the data object is registered through ElementTransformer, read back from the
 * shared context's models map, and added as a source reference of the association. Child node
 * selectors are parsed as QName strings and written with a prefix declared as an xmlns attribute.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.FlowModel;
import org.ow2.orchestra.designer.bpmn.model.data.AbstractExpressionElementModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataMappingModel;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataInputModel;
import org.ow2.orchestra.designer.bpmn.model.data.ExpressionDataObjectModel;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.Assignment;
import org.ow2.orchestra.jaxb.bpmn.DataInput;
import org.ow2.orchestra.jaxb.bpmn.DataInputAssociation;
import org.ow2.orchestra.jaxb.bpmn.TDataObject;
import org.ow2.orchestra.jaxb.bpmn.TFormalExpression;
import org.ow2.orchestra.util.Misc;

/**
 * Transforms Object model from Designer to BPMN XML.
 * 
 * 
 */
public final class DataMapperTransformer {

    /**
     * Only static methods are offered, so construction is blocked.
     */
    private DataMapperTransformer() {
        // Forbid instantiation
    }

    /**
     * Returns an empty list for a null mapping; otherwise one association per expression data
     * input node, in the mapping's element order. Throws TransformationException if a node names
     * an input absent from dataInputs, or if its source chain is invalid.
     */
    public static List<DataInputAssociation> modelToBPMN(DataMappingModel dataMappingModel, List<DataInput> dataInputs,
            Map<String, DataObjectModel> dataObjectModels, Designer2BpmnContext context) throws TransformationException {

        List<DataInputAssociation> dataInputAssociations = new ArrayList<DataInputAssociation>();

        if (dataMappingModel == null) {
            return dataInputAssociations;
        }

        // Elements of any other type are skipped here; data object nodes are reached only by
        // following incoming flows from these inputs in getXPathExpression.
        List<ExpressionDataInputModel> dataInputModels = new ArrayList<ExpressionDataInputModel>();
        for (AbstractElement element : dataMappingModel.getElements()) {
            if (element instanceof ExpressionDataInputModel) {
                ExpressionDataInputModel expressionDataInputModel = (ExpressionDataInputModel) element;
                dataInputModels.add(expressionDataInputModel);
            }
        }

        for (ExpressionDataInputModel dataInputModel : dataInputModels) {
            DataInputAssociation dataInputAssociation = new DataInputAssociation();
            Assignment assignment = new Assignment();

            TFormalExpression toExpression = new TFormalExpression();
            String dataInputName = dataInputModel.getDataInputModel().getName();
            // Without a selector the target is the whole input, e.g. getDataInput("order").
            if (dataInputModel.getChildNodeSelector() == null) {
                toExpression.getContent().add("getDataInput(\"" + dataInputName + "\")");
            } else {
                // QName.valueOf reads the "{uri}local" form, so a selector "{urn:a}item" gives
                // namespace urn:a and local part item. The prefix is bound to that namespace on
                // the expression, making the target getDataInput("order")/prefix:item.
                QName childNodeQName = QName.valueOf(dataInputModel.getChildNodeSelector());
                String prefix = Misc.getHumanReadableId("ns");
                toExpression.getOtherAttributes().put(new QName(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix),
                        childNodeQName.getNamespaceURI());
                toExpression.getContent().add("getDataInput(\"" + dataInputName + "\")/" + prefix + ":"
                        + childNodeQName.getLocalPart());
            }

            assignment.setTo(toExpression);

            // Linear search by name; the loop does not stop at a match, so if several inputs share
            // the name the last one is used.
            DataInput dataInput = null;
            for (DataInput di : dataInputs) {
                if (di.getName().equals(dataInputName)) {
                    dataInput = di;
                }
            }

            // Throwing here discards the associations already built for earlier nodes, since the
            // list is never returned.
            if (dataInput == null) {
                throw new TransformationException("No dataInput " + dataInputName + " declared in element");
            }

            dataInputAssociation.setTargetRef(dataInput);

            // getXPathExpression also changes dataInputAssociation by adding source references and
            // namespace attributes, so it must receive this same association object.
            TFormalExpression fromExpression = new TFormalExpression();
            fromExpression.getContent().add(
                    getXPathExpression(dataInputModel, dataObjectModels, dataInputAssociation, context));
            assignment.setFrom(fromExpression);

            dataInputAssociation.getAssignments().add(assignment);
            dataInputAssociations.add(dataInputAssociation);
        }

        return dataInputAssociations;
    }

    /**
     * Recursive resolver. An input node delegates to the source element of its only incoming flow.
     * A data object node ends the recursion with getDataObject("name"), optionally followed by
     * /prefix:local. Any other node type throws TransformationException.
     */
    private static String getXPathExpression(AbstractExpressionElementModel expressionElementModel,
            Map<String, DataObjectModel> dataObjectModels, DataInputAssociation dataInputAssociation,
            Designer2BpmnContext context) throws TransformationException {

        if (expressionElementModel instanceof ExpressionDataInputModel) {
            // Exactly one incoming flow is required; with zero or several, the source of the value
            // would be undefined.
            if (expressionElementModel.getIncomingFlows().size() != 1) {
                throw new TransformationException("Invalid incoming flow number in data mapping");
            }
            FlowModel incomingFlow = expressionElementModel.getIncomingFlows().get(0);
            return getXPathExpression((AbstractExpressionElementModel) incomingFlow.getSourceElement(), dataObjectModels,
                    dataInputAssociation, context);

        } else if (expressionElementModel instanceof ExpressionDataObjectModel) {
            ExpressionDataObjectModel elementModel = (ExpressionDataObjectModel) expressionElementModel;
            
            //Find associated dataObject in the dataObject map
            String dataObjectName = elementModel.getDataObjectModel().getName();
            // The data object is looked up by name in the process-level map, and an unknown name
            // aborts the transformation.
            DataObjectModel dataObjectModel = dataObjectModels.get(dataObjectName);
            if (dataObjectModel == null) {
                throw new TransformationException("No dataObject " + dataObjectName + " declared in the process");
            }
            //Register the dataObject
            ElementTransformer.modelToBpmnDataObject(context, dataObjectModel);
            // Registration runs first because this lookup expects a TDataObject keyed by the same
            // dataObjectModel in the context's models map.
            TDataObject dataObject =(TDataObject) context.getModelsMap().get(dataObjectModel);

            // The factory wraps the data object as a sourceRef element, so the association points
            // back to the process-level data object.
            dataInputAssociation.getSourceReves().add(context.getBpmnObjectFactory().createTDataAssociationSourceRef(dataObject));
            
            //Now generate the XPath expression
            if (elementModel.getChildNodeSelector() == null) {
                return "getDataObject(\"" + dataObjectName + "\")";
            }
            QName childNodeQName = QName.valueOf(elementModel.getChildNodeSelector());
            String prefix = Misc.getHumanReadableId("ns");
            // Unlike the target side, the namespace for the source selector is declared on the
            // association element itself, not on the expression.
            dataInputAssociation.getOtherAttributes().put(new QName(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix),
                    childNodeQName.getNamespaceURI());
            return "getDataObject(\"" + dataObjectName + "\")/" + prefix + ":" + childNodeQName.getLocalPart();
            

        }

        // Reached for any node that is neither an input nor a data object, for example a flow
        // source of another kind.
        throw new TransformationException("Invalid type in data mapping: "
                + expressionElementModel.getClass().getName());
    }

}
