/*
 * Parses XML text into a DOM Document and prints a Document back as indented text, each through a
 * fresh JAXP factory per call.
 */
package org.ow2.orchestra.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM parsing and printing. Malformed XML is reported as an IOException, a broken XML setup as an
 * unchecked exception.
 */
public final class XmlUtil {

    private XmlUtil() {
        // This is a toolkit class
    }

    /**
     * With namespaceAware false, prefixed names are kept as plain qualified names and elements
     * report no namespace URI.
     */
    public static Document getDocumentFromString(final String xml, final boolean namespaceAware) throws IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        try {
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (SAXException e) {
            // The parser's message and the SAXException as cause are kept, so callers see why the
            // text was rejected.
            throw new IOException("Malformed XML: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toString(final Document document) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets two spaces per nesting level on transformers that recognise this Xalan property
            // key; the standard INDENT property alone does not fix an amount.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            // OMIT_XML_DECLARATION is left unset, so the text starts with an XML declaration.
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

}
