package fendato.uql.util;

import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.uql.XNode;
import fendato.uql.XSequenceNode;
import fendato.uql.XTableNode;
import fendato.uql.path.XNodePath;
import fendato.uql.path.XSelection;
import fendato.uql.schema.StringValue;
import fendato.uql.schema.XTypeNode;
import fendato.uql.schema.XValueNode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Transform an XML file to XNode object. This parse the file using SAX parser,
 * but insert the information into a XNode tree.
 */
class XML2XNode implements ContentHandler {
   /**
    * Read a single XML document from the input stream and create a XNode
    * representation.
    */
   public XNode parse(InputStream input) throws SAXException, IOException {
      // Create an instance of the parser
      XMLReader parser = XMLReaderFactory.createXMLReader();
      parser.setEntityResolver(new EntityResolver() {
         public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException, IOException
         {
            // Every external entity, including a DTD, resolves to a bare XML declaration, so no
            // external content is read.
            return new InputSource(new ByteArrayInputStream(XML_HEADER_BYTES));
         }
      });
      BufferedReader bin =
         new BufferedReader(new InputStreamReader(input, encoding));
      InputSource inputsource = new InputSource(bin);

      // check if it is validating: if feature not recognized or
      // cannot set, then no worries anyway, like to see if we can
      // set this unrecognized feature
      try {
         String val =
            "http://xml.org/sax/features/validation";
         // Failure to turn validation off is only logged; parsing continues.
         parser.setFeature(val, false);
      }
      catch(SAXException ex) {
         ReportLog.print("Cannot activate validation.", ReportLog.INFO);
      }

      if(xpath != null) {
         // Joins the path node names with dots, e.g. nodes a, b, c give "a.b.c", the same form
         // currPath is built in.
         xpathstr = "";

         // build the dotted path matched against the element path
         for(int i = 0; i < xpath.getPathNodeCount(); i++) {
            if(i > 0) {
               xpathstr = xpathstr + ".";
            }

            xpathstr = xpathstr + xpath.getPathNode(i).getName();
         }
      }

      parser.setContentHandler(this);

      // UnsupportedOperationException is the stop signal raised in endElement when the row limit
      // is reached.
      try {
         parser.parse(inputsource);
      }
      catch(UnsupportedOperationException unsupported) {
         // terminated on purpose
      }

      // When an XPath selection produced rows, the table is returned instead of the tree, whose
      // matched parts have been cleared.
      if(table != null) {
         table.complete();
         return table;
      }

      return root;
   }

   /**
    * Set the encoding of the XML document.
    */
   public void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   /**
    * Get the encoding of the XML document.
    */
   public String getEncoding() {
      return encoding;
   }

   /**
    * Set the data type specification of the document. If this is set,
    * the data type will be strictly enforced.
    */
   public void setTypeNode(XTypeNode xtype) {
      this.xtype = xtype;
   }

   /**
    * Get the data type node used by the parser.
    */
   public XTypeNode getTypeNode() {
      return xtype;
   }

   /**
    * Get the XPath expression.
    */
   public XNodePath getNodePath() {
      return xpath;
   }

   /**
    * Set the XPath expression.
    */
   public void setNodePath(XNodePath xpath) {
      this.xpath = xpath;
   }

   /**
    * Get the node selection.
    */
   public XSelection getSelection() {
      return xselect;
   }

   /**
    * Set the node selection.
    */
   public void setSelection(XSelection xselect) {
      this.xselect = xselect;
   }

   /**
    * Get the maximum allowed output rows.
    * @return the maximum allowed output rows, 0 for no limit.
    */
   public int getMaxRows() {
      return maxrows;
   }

   /**
    * Set the maximum allowed output rows, 0 for no limit.
    */
   public void setMaxRows(int maxrows) {
      this.maxrows = maxrows;
   }

   /**
    * Get the variable table for XPath expression parsing.
    */
   public VariableTable getVariableTable() {
      return params;
   }

   /**
    * Set the variable table for XPath expression parsing.
    */
   public void setVariableTable(VariableTable params) {
      this.params = params;
   }

   /**
    * Receive an object for locating the origin of SAX document events.
    */
   public void setDocumentLocator(Locator locator) {
   }

   /**
    * Receive notification of the beginning of a document.
    */
   public void startDocument() throws SAXException {
   }

   /**
    * Receive notification of the end of a document.
    */
   public void endDocument() throws SAXException {
   }

   /**
    * Begin the scope of a prefix-URI Namespace mapping.
    */
   public void startPrefixMapping(String prefix, String uri)
      throws SAXException {
   }

   /**
    * End the scope of a prefix-URI Namespace mapping.
    */
   public void endPrefixMapping(String prefix) throws SAXException {
   }

   /**
    * Receive notification of the beginning of an element.
    * @param uri The Namespace URI, or the empty string if the element has no
    * Namespace URI or if Namespace processing is not being performed.
    * @param currPath Local name, The local name(without prefix), or the empty string if
    * Namespace processing is not being performed.
    * @param qName Qualified name, The qualified name (with prefix), or the empty string if
    * qualified names are not available.
    * @param atts Attributes, The attributes attached to the element. If there are no
    * attributes, it shall be an empty Attributes object.
    */
   public void startElement(String uri, String currPath, String qName, Attributes atts)
      throws SAXException
   {
      // update previous element value before proceeding
      if(value != null && current != null) {
         // Text seen before this child element belongs to the parent, so it is applied before the
         // parent stops being current.
         updateValue();
      }

      // endElement pops these three stacks in step, restoring the parent's type, path and node.
      typeStack.push(currType);
      pathStack.push(this.currPath);
      parentStack.push(current);

      XNode elem = null;

      if(xtype != null) {
         if(root == null) {
            currType = xtype;
            this.currPath = currPath;
         }
         else if(currType != null && !(current instanceof XSequenceNode)) {
            // The path grows only while a type is known and the parent is not a sequence node.
            // Children of a sequence keep the sequence's path and type.
            this.currPath += "." + currPath;
            // Types are cached by absolute dotted path, so one path resolves to one type for the
            // whole document.
            XTypeNode type = (XTypeNode) typemap.get(this.currPath);

            if(type == null) {
               type = (XTypeNode) currType.getChild(currPath);

               // prevent unnecessary search again
               if(type != null) {
                  typemap.put(this.currPath, type);
               }
            }

            currType = type;
         }

         if(currType != null) {
            elem = currType.newInstance(false);
         }
         else {
            // Elements with no matching type under a typed document are kept as string values.
            elem = new StringValue();
         }

         elem.setName(currPath);
      }
      // type info not available, create a plain node
      else {
         // Without a type node, currPath stays null.
         elem = new XNode(currPath);
      }

      // collect and set attributes, some are special, like variable
      setAttributes(elem, atts, currType);

      // The first element becomes the root; every later one is attached under the current node.
      if(root == null) {
         current = root = elem;
      }
      else {
         current.addChild(elem);
         current = elem;
      }

      // always reset for next element, since there may not be char data
      value = null;
   }

   /**
    * Receive notification of the end of an element.
    */
   public void endElement(String uri, String localName, String qName) throws SAXException {
      updateValue();

      // at this point, current node is the one already ended
      String xpath0 = currPath;

      current = (XNode) parentStack.pop();
      currType = (XTypeNode) typeStack.pop();
      currPath = (String) pathStack.pop();

      // check if the end of xpath
      if(xpath0 != null && xpath != null && xpath0.equals(xpathstr)) {
         if(xselect != null) {
            try {
               // find the result node
               XNode result = xpath.select(root, params);
               // perform column selection
               XTableNode selection = xselect.select(result);

               // The first selection creates the composite table with the row limit; later
               // selections are appended to it.
               if(table == null) {
                  table = new CompositeTableNode(selection, getMaxRows());
               }
               else {
                  table.addTable(selection);
               }

               selection.close();

               // remove elements to free memory
               XNode elem = root;
               int i = 1;

               // Walks first children down getPathNodeCount() - 1 levels, or fewer if a level has
               // no children. For path a.b.c it stops at the first c under the root a and clears
               // its children.
               while(elem.getChildCount() > 0 && i < xpath.getPathNodeCount()) {
                  elem = elem.getChild(0);
                  i++;
               }

               if(elem != null) {
                  elem.removeAllChildren();
               }
            }
            catch(UnsupportedOperationException ex) {
               // terminated on purpose
            }
            catch(Exception ex) {
               ReportLog.print(ex, ReportLog.ERROR);
            }

            // The parent of the finished element drops all its children, so the next match is
            // selected against only later elements. This runs even when the selection failed.
            if(current != null) {
               current.removeAllChildren();
            }

            // terminate parsing if limit reached
            if(table != null && table.isFull()) {
               // Records that the row limit cut the result short.
               table.setAppliedMaxRows(table.getMaxRows());
               // Throwing this unwinds the SAX parse; parse() catches it and returns the rows
               // collected so far.
               throw new UnsupportedOperationException("Maximum row reached");
            }
         }
      }
   }

   /**
    * Update the node with current collected value.
    */
   private void updateValue() {
      // Whitespace-only text is ignored. If a typed node cannot parse the text, the raw string is
      // stored instead.
      if(value != null && value.trim().length() > 0) {
         if(current instanceof XValueNode) {
            try {
               ((XValueNode) current).parse(value);
            }
            catch(Exception ex) {
               // get originator stack trace
               ReportLog.print(ex, ReportLog.ERROR);
               current.setValue(value);
            }
         }
         else {
            current.setValue(value);
         }
      }

      value = null;
   }

   /**
    * Receive notification of character data inside an element.
    */
   public void characters(char[] ch, int start, int length) throws SAXException {
      // SAX may deliver one text run in several calls, so pieces are concatenated until the
      // element ends or a child starts.
      String str = new String(ch, start, length);

      if(value == null) {
         value = str;
      }
      else {
         value += str;
      }
   }

   /**
    * Receive notification of ignorable whitespace in element content.
    */
   public void ignorableWhitespace(char[] ch, int start, int length)
      throws SAXException
   {
   }

   /**
    * Receive notification of a processing instruction.
    * @param target The processing instruction target (which is processor specific)
    * @param data The processing instruction data
    */
   public void processingInstruction(String target, String data)
      throws SAXException
   {
   }

   /**
    * Receive notification of a skipped entity.
    */
   public void skippedEntity(String name) throws SAXException {
   }

   /**
    * Set all node attributes.
    */
   private void setAttributes(XNode node, Attributes attris, XTypeNode type) {
      if(node instanceof XValueNode) {
         // just set the name, variable will get the value, no need to store
         // by name, which is dynamic
         ((XValueNode) node).setVariable(attris.getValue("variable"));
         // leave as null only if explicitly specified or a value already exists
         String nodeAttrVal = attris.getValue("null");

         // Unless null="true" is given or a value already exists, an empty-string parse gives the
         // node a value, so an empty tag does not leave it null.
         if((nodeAttrVal != null && nodeAttrVal.equalsIgnoreCase("true")) ||
            node.getValue() != null)
         {
            // noop
         }
         else {
            // avoid null values due to no node value within the tag
            try {
               ((XValueNode) node).parse("");
            }
            catch(ParseException ex) {
            }
         }
      }

      for(int i = 0; i < attris.getLength(); i++) {
         String key = attris.getLocalName(i);
         XTypeNode attrType = type != null ? type.getAttributeType(key) : null;
         XNode typeValue = null;
         Object val = attris.getValue(i); // always a string

         if(attrType != null) {
            typeValue = attrType.newInstance(false);
         }

         // Attribute values are converted by the attribute's declared type; on a parse error the
         // raw string is kept.
         if(typeValue instanceof XValueNode && val != null) {
            try {
               ((XValueNode) typeValue).parse(val.toString());
               val = typeValue.getValue();
            }
            catch(ParseException ex) {
            }
         }

         node.setAttribute(key, val);
      }
   }

   // if the encoding is not specified in the header, the encoding is
   // occasionally set incorrectly, which causes the parser to throw
   // exception in some platforms
   private static final byte[] XML_HEADER_BYTES =
      "<?xml version='1.0' encoding='UTF-8'?>".getBytes();
   private CompositeTableNode table;
   private XNodePath xpath;
   private XSelection xselect;
   private int maxrows = 0;
   private String xpathstr;
   private VariableTable params;
   /**
    * Charset name used to decode the input stream.
    */
   private String encoding = "UTF8";
   private XNode root; // root node
   private XNode current; // current node
   private XTypeNode xtype; // data type spec
   private XTypeNode currType;
   private String currPath; // current absolute path
   private Stack typeStack = new Stack(); // type node stack
   private Stack parentStack = new Stack(); // parent xnode stack
   private Stack pathStack = new Stack(); // absolute path stack
   private Hashtable typemap = new Hashtable(); // cache search table
   private String value;
}
