/*
 * Base for step-by-step viewsheet upgrades that rewrite a DOM document in place, from getVersion()
 * to getNextVersion(). transform stores the document in currentDoc, takes the first "assembly"
 * element in document order, and walks its direct children. The Version child decides whether the
 * upgrade goes ahead and is replaced by the next version, and each other element child goes to the
 * subclass's processElement. The static helpers read and write attributes, child elements and
 * text. createElement relies on currentDoc, so it only works once transform has set it.
 */
package fendato.uql.viewsheet.io;

import fendato.util.XMLTool;
import fendato.util.XMLTransformer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ViewsheetTransformer transforms a viewsheet between different
 * versions.
 */
public abstract class ViewsheetTransformer extends XMLTransformer {
  /**
    * transform document.
    */
   public Document transform(Document doc) throws Exception {
      if (doc == null) {
         throw new Exception(" Missing document object!");
      }

      currentDoc = doc;

      // getElementsByTagName searches the whole tree, so only the first assembly in document order
      // is upgraded, even if it is nested.
      NodeList tables = currentDoc.getElementsByTagName("assembly");
      Element root = currentDoc.getDocumentElement();
      Element elem = null;

      if (tables != null && tables.getLength() > 0) {
         elem = (Element) tables.item(0);
      } else {
         // Reached only when there is no assembly, and the exception below is thrown right after.
         XMLTool.write(root);
      }

      if (elem == null) {
         throw new Exception(" Empty document object!");
      }

      processAssembly(elem);

      return currentDoc;
   }

    /**
     * Process a embedded assembly.
     */
    private void processAssembly(Element elem) throws Exception {
      NodeList nlist = elem.getChildNodes();

      for(int i = 0; i < nlist.getLength(); i++) {
         Node node = nlist.item(i);
         Element e = null;

         if(node.getNodeType() == Node.ELEMENT_NODE) {
            // Matching is case-sensitive, and the replacement below is named "version", so a
            // document already rewritten here no longer has a child this test matches.
            if(node.getNodeName().equals("Version")) {
               try {
                  String val = getValue(node);
                  float version = Float.parseFloat(val);
                  float current = Float.parseFloat(getVersion());

                  // Example: with getVersion() "9.5", a value of "9.5" or "9.0" is upgraded and
                  // "10.0" stops the walk; element children before the Version node have already
                  // gone to processElement by then.
                  if(version > current) { // no process
                     return;
                  }
               }
               catch(NumberFormatException ex) {
                  // A non-numeric version also stops the walk, with no error raised.
                  return;
               }

               e = createElement("version");
               setValue(e, getNextVersion());
               // The new node takes the old one's place, so the live child list keeps its length
               // and the loop index stays valid.
               elem.replaceChild(e, node);
            }
            else {
               Element child = (Element) node;
               processElement(child);
            }
         }
      }
   }

    /**
     * Process a new element.
     */
    protected abstract void processElement(Element elem) throws Exception;

    /**
     * Get the current version.
     */
   protected abstract String getVersion();

   /**
    * Get the next version.
    */
   protected abstract String getNextVersion();

   /**
    * Create element.
    */
   protected final Element createElement(String name) {
      return currentDoc.createElement(name);
   }

   /**
    * Check if the string is blank string or null string.
    * @param str the specified string to be checked.
    * @return result of check.
    */
   protected static final boolean isBlank(String str) {
      if(str == null || str.equals("")) {
         return true;
      }
      else {
         return false;
      }
   }

   /**
    * Replace node value.
    */
   protected static final void replaceValue(Node node, String val) {
      // Only the first child is swapped; any later children stay.
      Node vnode = node.getChildNodes().item(0);
      Node val_node = node.getOwnerDocument().createTextNode(val);
      node.replaceChild(val_node, vnode);
   }

   /**
    * Get an attribute value.
    */
   protected static final String getAttribute(Element elem, String name) {
      Attr attr = elem.getAttributeNode(name);

      // Returns null for a missing attribute, unlike Element.getAttribute, which gives an empty
      // string, so callers can tell absent from empty.
      return (attr == null) ? null : attr.getValue();
   }

   /**
    * Get child node whose tag name is given name.
    */
   public static Element getChildNodeByTagName(Element elem, String name) {
      // Checks direct children only, matches the name case-sensitively, and returns the first
      // match or null.
      NodeList nlist = elem.getChildNodes();

      for(int i = 0; i < nlist.getLength(); i++) {
         Node node = nlist.item(i);

         if(!(node instanceof Element)) {
            continue;
         }

         if(name.equals(node.getNodeName())) {
            return (Element)node;
         }
      }

      return null;
   }

    /**
     * Get all child nodes whose tag name is name.
     */
    protected static final NodeList getChildNodesByTagName(Element elem,
                                                             String name) {
      NodeList nlist = elem.getChildNodes();

      final int len = nlist.getLength();

      // An element with no children returns its own empty child list rather than a new one.
      if(nlist == null || len <= 0) {
         return nlist;
      }

      // The list is a snapshot held in a Vector, so unlike the live list from getChildNodes it
      // does not change when the DOM is edited afterwards.
      class NodeListImpl implements NodeList {
         public int getLength() {
            return elems.size();
         }

         public Node item(int index) {
            return (Node)elems.elementAt(index);
         }

         public void addItem(Node node) {
            elems.addElement(node);
         }

         Vector elems = new Vector(len);
      }

      NodeListImpl newList = new NodeListImpl();

      for(int i = 0; i < len; i++) {
         if(nlist.item(i) instanceof Element) {
            Element elem2 = (Element)nlist.item(i);

            if(elem2.getTagName().equals(name)) {
               newList.addItem(elem2);
            }
         }
         else {
            continue;
         }
      }

      return newList;
   }

    /**
     * Get node value.
     */
   protected static final String getValue(Node node) {
      return getValue(node, false);
   }

    /**
     * Get node value.
     */
   protected static final String getValue(Node node, boolean multiple) {
     return getValue(node, multiple, true);
   }

    /**
     * Get node value.
     */
   protected static final String getValue(Node node, boolean multiple,
                                          boolean trim) {
      String val = "";
      NodeList nlist = node.getChildNodes();
      int len = nlist.getLength();

      if(len == 0) {
         // With no children this returns the node's own value, which is null for an element and
         // the text for a text or attribute node.
         return node.getNodeValue();
      }

      for(int i = 0; i < len; i++) {
         Node vnode = nlist.item(i);

         if(vnode.getNodeType() == Node.TEXT_NODE) {
           String txt = vnode.getNodeValue();

           // Whitespace-only text is skipped; with multiple false the last non-blank text wins,
           // and with multiple true the pieces are joined.
           if(txt.trim().length() > 0) {
              val = multiple ? val + txt : txt;
           }
         }
         else if(vnode.getNodeType() == Node.CDATA_SECTION_NODE) {
            // A CDATA section replaces anything gathered so far and ends the scan, so later
            // children are ignored.
            val = vnode.getNodeValue();
            break;
         }
         // add support for entity ref
         else if(vnode.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            // Only the five entities in the decoding table become characters, and an unknown
            // reference adds nothing. Example: text "a", an amp reference, text "b" give "a&b"
            // with multiple true and "b" with multiple false.
            String ent = "&" + vnode.getNodeName() + ";";
            String str = (String) decoding.get(ent);

            if(str != null) {
               val = multiple ? val + str : str;
            }
         }
      }

      // remove leading/trailing blank lines
      while(trim && val.startsWith("\n")) {
         val = val.substring(1);
      }

      while(trim && val.endsWith("\n")) {
         val = val.substring(0, val.length() - 1);
      }

      // An empty result is reported as null.
      return val.equals("") ? null : val;
   }

    /**
     * Get the element by tag name.
     */
    protected static final Element getElementByTag(Element elem, String name) {
      NodeList nlist = elem.getChildNodes();

      for(int i = 0; i < nlist.getLength(); i++) {
         if(nlist.item(i).getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element)nlist.item(i);

            // Unlike getChildNodeByTagName, this match ignores case.
            if(e.getTagName().equalsIgnoreCase(name)) {
               return e;
            }
         }
      }

      return null;
   }

   /**
    * Add node value.
    */
   protected static final void addCDATAValue(Node node, String cdata) {
      Node val_node = node.getOwnerDocument().createCDATASection(cdata);
      node.appendChild(val_node);
   }

    /**
     * Set node value.
     */
   protected static final void setValue(Node node, String val) {
      Node val_node = node.getOwnerDocument().createTextNode(val);
      // Appends without removing existing children, so a node that already has text gets a second
      // text node.
      node.appendChild(val_node);
   }

   /**
    * Get the neighbor element before or after the specified element.
    */
   protected Element getNeighborElement(Element elem, int off) {
      Node parent = elem.getParentNode();

      if(parent == null) {
         return null;
      }

      NodeList list = parent.getChildNodes();
      List elements = new ArrayList();
      int sidx = -1;

      // sidx counts element siblings only, so text and comment nodes do not shift the offset.
      // Example: siblings A, text, B, C with elem B give sidx 1; off -1 returns A, off 1 returns
      // C, off 2 returns null.
      for(int i = 0; i < list.getLength(); i++) {
         Node elem0 = list.item(i);

         if(elem0 instanceof Element) {
            if(elem0 == elem) {
               sidx = elements.size();
            }

            elements.add(elem0);
         }
      }

      // Also null when elem is not among its parent's children.
      if(sidx == -1 || sidx + off < 0 ||
         sidx + off >= elements.size()) {
         return null;
      }

      return (Element) elements.get(sidx + off);
   }

   // utility methods for encoding/decoding
   private static final String encoding[][] = {
      {"&amp;", "&lt;", "&gt;", "&apos;", "&quot;"},
      {"&", "<", ">", "'", "\"" }
   };
   /**
    * This maps entity text to its character, for example "&amp;" to "&".
    */
   private static final Hashtable decoding = new Hashtable();
   static {
      // Pairs row 0 with row 1 by index, so both rows must keep the same length and order.
      for(int i = 0; i < encoding[0].length; i++) {
         decoding.put(encoding[0][i], encoding[1][i]);
      }
   }

   /**
    * Set by transform; createElement and subclasses use it for the document being rewritten.
    */
   protected Document currentDoc;
}
