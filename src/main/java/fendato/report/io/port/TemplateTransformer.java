package fendato.report.io.port;

import fendato.report.ReportLog;
import fendato.util.XMLTransformer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Template transformer allows transforming a style sheet document from
 * one version to another.
 *
 */
public abstract class TemplateTransformer extends XMLTransformer {
/**
    * Perform necessary transformation on the document.
    * @param doc the document object.
    * @return the transformed document object.
    */
   public Document transform(Document doc) throws Exception {
      if(doc == null)
         throw new Exception(" Missing document object!");

      // Kept for createElement and subclasses, which only work after transform has set it.
      currentDoc = doc;
      NodeList elements = currentDoc.getElementsByTagName("Report");

      if(elements == null || elements.getLength() <= 0)
         throw new Exception(" Empty document object!");

      // Only the first Report element is processed.
      Element report = (Element) elements.item(0);

      // show warning if the template is prior to 4.5
      elements = report.getElementsByTagName("Version");
      // With no Version element the template is treated as older than 4.5 and the warning is
      // shown.
      boolean showLoadingWarning = true;

      if(elements.getLength() > 0) {
         Node version = elements.item(0);
         // Float.parseFloat throws on a null or non-numeric value, so a Version like "9.1.2"
         // aborts the transform here.
         showLoadingWarning = Float.parseFloat(getValue(version))<4.5;
      }

      // if the template was created prior to version 4.5, it might fail
      // to load
      if(showLoadingWarning) {
         ReportLog.print(
            "The report template appears to be created prior to " +
            "version 4.5, and it may fail to load. " +
            "If the loading fails, use the TemplatePorter in the " +
            "installation lib directory to convert this template " +
            "to the new format.", ReportLog.WARNING);
      }

      processTemplate(report);

      return currentDoc;
   }

   /**
    * Process the document.
    * @param report the root Report element of the document.
    */
   private void processTemplate(Element report) throws Exception {
      // Only the direct children of Report are walked; deeper nodes are left to processElement.
      NodeList elements = report.getChildNodes();

      for(int i = 0; i < elements.getLength(); i++) {
         Node element = elements.item(i);

         if(element.getNodeType() != Node.ELEMENT_NODE) {
            continue;
         }

         // Children that come before Version are processed before this check runs.
         if(element.getNodeName().equals("Version")) {
            // If the version differs, the walk ends and every later child is left unchanged.
            if(!isVersion(getValue(element))) {
               return;
            }

            // The version is raised before the Version element itself is passed to processElement.
            replaceValue(element, getNextVersion());
         }

         processElement((Element) element);
      }
   }

   /**
    * Perform necessary transformation on the element.
    * @param elem the element.
    */
   protected abstract void processElement(Element elem) throws Exception;

   /**
    * Get the version that this transformer transforms.
    */
   protected abstract String getVersion();

   /**
    * Get the version that this transformer transforms to.
    */
   protected abstract String getNextVersion();

   /**
    * Check if this transformer takes a template of a version.
    */
   protected boolean isVersion(String version) {
      return getVersion().equals(version);
   }

   /**
    * Create an element.
    * @param tag the tag name of the element.
    * @return the newly created element object.
    */
   protected final Element createElement(String tag) {
      return currentDoc.createElement(tag);
   }

   /**
    * Get the filter element by specified class.
    * @param parent the parent element.
    * @param clazz the class name of the filter element.
    * @param create true to create the element if not found.
    * @return the filter element.
    */
   protected final Element getFilterByClass(Element parent, String clazz,
      boolean create)
   {
      // Searches all descendants and returns the first matching filter at any depth. A new filter
      // is appended as a direct child. Returns null when nothing is found and create is false.
      NodeList filterNodes = parent.getElementsByTagName("filter");

      for(int i = 0; i < filterNodes.getLength(); i++) {
         Element filter = (Element) filterNodes.item(i);

         if(filter.getAttribute("class").equals(clazz)) {
            return filter;
         }
      }

      Element filter = null;

      // create one if not exists
      if(create) {
         filter = createElement("filter");
         filter.setAttribute("class", clazz);
         parent.appendChild(filter);
      }

      return filter;
   }

   /**
    * Copy attributes from one node to another node.
    * @param fromNode the node to copy from.
    * @param toNode the node to copy to.
    */
   protected static final void copyAttributes(Node fromNode, Node toNode) {
      // toNode must be an Element. Attributes that toNode already has with the same name are
      // overwritten.
      NamedNodeMap nodeMap = fromNode.getAttributes();

      for(int i = 0; i < nodeMap.getLength(); i++) {
         Node attr = nodeMap.item(i);
         String name = attr.getNodeName();
         String value = getValue(attr);

         ((Element) toNode).setAttribute(name, value);
      }
   }

   /**
    * Check if a string is either an empty string or null.
    * @param text the string to be checked.
    * @return true if the string is null or empty.
    */
   protected static final boolean isBlank(String text) {
      // A string of whitespace only is not blank.
      if(text == null || text.equals("")) {
         return true;
      }

      return false;
   }

   /**
    * Get the value of the specified attribute.
    * @param node the node object.
    * @param name the name of the attribute to be retrieved.
    * @return the value of the attribute, or null, if the attribute does
    * not exist.
    */
   protected static final String getAttribute(Element node, String name) {
      // getAttributeNode tells a missing attribute (null) apart from an empty one, which
      // Element.getAttribute would return as "" in both cases.
      Attr attr = node.getAttributeNode(name);

      return attr == null ? null : attr.getValue();
   }

   public static Element getChildNodeByTagName(Element parentNode,
                                                  String em_pname)
   {
      // Looks at direct children only, with a case-sensitive name match, and returns the first
      // match.
      NodeList list = parentNode.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         Node node = list.item(i);

         if(node instanceof Element && em_pname.equals(node.getNodeName())) {
            return (Element) node;
         }
      }

      return null;
   }

   /**
    * Get all child nodes matching the specified tag name.
    * @param node the parent node.
    * @param tag the specified tag name.
    * @return the matching node list.
    */
   protected static final NodeList getChildNodesByTagName(Element node,
      String tag)
   {
      // The result is a snapshot, so callers can add or remove children while iterating. With no
      // children, the original empty child list is returned.
      NodeList elements = node.getChildNodes();
      final int len = elements.getLength();

      // copy the matching elements into a separate list, which does not
      // change when the parent node is modified
      if(elements != null && len > 0) {
         class NodeListImpl implements NodeList {
            public int getLength() {
               return elems.size();
            }

            public Node item(int i) {
               return (Node) elems.elementAt(i);
            }

            public void addItem(Node elem) {
               elems.addElement(elem);
            }

            Vector elems;
            {
               elems = new Vector(len);
            }
         }

         NodeListImpl list = new NodeListImpl();

         for(int i = 0; i < len; i++) {
            if(!(elements.item(i) instanceof Element)) {
               continue;
            }

            Element element = (Element) elements.item(i);

            if(element.getTagName().equals(tag)) {
               list.addItem(element);
            }
         }

         return list;
      }

      return elements;
   }

   /**
    * Get the value of the node.
    * @param node the node object.
    * @return the value of the node (or content of the CDATA section).
    */
   protected static final String getValue(Node node) {
      return getValue(node, false);
   }

   /**
    * Get the value of the node.
    * @param node the node object.
    * @param concat true to concatenate the text values, false otherwise.
    * @return the value of the node (or content of the CDATA section).
    */
   protected static final String getValue(Node node, boolean concat) {
      return getValue(node, concat, true);
   }

   /**
    * Get the value of the node.
    * @param node the node object.
    * @param concat true to concatenate the text values, false otherwise.
    * @param trim whether newlines on the start and end of string
    * should be removed.
    * @return the value of the node (or content of the CDATA section).
    */
   protected static final String getValue(Node node, boolean concat,
                                          boolean trim) {
      String value = "";
      NodeList children = node.getChildNodes();
      int len = children.getLength();

      if(len == 0) {
         // A node without children, such as an attribute, returns its raw node value, which is
         // neither trimmed nor turned from "" into null.
         return node.getNodeValue();
      }

      for(int i = 0; i < len; i++) {
         Node child = children.item(i);

         // Whitespace-only text is skipped. Without concat, the last non-blank text wins; for
         // example, "a" then "b" gives "b", and with concat "ab".
         if (child.getNodeType() == Node.TEXT_NODE) {
            String data = child.getNodeValue();

            if(data.trim().length() > 0) {
               value = concat ? value + data : data;
            }
         }
         else if(child.getNodeType() == Node.CDATA_SECTION_NODE) {
            // A CDATA section replaces any text gathered so far and ends the scan.
            value = child.getNodeValue();
            break;
         }
         else if(child.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            String data = "&" + child.getNodeName() + ";";
            // Only the five predefined XML entities are decoded; other entity references are
            // dropped.
            String decoded = (String) decoding.get(data);

            if(decoded != null) {
               value = concat ? value + decoded : decoded;
            }
         }
      }

      // Only '\n' is removed, not spaces or '\r'. For example, "\n\nabc\n" becomes "abc".
      while(trim && value.startsWith("\n")) {
         value = value.substring(1);
      }

      while(trim && value.endsWith("\n")) {
         value = value.substring(0, value.length() - 1);
      }

      return value.equals("") ? null : value;
   }

   /**
    * Get the element with a specific tag.
    * @param node the node object.
    * @param tag the specified tag name.
    * @return the matching element.
    */
   protected static final Element getElementByTag(Element node, String tag) {
      // Direct children only and case-insensitive, unlike getChildNodeByTagName.
      NodeList children = node.getChildNodes();

      for(int i = 0; i < children.getLength(); i++) {
         if(children.item(i).getNodeType() == Node.ELEMENT_NODE) {
            Element elem = (Element)children.item(i);

            if(elem.getTagName().equalsIgnoreCase(tag)) {
               return elem;
            }
         }
      }

      return null;
   }

   /**
    * Add a child CDATA section.
    * @param node the parent node object.
    * @param value the CDATA section's value.
    */
   protected static final void addCDATAValue(Node node, String value) {
      // Appends the section; any existing CDATA stays in place.
      node.appendChild(node.getOwnerDocument().createCDATASection(value));
   }

   /**
    * Replace the child CDATA section.
    * @param node the parent node object.
    * @param value the CDATA section's value.
    */
   protected static final void replaceCDATAValue(Node node, String value) {
      // Only the first CDATA child is replaced. Without one, the node is left unchanged.
      CDATASection newChild = node.getOwnerDocument().createCDATASection(value);
      NodeList children = node.getChildNodes();
      int len = children.getLength();

      if(len == 0) {
         return;
      }

      for(int i = 0; i < len; i++) {
         Node child = children.item(i);

         if(child.getNodeType() == Node.CDATA_SECTION_NODE) {
            node.replaceChild(newChild, child);
            break;
         }
      }
   }

   /**
    * Set the value of the node. Adds a child text node to the node.
    * @param node the node object.
    * @param value the value.
    */
   protected static final void setValue(Node node, String value) {
      // Appends the text; existing text stays, so getValue without concat then returns the last
      // non-blank text.
      node.appendChild(node.getOwnerDocument().createTextNode(value));
   }

   /**
    * Replace the value of the node. Creates a new text node to replace
    * the first child of the node.
    * @param node the node object.
    * @param value the new value.
    */
   protected static final void replaceValue(Node node, String value) {
      // Assumes the node has a child. The first child is replaced whatever its type: text, CDATA
      // or element.
      Node child = node.getChildNodes().item(0);
      node.replaceChild(node.getOwnerDocument().createTextNode(value), child);
   }

   /**
    * Split the input string into tokens.
    * @param str the input string.
    * @param delim the delimiter.
    * @return a string array of tokens, which are the substrings in the
    * input string that are delimited by the delimeter.
    */
   protected static final String[] split(String str, char delim) {
      return split(str, delim, -1);
   }

   /**
    * Gets the neighbor element.
    */
   protected Element getNeighborElement(Element element, int off) {
      // off counts element siblings only, so 1 is the next element and -1 the previous one. For
      // siblings A, B, C, B with off -1 gives A, and off 2 gives null.
      Node parent = element.getParentNode();

      if(parent == null) {
         return null;
      }

      NodeList list = parent.getChildNodes();
      List list0 = new ArrayList();
      int pos = -1;

      for(int i = 0; i < list.getLength(); i++) {
         Node el = list.item(i);

         if(el instanceof Element) {
            if(el == element) {
               pos = list0.size();
            }

            list0.add(el);
         }
      }

      if(pos == -1 || pos + off < 0 || pos + off >= list0.size()) {
         return null;
      }

      return (Element) list0.get(pos + off);
   }

   /**
    * Split the input string into tokens.
    * @param str the input string.
    * @param delim the delimiter.
    * @param num the max number of tokens that can be split. Specifiy -1
    * for no limit.
    * @return a string array of tokens, which are the substrings in the
    * input string that are delimited by the delimeter.
    */
   protected static final String[] split(String str, char delim, int num) {
      // A null or empty input gives an empty array, never null.
      if(str == null || str.length() == 0) {
         return new String[0];
      }

      Vector tokens = new Vector();
      int index;
      boolean stop = false;

      while((index = str.indexOf(delim)) >= 0) {
         tokens.addElement(str.substring(0, index));
         str = str.substring(index + 1);

         // reached the max number of tokens?
         if(num > 0 && --num <= 0) {
            stop = true;
            break;
         }
      }

      // The remaining text always becomes the last token, so "a," splits into {"a", ""}.
      if(!stop) {
         tokens.addElement(str);
      }

      String[] tmp = new String[tokens.size()];
      tokens.copyInto(tmp);
      return tmp;
   }

   /**
    * The two rows are parallel: each entity in row 0 maps to the character at the same index in
    * row 1.
    */
   private static final String encoding[][] = {
      { "&amp;", "&lt;", "&gt;", "&apos;", "&quot;" },
      { "&", "<", ">", "'", "\"" }
   };
   private static final Hashtable decoding = new Hashtable();

   static {
     for(int i = 0; i < encoding[0].length; i++) {
        decoding.put(encoding[0][i], encoding[1][i]);
     }
   }

   protected Document currentDoc;
}
