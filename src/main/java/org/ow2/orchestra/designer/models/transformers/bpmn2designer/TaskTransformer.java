/*
 * Converts a BPMN task into a TaskModel and, for service and user tasks, links it to an existing
 * OperationModel and reads its data inputs and associations. A service task's operation reference
 * leads through the definitions' interfaces to a pool's interface model, which PoolTransformer has
 * already built. A user task's operation is found by a naming convention in the process model's
 * own interface map. Any reference that cannot be resolved raises TransformationException. Every
 * task is then added to the process model and to the models map, its id is checked, and its
 * position is copied from its shape. Other task kinds get no task type or operation here.
 */
package org.ow2.orchestra.designer.models.transformers.bpmn2designer;

import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.ow2.orchestra.designer.bpmn.model.AbstractElement;
import org.ow2.orchestra.designer.bpmn.model.data.DataObjectModel;
import org.ow2.orchestra.designer.bpmn.model.operations.InterfaceModel;
import org.ow2.orchestra.designer.bpmn.model.operations.OperationModel;
import org.ow2.orchestra.designer.bpmn.model.process.PoolModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskModel;
import org.ow2.orchestra.designer.bpmn.model.process.TaskType;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.jaxb.bpmn.DataInput;
import org.ow2.orchestra.jaxb.bpmn.DataOutputAssociation;
import org.ow2.orchestra.jaxb.bpmn.IoSpecification;
import org.ow2.orchestra.jaxb.bpmn.Operation;
import org.ow2.orchestra.jaxb.bpmn.ResourceAssignmentExpression;
import org.ow2.orchestra.jaxb.bpmn.TDataObject;
import org.ow2.orchestra.jaxb.bpmn.TInterface;
import org.ow2.orchestra.jaxb.bpmn.TPotentialOwner;
import org.ow2.orchestra.jaxb.bpmn.TResourceRole;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;
import org.ow2.orchestra.jaxb.bpmn.TServiceTask;
import org.ow2.orchestra.jaxb.bpmn.TTask;
import org.ow2.orchestra.jaxb.bpmn.TUserTask;

/**
 * Transforms BPMN Task elements into Designer Task models.
 */
public final class TaskTransformer {

    // private constructor to avoid new instances creation
    private TaskTransformer() {
    }

    /**
     * BPMN to Activity
     * 
     * @param tTask
     *            the task
     * @param context
     *            the context
     * @throws TransformationException
     *             the transformation exception
     */

    public static void bpmnToModel(TTask tTask, Bpmn2DesignerContext context) throws TransformationException {
        TaskModel taskModel = new TaskModel();
        taskModel.setProcessModel(context.getProcessModel());
        taskModel.setName(tTask.getName());

        // invoking service task
        if (tTask instanceof TServiceTask) {
            taskModel.setTaskType(TaskType.SERVICE);

            TServiceTask serviceTask = (TServiceTask) tTask;

            // if the taskModel is a service task, we get its operation
            // reference
            QName operationQName = serviceTask.getOperationRef();
            // Only an operation reference with a non-empty namespace is resolved. A null
            // reference, or one without a namespace, leaves the service task without an operation,
            // but its inputs and outputs are still read.
            if (operationQName != null && operationQName.getNamespaceURI() != null && !"".equals(operationQName.getNamespaceURI())) {
                // The namespace must be the definitions' target namespace, because the lookup
                // below searches only this document's root elements.
                if (!operationQName.getNamespaceURI().equals(context.getDefinitions().getTargetNamespace())) {
                    throw new TransformationException("BPMN conversion error: task " + tTask.getId()
                            + " references an unknown operation.");
                }
                TInterface tInterface = null;
                Operation operation = null;

                // for each of its operation, check in the root element
                // whether this operation can be found, and keep it in the
                // "operation" variable.
                for (JAXBElement<? extends TRootElement> rootElement : context.getDefinitions().getRootElements()) {
                    if (rootElement.getValue() instanceof TInterface) {
                        for (Operation interfaceOperation : ((TInterface) rootElement.getValue()).getOperations()) {
                            // The operation id is matched against the reference's local part
                            // without breaking, so if ids repeat, the last interface that holds a
                            // match is kept.
                            if (interfaceOperation.getId().equals(operationQName.getLocalPart())) {
                                tInterface = (TInterface) rootElement.getValue();
                                operation = interfaceOperation;
                            }
                        }
                    }
                }
                if (operation == null) {
                    throw new TransformationException("BPMN conversion error: task " + tTask.getId()
                            + " references an unknown operation.");
                }

                // get this operation in designer models if any and link it
                // to the task
                InterfaceModel interfaceModel = null;
                // The search uses the first PoolModel whose interface map contains the BPMN
                // interface's name, so interfaces with the same name in different pools resolve to
                // the earliest pool in the element list.
                for (AbstractElement elt : context.getProcessModel().getElements()) {
                    if (!(elt instanceof PoolModel)) {
                        continue;
                    }
                    PoolModel poolModel = (PoolModel) elt;
                    if (poolModel.getInterfaces().containsKey(tInterface.getName())) {
                        interfaceModel = poolModel.getInterfaces().get(tInterface.getName());
                        break;
                    }
                }

                if (interfaceModel == null) {
                    throw new TransformationException("BPMN conversion error: task " + tTask.getId()
                            + " references an unknown operation.");
                }

                // The BPMN operation was matched by id, but the designer model is looked up by
                // operation name, because PoolTransformer keys operation models by name.
                OperationModel operationModel = interfaceModel.getOperations().get(operation.getName());
                if (operationModel == null) {
                    throw new TransformationException("BPMN conversion error: task " + tTask.getId()
                            + " references an unknown operation.");
                }
                taskModel.setOperation(operationModel);

            }

            // This is reached for every service task, whether or not it has an operation.
            getInputOutput(tTask, taskModel, context);
        } else if (tTask instanceof TUserTask) {
            taskModel.setTaskType(TaskType.USER);

            // if the taskModel is a user task, we get its operation
            // reference
            TInterface tInterface = null;
            Operation operation = null;

            // User tasks use a naming convention: a task with id t1 is expected to have an
            // interface named taskPTt1 that holds an operation named taskOperation.
            for (JAXBElement<? extends TRootElement> rootElement : context.getDefinitions().getRootElements()) {
                if (rootElement.getValue() instanceof TInterface
                        && ((TInterface) rootElement.getValue()).getName().equals("taskPT" + tTask.getId())) {
                    tInterface = (TInterface) rootElement.getValue();
                    for (Operation interfaceOperation : tInterface.getOperations()) {
                        // If taskOperation appears more than once, the last one is kept. If
                        // several interfaces carry the expected name, the last interface that
                        // contains taskOperation provides the operation.
                        if (interfaceOperation.getName().equals("taskOperation")) {
                            operation = interfaceOperation;
                        }
                    }
                }
            }
            if (operation == null) {
                throw new TransformationException("BPMN conversion error: task " + tTask.getId() + " references an unknown operation.");
            }

            // Unlike service tasks, user task interfaces are looked up in the process model's
            // interface map, not in the pools' maps.
            InterfaceModel interfaceModel = context.getProcessModel().getInterfaces().get(tInterface.getName());
            if (interfaceModel == null) {
                throw new TransformationException("BPMN conversion error: task " + tTask.getId() + " references an unknown operation.");
            }

            OperationModel operationModel = interfaceModel.getOperations().get(operation.getName());
            if (operationModel == null) {
                throw new TransformationException("BPMN conversion error: task " + tTask.getId() + " references an unknown operation.");
            }
            taskModel.setOperation(operationModel);

            // invoking operation
            operationModel.getReceiveElements().add(taskModel);
            operationModel.getSendElements().add(taskModel);

            getInputOutput(tTask, taskModel, context);

            // Only roles whose declared type is exactly TPotentialOwner are used. Each one with an
            // assignment expression overwrites the previous value, so the last one wins.
            for (JAXBElement<? extends TResourceRole> role : tTask.getResourceRoles()) {

                if (role.getDeclaredType().equals(TPotentialOwner.class)) {
                    TPotentialOwner potentialOwner = (TPotentialOwner) role.getValue();
                    ResourceAssignmentExpression potentialOwnerExpr = potentialOwner.getResourceAssignmentExpression();
                    if (potentialOwnerExpr != null) {
                        // Only the first content item of the expression is kept, as text, so the
                        // expression must have at least one content item.
                        taskModel.setPotentialOwnerExpression(potentialOwnerExpr.getExpression().getValue().getContent()
                                .get(0).toString());
                    }
                }
            }
        }

        // These registrations happen before the id check. The models map is keyed by the JAXB task
        // object, which is how SequenceFlowTransformer finds a flow's source and target models.
        context.getProcessModel().getElements().add(taskModel);
        context.getModelsMap().put(tTask, taskModel);
        // A null id and an empty id are both rejected, because the id is also the local part of
        // the shape lookup key.
        if (tTask.getId() == null || "".equals(tTask.getId())) {
            throw new TransformationException("BPMN conversion error: A task has no id.");
        } else {
            taskModel.setId(tTask.getId());
            ShapeTransformer.bpmnToModel(tTask.getId(), taskModel, context);
        }
    }

    /**
     * Reads the data inputs and the input and output associations of the task into the task model.
     * 
     * @param tTask
     *            the task
     * @param taskModel
     *            the task model
     * @param context
     *            the context
     * @throws TransformationException
     *             the transformation exception
     */
    private static void getInputOutput(TTask tTask, TaskModel taskModel, Bpmn2DesignerContext context) throws TransformationException {

        // The io specification is optional. Without it, no data input models are built, but the
        // associations below are still processed.
        IoSpecification ioSpecification = tTask.getIoSpecification();

        if (ioSpecification != null) {
            List<DataInput> dataInputs = ioSpecification.getDataInputs();
            DataMapperTransformer.getDataInputModels(taskModel, dataInputs, context);
        }

        // Input associations are always handed to DataMapperTransformer, even when the task has
        // none declared.
        DataMapperTransformer.bpmnToModel(tTask.getDataInputAssociations(), taskModel, context);

        for (DataOutputAssociation dataOutputAssociation : tTask.getDataOutputAssociations()) {
            // Only output associations that target a data object are handled, and any other target
            // is ignored.
            if (dataOutputAssociation.getTargetRef() instanceof TDataObject) {
                // ElementTransformer runs first so that the models map holds this data object's
                // model before it is read back on the next line.
                ElementTransformer.bpmnToModel((TDataObject) dataOutputAssociation.getTargetRef(), context);
                DataObjectModel variable = (DataObjectModel) context.getModelsMap().get(dataOutputAssociation.getTargetRef());
                taskModel.getOutputVariables().add(variable);
                // The link is recorded on both sides: the task lists the variable as an output,
                // and the variable lists the task among its users.
                variable.getUsedBy().add(taskModel);
            }
        }
    }
}
