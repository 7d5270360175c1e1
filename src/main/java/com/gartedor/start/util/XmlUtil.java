/*
 * DOM helpers over the default DocumentBuilderFactory. Every lookup accepts a null node and
 * answers null or a default, so calls can be chained, as in
 * getAttributeByName(getChildNodeByName(node, "shortcut"), "iconhref"), without checks between
 * them.
 */
package com.gartedor.start.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlUtil {

  public static Document parseXmlDocument(final File pFile) throws IOException {
    try {
      // Parser and configuration errors are wrapped in an IOException naming the file, so callers
      // handle a single exception type.
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pFile);
    }
    catch (ParserConfigurationException | SAXException e) {
      throw new IOException("Failed to parse '" + pFile + "': " + e.getMessage(), e);
    }
  }

  /**
   * @return The attribute's value, or null when the node or the attribute is missing
   */
  public static String getAttributeByName(final Node pNode, final String pName) {
    return getAttributeByName(pNode, pName, null);
  }

  public static String getAttributeByName(final Node pNode, final String pName, final String pDefault) {
    // getAttributes is null for nodes other than elements, which then also yield the default.
    Node attribute = pNode == null || pNode.getAttributes() == null ? null : pNode.getAttributes().getNamedItem(pName);
    return attribute == null ? pDefault : attribute.getNodeValue();
  }

  /**
   * @return The first child element of that name, or null
   */
  public static Node getChildNodeByName(final Node pNode, final String pName) {
    List<Node> nodeList = getChildNodeListByName(pNode, pName);
    // get(0) cannot fail, because an empty result is returned as null.
    return nodeList == null ? null : nodeList.get(0);
  }

  /**
   * @return The child elements of that name, or null when there are none
   */
  public static List<Node> getChildNodeListByName(final Node pNode, final String pName) {
    if (pNode == null) {
      return null;
    }
    List<Node> nodeList = new ArrayList<Node>();
    for (Node child = pNode.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Only direct child elements count, and their names are compared exactly, including any
      // prefix.
      if (child.getNodeType() == Node.ELEMENT_NODE && pName.equals(child.getNodeName())) {
        nodeList.add(child);
      }
    }
    return nodeList.isEmpty() ? null : nodeList;
  }

  public static boolean parseBoolean(final String pValue) {
    // Only "true" in any letter case gives true; null and anything else give false.
    return Boolean.parseBoolean(pValue);
  }
}
