/*
 * Static XML helpers that share no state: one parses an XML string into a W3C DOM Document, and
 * the other wraps a JDOM element in a new JDOM document and prints it to standard output with GBK
 * encoding, so the two work with different XML libraries.
 */
package cn.edu.pelderex.ccnt.tcmls.Util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Utilities {
	
	public static Document parseXmlString(String xmlString)
            throws ParserConfigurationException, SAXException, IOException {

        DocumentBuilderFactory docbuilderfactory = DocumentBuilderFactory
                .newInstance();

        // external entities are not resolved while parsing
        docbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        DocumentBuilder docbuilder = docbuilderfactory.newDocumentBuilder();

        // The text is read through a StringReader, so no byte decoding takes place, and malformed
        // markup surfaces as a SAXException to the caller.
        Document xmlDoc = docbuilder.parse(new InputSource(new StringReader(xmlString)));

        return xmlDoc;

    }
	
	public static void xmlOutput(org.jdom.Element ele) throws IOException {

        // JDOM rejects an element that already has a parent.
        org.jdom.Document tcmls = new org.jdom.Document(ele);

        XMLOutputter outputter = new XMLOutputter();

        // Only the encoding changes; the outputter's other default format settings stay as they
        // are.
        outputter.setFormat(outputter.getFormat().setEncoding("GBK"));

        outputter.output(tcmls, System.out);

    }

}
