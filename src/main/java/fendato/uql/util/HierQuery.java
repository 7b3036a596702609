package fendato.uql.util;

import fendato.uql.XMetaInfo;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.path.XNodePath;
import fendato.uql.path.XSelection;
import fendato.uql.schema.StringType;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * HierQuery is the base class of hierarchical data queries. These data
 * sources typically contains request items (the query is going to retrieve
 * the data from), request parameters (required by the request item), and
 * output.
 *
 *
 */
public abstract class HierQuery extends XQuery {
   /**
    * Create a XML query that gets item in a XML source.
    */
   public HierQuery(String type) {
      super(type);
   }

   /**
    * Get the current path of this xml query.
    * @return path to the root
    */
   public XNodePath getNodePath() {
      return xpath;
   }

   /**
    * Set the current path of this xml query.
    * @param xpath node path
    */
   public void setNodePath(XNodePath xpath) {
      this.xpath = xpath;
   }

   /**
    * Get the current selection of this db query.
	* @return column selection
	*/
   public XSelection getSelection() {
      return xselect;
   }

   /**
    * Set the current selection of this db query.
	* @param xselect column selection
	*/
   public void setSelection(XSelection xselect) {
	  this.xselect = xselect;
	  // The parsed and string forms are kept in step. Passing null clears both.
	  this.select = xselect != null ? xselect.toString() : null;
   }

   /**
    * Get the current selection of this query.
    * @return the selected column names separated by a space.
    */
   public String getSelectionAsString() {
      return select;
   }

   /**
    * Set the current selection of this query.
    * @param select the name of the columns selected.
    */
   public void setSelectionAsString(String select) throws Exception {
      // Parsing happens first, so a parse exception leaves both fields unchanged.
      xselect = XSelection.parse(select);
      this.select = select;
   }

   /**
    * Set attribute.
    * @param attr attribute name
    * @param val attribute value
    */
   public void setAttribute(String attr, String val) {
      attrmap.put(attr, val);
   }

   /**
    * Get value of an attribute.
    * @param attr attribute name
    * @return attribute value
    */
   public String getAttribute(String attr) {
      return (String) attrmap.get(attr);
   }

   /**
    * Set the item that this query is processing on.
    */
   public void setRequest(String item) {
      this.item = item;
   }

   /**
    * Get the item that this query is processing on.
    */
   public String getRequest() {
      return item;
   }

   /**
    * Set a boolean value to indicate if the query is distinct or not.
    */
   public void setDistinct(boolean distinct) {
      this.distinct = distinct;
   }

   /**
    * Check if the query is a distinct query.
    */
   public boolean isDistinct() {
      return distinct;
   }

   /**
    * Get the request parameters of this query.
    */
   public XNode getRequestParameters() {
	  // User-set parameters take precedence over the data source's parameters for the request.
	  // With neither set, the result is null.
	  if(getCustomParameters() != null) {
	     return getCustomParameters();
	  }

      return getRequest() == null ? null :
         ((HierDataSource) getDataSource()).getRequestParameters(getRequest());
   }

   /**
    * Get the user defined parameters of this query.
    */
   public XNode getCustomParameters() {
	  return inparams;
   }

   /**
    * Set the user defined parameters of this query.
    * @param inputs user defined parameters.
    */
   public void setCustomParameters(XNode inputs) {
      this.inparams = inputs;
   }

   /**
    * Get the type tree of the data this query reads from.
    * @return table node.
    */
   public XTypeNode getSourceType() {
      return getSourceType(null);
   }

   /**
    * Get the type tree of the data this query reads from.
    * @param iconnect a connection object used to compute
	* the type node.
    * @return table node.
    */
   public XTypeNode getSourceType(Object iconnect) {
      // This assumes the data source is a HierDataSource.
      return ((HierDataSource) getDataSource()).getRequestOutputType(getRequest());
   }

   /**
    * Get a table structure of this query.
    */
   public XTypeNode getOutputType(Object iconnect) {
      XTypeNode root = getSourceType(iconnect);

	  if(xpath != null && root != null) {
	     // The output is narrowed to the node at the path. If no node is found, the full source
	     // tree is kept.
	     XTypeNode group = (XTypeNode)root.getNode(xpath.getPath(null));

	     if(group != null) {
			// A single-occurrence node under a repeating ancestor is cloned, and the nearest
			// repeating ancestor's occurrence bounds are copied onto it, so the result is treated
			// as a repeating row set. If the clone fails, the node is used unchanged.
			if(group.getMaxOccurs() <= 1) {
			   XTypeNode nds = (XTypeNode)group.getParent();

			   while(nds != null) {
			      if(nds.getMaxOccurs() > 1) {
				     try {
					    group = (XTypeNode)group.clone();
						group.setMaxOccurs(nds.getMaxOccurs());
						group.setMinOccurs(nds.getMinOccurs());
					 }
					 catch(Exception e) {
					 }

					 break;
				  }

				  nds = (XTypeNode)nds.getParent();
			   }
			}

			root = group;
		 }
	  }

      if(xselect != null && root != null) {
	     XTypeNode origin = root;

		 // A selection replaces the tree with a new root whose children are only the selected
		 // columns. The root allows 0 to Integer.MAX_VALUE occurrences.
		 root = new XTypeNode(root.getName());
		 root.setMinOccurs(0);
		 root.setMaxOccurs(Integer.MAX_VALUE);

         for(int i = 0; i < xselect.getColumnCount(); i++) {
		    String col = xselect.getColumn(i);
			String alias = xselect.getAlias(i);
			// An explicit type in the selection wins. Otherwise, the column is looked up as
			// "<origin name>.<col>". Names starting with "@" skip the lookup.
			String type = xselect.getType(col);
			XMetaInfo meta = xselect.getXMetaInfo(i);
			XTypeNode column = null;

			if(type != null) {
			   column = XSchema.createPrimitiveType(type);
			}
			else if(!col.startsWith("@")) {
			   try {
				  String name = origin.getName() + "." + col;
			      XTypeNode cnode = (XTypeNode)origin.getNode(name);
                  column = (XTypeNode) cnode.clone(cnode.getType());
				  // The resolved type is stored back into the selection, so this mutates xselect.
				  xselect.setType(name, column.getType());
			   }
			   catch(Exception e) {
			   }
			}

			// Any failed lookup, including a missing node, falls back to a string column.
			if(column == null) {
			   column = new StringType();
			}

			if(alias != null) {
			   column.setName(alias);
			}
			else {
               column.setName(col);
			}

			// The name already carries the alias, so the "alias" attribute is cleared.
			column.setAttribute("alias", null);
			column.setXMetaInfo(meta);
		    root.addChild(column);
		 }
	  }

	  return root;
   }

   /**
    * Find all of variables in this query.
    * @param map set of variables that needs to be in.
    */
   protected void findVariables(Map map) {
      findVariables(getRequestParameters());
      findVariables(xpath);
   }

   /**
    * Parse an XML tree into this object.
    * @param tag the object element.
    * @exception Exception if there is any error when parsing.
    */
   public void parseXML(Element tag) throws Exception {
      // Every element attribute goes into attrmap, including subclass keys such as "base".
      NamedNodeMap attrs = tag.getAttributes();

      for(int i = 0; i < attrs.getLength(); i++) {
         Node attr = attrs.item(i);
         setAttribute(attr.getNodeName(), attr.getNodeValue());
      }

      NodeList nlist = Tool.getChildNodesByTagName(tag, "path");

      if(nlist.getLength() > 0) {
         Element elem = (Element) nlist.item(0);
         xpath = new XNodePath();
         xpath.parseXML(elem);
      }

      nlist = Tool.getChildNodesByTagName(tag, "select");

      if(nlist.getLength() > 0) {
         select = Tool.getValue(nlist.item(0));
         xselect = XSelection.parse(select);
      }

      nlist = Tool.getChildNodesByTagName(tag, "distinct");

	  if(nlist != null && nlist.getLength() > 0) {
	     distinct = Tool.getValue(nlist.item(0)).equals("true");
	  }

      nlist = Tool.getChildNodesByTagName(tag, "request_parameters");

      if(nlist.getLength() > 0) {
         Element elem = (Element) nlist.item(0);
         // The element named by the "name" attribute holds the parameter tree. It is typed by the
         // data source's input type for the current request, and this runs before super.parseXML.
         nlist = Tool.getChildNodesByTagName(elem, Tool.getAttribute(elem, "name"));

         if(nlist.getLength() > 0) {
            XTypeNode type = ((HierDataSource) getDataSource()).getRequestInputType(getRequest());
            inparams = XMLUtil.createTree(nlist.item(0), type);
         }
      }

      // The base class is parsed last, after the fields of this class are set.
      super.parseXML(tag);
   }

   /**
    * Write this object to a stream as a xml tree.
    * @param writer print writer
    */
   public void writeXML(PrintWriter writer) throws Exception {
      // Attributes are written into the start tag the subclass has left open. The subclass must
      // print "<query_..." before this call and close the element after it.
      for(Enumeration attrs = attrmap.keys(); attrs.hasMoreElements();) {
         String key = (String) attrs.nextElement();
         writer.print(" " + key + "=\"" + Tool.escape(attrmap.get(key).toString()) + "\"");
      }

      writer.println(">");

      if(xpath != null) {
	     xpath.writeXML(writer);
      }

	  if(select != null) {
         // CDATA keeps the selection text unescaped, and parseXML reads it back with
         // Tool.getValue.
         writer.println("<select><![CDATA[" + select + "]]></select>");
	  }

	  if(distinct) {
	     writer.println("<distinct>true</distinct>");
	  }

      if(inparams != null) {
         writer.println("<request_parameters name=\"" + Tool.escape(inparams.getName()) + "\">");
         inparams.writeXML(writer);
         writer.println("</request_parameters>");
      }

      super.writeXML(writer);
   }

   /**
    * Creates and returns a copy of this object.
    * @return a clone of this instance.
    */
   public Object clone() {
      // The path, parameters, selection and attribute map are copied, so edits to the clone do not
      // reach this query. The string fields are shared.
      HierQuery vhq = (HierQuery) super.clone();

      if(vhq != null) {
		 vhq.xpath = xpath == null ? null : (XNodePath) xpath.clone();
         vhq.inparams = inparams == null ? null : (XNode) inparams.clone();
		 vhq.xselect = xselect == null ? null : (XSelection) xselect.clone();
         vhq.attrmap = (Hashtable) Tool.deepCloneMap(attrmap);
      }

      return vhq;
   }

   protected String item;
   protected String select;
   protected XNodePath xpath;
   protected XNode inparams;
   protected XSelection xselect;
   protected Hashtable attrmap = new Hashtable();
   protected boolean distinct;
}
