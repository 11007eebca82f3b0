/*
 * Checks DataMapperTransformer.modelToBPMN, which turns the sample approve task's data mapping
 * into BPMN data input associations. Each test starts from a context holding empty definitions in
 * the sample namespace, a new TProcess and a single data input named request. map() runs the
 * transformer and requires exactly one association. The checks cover the source and target refs,
 * the data object added to the process, the from/to assignment expressions and where the namespace
 * prefixes of selectors are declared.
 */
package org.ow2.orchestra.designer.models.transformers.designer2bpmn;

import static javax.xml.XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.junit.Before;
import org.junit.Test;
import org.ow2.orchestra.designer.models.exceptions.TransformationException;
import org.ow2.orchestra.designer.models.transformers.SampleProcess;
import org.ow2.orchestra.jaxb.bpmn.Assignment;
import org.ow2.orchestra.jaxb.bpmn.DataInput;
import org.ow2.orchestra.jaxb.bpmn.DataInputAssociation;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.TDataObject;
import org.ow2.orchestra.jaxb.bpmn.TExpression;
import org.ow2.orchestra.jaxb.bpmn.TProcess;

public class DataMapperTransformerTest {

    /**
     * JUnit builds a new instance for each test method, so changes made to these fields never
     * carry over between tests.
     */
    private final SampleProcess sample = new SampleProcess();

    private final Designer2BpmnContext context = new Designer2BpmnContext();

    private final List<DataInput> dataInputs = new ArrayList<DataInput>();

    /**
     * The transformer adds the source data object to the context's TProcess, so a TProcess and
     * definitions with a target namespace must be set before map() runs.
     */
    @Before
    public void setUp() {
        Definitions definitions = new Definitions();
        definitions.setTargetNamespace(SampleProcess.NS);
        context.setDefinitions(definitions);
        context.setTProcess(new TProcess());
        // The name request matches the data input that the approve task's mapping refers to; a
        // rename makes the lookup fail, as the rejection test shows.
        DataInput request = new DataInput();
        request.setName("request");
        dataInputs.add(request);
    }

    @Test
    public void withoutSelectorsTheWholeDataObjectGoesToTheInput() throws Exception {
        DataInputAssociation association = map();

        assertSame(dataInputs.get(0), association.getTargetRef());
        // The source is a TDataObject whose id is orderData, while the assignment below refers to
        // the data object by its name, order.
        assertEquals("orderData", ((TDataObject) association.getSourceReves().get(0).getValue()).getId());
        // Exactly one flow element shows that the data object is added once to the process.
        assertEquals(1, context.getTProcess().getFlowElements().size());
        Assignment assignment = association.getAssignments().get(0);
        assertEquals("getDataObject(\"order\")", content(assignment.getFrom()));
        assertEquals("getDataInput(\"request\")", content(assignment.getTo()));
        // Without selectors no namespace declarations are added to the association.
        assertTrue(association.getOtherAttributes().isEmpty());
    }

    @Test
    public void selectorsBecomePathsWhosePrefixesAreBound() throws Exception {
        // The two selectors use different namespaces, which shows where each prefix is declared.
        sample.fromOrder.setChildNodeSelector("{urn:a}item");
        sample.toRequest.setChildNodeSelector("{urn:b}line");

        DataInputAssociation association = map();

        Assignment assignment = association.getAssignments().get(0);
        // The regex captures the generated prefix, so the test does not depend on its value.
        Matcher from = Pattern.compile("getDataObject\\(\"order\"\\)/(\\w+):item").matcher(content(assignment.getFrom()));
        assertTrue(content(assignment.getFrom()), from.matches());
        // The prefix for the source path is declared on the association, while the one for the
        // target path is declared on the to expression.
        assertEquals("urn:a", association.getOtherAttributes().get(new QName(XMLNS_ATTRIBUTE_NS_URI, from.group(1))));
        Matcher to = Pattern.compile("getDataInput\\(\"request\"\\)/(\\w+):line").matcher(content(assignment.getTo()));
        assertTrue(content(assignment.getTo()), to.matches());
        assertEquals("urn:b", assignment.getTo().getOtherAttributes().get(new QName(XMLNS_ATTRIBUTE_NS_URI, to.group(1))));
    }

    @Test
    public void anUndeclaredInputOrAnInputWithoutExactlyOneSourceIsRejected() {
        // Renaming the only data input leaves the mapping's request input undeclared; the name is
        // restored before the next case.
        dataInputs.get(0).setName("other");
        assertRejected("No dataInput request declared in element");
        dataInputs.get(0).setName("request");
        // Adding the same flow a second time gives the mapped input two incoming flows, where
        // exactly one is needed.
        sample.toRequest.getIncomingFlows().add(sample.toRequest.getIncomingFlows().get(0));
        assertRejected("Invalid incoming flow number in data mapping");
    }

    /**
     * Fails the test unless the mapping produces exactly one association, and returns it.
     */
    private DataInputAssociation map() throws TransformationException {
        List<DataInputAssociation> associations = DataMapperTransformer.modelToBPMN(sample.approve.getDataMappingModel(),
                dataInputs, sample.process.getDataObjects(), context);
        assertEquals(1, associations.size());
        return associations.get(0);
    }

    private void assertRejected(final String message) {
        try {
            map();
            fail("accepted: " + message);
        } catch (TransformationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Reads the first content item of an expression, which these tests expect to be the expression
     * text as a String.
     */
    private static String content(final TExpression expression) {
        return (String) expression.getContent().get(0);
    }

}
