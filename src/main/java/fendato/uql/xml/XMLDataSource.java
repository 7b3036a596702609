/*
 * Holds the settings of an XML data source: a URL that may contain $(name) variables, a method, a
 * DTD, a typesFixed flag and a list of named requests. Each request is stored across four parallel
 * vectors (names, params, outputs, encode) that share one index, so adding, removing and parsing
 * touch all four together. parseXML and writeXML read and write the same ds_<type> element with
 * one request child per entry, and clone gives the copy its own vectors. setRequest and the
 * current request name support editing one request at a time, including renaming it.
 */
package fendato.uql.xml;

import fendato.report.ReportLog;
import fendato.uql.XNode;
import fendato.uql.schema.StringType;
import fendato.uql.schema.UserDefinedType;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.uql.schema.XValueNode;
import fendato.uql.util.HierDataSource;
import fendato.uql.util.XMLUtil;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <tt>XMLDataSource</tt> defines a XML data source.
 */
public class XMLDataSource extends HierDataSource {

   /**
    * Create a data source of the given type.
    */
   protected XMLDataSource(String type) {
      super(type);
   }

   public XMLDataSource() {
      super(XML);
   }
   
   /**
    * Get a request name.
    */
   public String getRequest(int idx) {
      // Vector.elementAt throws ArrayIndexOutOfBoundsException when idx is outside 0 to
      // getRequestCount()-1.
      return (String) names.elementAt(idx);
   }

   /**
    * Get request count.
    */
   public int getRequestCount() {
      return names.size();
   }

   /**
    * Remove a request.
    */
   public void removeRequest(int idx) {
      // Removes the same index from all four vectors to keep them aligned.
      names.removeElementAt(idx);
      params.removeElementAt(idx);
      outputs.removeElementAt(idx);
      encode.removeElementAt(idx);
   }

   /**
    * Add a request.
    */
   public void addRequest(String name) {
      // An existing name is ignored, so names stay unique; a new request gets a parameter tree
      // built from paramType, an empty output type and the default encode.
      if(names.indexOf(name) < 0) {
         names.addElement(name);
         params.addElement(paramType.newInstance());
         outputs.addElement(new XTypeNode());
         encode.addElement(DEF_ENCODE);
      }
   }

   /**
    * Set the URL of the data source.
    */
   public void setURL(String url) {
      this.url = url;
   }

   /**
    * Get the URL prefix of the XML URL source.
    */
   public String getURL() {
      return url;
   }
   
   /**
    * Set the DTD of the data source.
    */
   public void setDTD(String dtd) {
      this.dtd = dtd;
   }

   /**
    * Get the dtd of the XML URL source.
    */
   public String getDTD() {
      return dtd;
   }

   /**
    * Set the connnection method.
    */
   public void setMethod(String method) {
      this.method = method;
   }

   /**
    * Get the connection method.
    */
   public String getMethod() {
      return method;
   }
   /**
    * Set the typesFixed flag.
    */
   public void setTypesFixed(boolean typesFixed) {
      this.typesFixed = typesFixed;
   }
   
   /**
    * Check if the typesFixed flag is set.
    * @return <tt>true</tt> if set; <tt>false</tt> otherwise.
    */
   public boolean isTypesFixed() {
      return typesFixed;
   }
   
   /**
    * Get a request encode.
    */
   public String getRequestEncode(String name) {
      for(int i = 0; i < names.size(); i++) {
         // An unknown name falls back to DEF_ENCODE rather than null.
         if(names.elementAt(i).equals(name)) {
            return (String) encode.elementAt(i);
         }
      }

      return DEF_ENCODE;
   }

   /**
    * Set a request encode.
    */
   public void setRequestEncode(String name, String val) {
      for(int i = 0; i < names.size(); i++) {
         if(names.elementAt(i).equals(name)) {
            // An unknown name is ignored; only the first match is changed.
            encode.setElementAt(val, i);
            break;
         }
      }
   }

   /**
    * Get a request parameters.
    */
   public XNode getRequestParameters(String name) {
      for(int i = 0; i < names.size(); i++) {
         if(names.elementAt(i).equals(name)) {
            return (XNode) params.elementAt(i);
         }
      }

      return null;
   }

   /**
    * Set a request parameters.
    */
   public void setRequestParameters(String name, XNode param) {
      for(int i = 0; i < names.size(); i++) {
         if(names.elementAt(i).equals(name)) {
            params.setElementAt(param, i);
            break;
         }
      }
   }

   /**
    * Get a request output type node.
    */
   public XTypeNode getRequestOutputType(String name) {
      // Loops over outputs but reads names at the same index, which relies on the vectors having
      // the same length.
      for(int i = 0; i < outputs.size(); i++) {
         if(names.elementAt(i).equals(name)) {
            return (XTypeNode) outputs.elementAt(i);
         }
      }

      return null;
   }

   /**
    * Set a request output type node.
    */
   public void setRequestOutputType(String name, XTypeNode outputType) {
      for(int i = 0; i < names.size(); i++) {
         if(names.elementAt(i).equals(name)) {
            outputs.setElementAt(outputType, i);
            break;
         }
      }
   }

   /**
    * Get a request input type node.
    */
   public XTypeNode getRequestInputType(String name) {
      // The name is not used, so every request shares the one static paramType.
      return paramType;
   }

   /**
    * Get the variable list of the data source definition.
    */
   public UserVariable[] getParameters() {
      Vector pars = new Vector();

      if(url != null) {
         int s = 0, e = 0;

         // Finds each $(...) pair in order, searching for ")" from the "$(" just found. Example:
         // "x$(id)y$(n)" yields the variables id and n; after the last pair s becomes -1 and the
         // loop ends.
         while(s >= 0 && e >= 0) {
            s = url.indexOf("$(", e);
            e = url.indexOf(")", s);

            if(s >= 0 && e > 0) {
               pars.add(new UserVariable(url.substring(s + 2, e)));
            }
         }
      }

      // Returns null, not an empty array, when the URL has no variables.
      if(pars.size() > 0) {
         UserVariable[] par = new UserVariable[pars.size()];
         pars.copyInto(par);
         return par;
      }

      return null;
   }

   /**
    * Parse content of XMLTemplateDataSource node.
    */
   public void parseXML(Element node) throws Exception {
      super.parseXML(node);

      url = Tool.getAttribute(node, "url");
      method = Tool.getAttribute(node, "method");
      dtd = Tool.getAttribute(node, "dtd");
      String typesFixedStr = Tool.getAttribute(node, "typesFixed");
      // Only a case-insensitive "true" sets the flag; anything else, or no attribute, leaves it
      // false.
      typesFixed = typesFixedStr != null && typesFixedStr.equalsIgnoreCase("true");

      // Requests are appended to the current vectors, which are not cleared first.
      NodeList list2 = Tool.getChildNodesByTagName(node, "request");

      for(int i = 0; i < list2.getLength(); i++) {
         Element elem2 = (Element) list2.item(i);
         String name = null;
         XNode param = null;

         NodeList list3 = Tool.getChildNodesByTagName(elem2, "name");

         if(list3.getLength() > 0) {
            name = Tool.getValue(list3.item(0));
         }

         list3 = Tool.getChildNodesByTagName(elem2, "parameters");

         if(list3.getLength() > 0) {
            param = XMLUtil.createTree(list3.item(0), paramType);
         }

         // Receives null when the request has no parameters child, and then does nothing.
         fixParamVariables(param);

         XTypeNode outputType = parseOutput(elem2);
         String enc = Tool.getAttribute(elem2, "encode");

         // A request without a name is skipped entirely, so the four vectors only grow together
         // and stay aligned.
         if(name != null) {
            names.addElement(name);
            params.addElement(param);
            outputs.addElement(outputType);
            enc = enc != null ? enc : DEF_ENCODE;
            encode.addElement(enc);
         }
      }
   }

   // for a nested param whose name has no variable but whose value has one,
   // move the variable from the value to the name.
   private void fixParamVariables(XNode parameters) {
      if(parameters == null) {
         return;
      }

      // At each level only the child returned by getChild is examined.
      XNode param = parameters.getChild("param");

      if(param == null) {
         return;
      }

      XNode param2 = param.getChild("param");

      if(param2 == null) {
         return;
      }

      XNode name = param2.getChild("name");
      XNode value = param2.getChild("value");

      if(name instanceof XValueNode && value instanceof XValueNode) {
         XValueNode nameNode = (XValueNode) name;
         XValueNode valueNode = (XValueNode) value;

         if(nameNode.getVariable() == null &&
            valueNode.getVariable() != null)
         {
            nameNode.setVariable(valueNode.getVariable());
            valueNode.setVariable(null);
         }
      }
   }

   protected XTypeNode parseOutput(Element elem) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(elem, "output");

      if(list.getLength() > 0) {
         Element node = (Element) list.item(0);
         XSchema schema = new XSchema(node);

         // The output's type attribute picks which type node is returned from the schema built
         // from this element.
         return schema.getTypeNode(Tool.getAttribute(node, "type"));
      }

      return null;
   }

   /**
    * Write XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<ds_" + getType());

      if(url != null) {
         writer.print(" url=\"" + Tool.escape(url) + "\"");
      }

      if(method != null) {
         writer.print(" method=\"" + Tool.escape(method) + "\"");
      }

      if(dtd != null) {
         writer.print(" dtd=\"" + Tool.escape(dtd) + "\"");
      }
      // Written only when true, matching parseXML, which reads a missing attribute as false.
      if(typesFixed) {
         writer.print(" typesFixed=\"" + typesFixed + "\"");
      }

      writer.println(">");

      super.writeXML(writer);

      for(int i = 0; i < names.size(); i++) {
         // The encode is written in single quotes without escaping; parseXML reads it back as the
         // request's encode attribute.
         writer.println("<request encode='" + encode.elementAt(i) + "'>");
         writer.println("<name>" + Tool.escape(names.elementAt(i).toString()) +
                        "</name>");

         XNode param = (XNode) params.elementAt(i);

         if(param != null) {
            param.writeXML(writer);
         }

         // A missing or null output type writes no output element, and parseOutput then gives null
         // when it is read back.
         XTypeNode outputType =  (i < outputs.size()) ?
            (XTypeNode) outputs.elementAt(i) : null;

         if(outputType != null) {
            writeOutput(outputType, writer);
         }

         writer.println("</request>");
      }

      writer.println("</ds_" + getType() + ">");
   }

   protected void writeOutput(XTypeNode outputType, PrintWriter writer) {
      // Produces the output element that parseOutput reads, with the type name as its type
      // attribute.
      writer.println("<output type=\"" + Tool.escape(outputType.getName()) + "\">");
      outputType.writeTreeXML(writer);
      writer.println("</output>");
   }

   /**
    * Make a copy of this object.
    */
   public Object clone() {
      try {
         // The vectors are replaced below so the copy gets its own lists rather than the ones this
         // object holds.
         XMLDataSource obj = (XMLDataSource) super.clone();
         Vector outs = new Vector();
         XTypeNode xoutput = null;

         for(int i = 0; i < outputs.size(); i++) {
            // User-defined types are copied with clone and other types with cloneType; null
            // entries stay null so indices still line up with names.
            if(outputs.get(i) instanceof UserDefinedType) {
               xoutput = (XTypeNode)((XTypeNode) outputs.get(i)).clone();
            }
            else {
               xoutput = (outputs.get(i) != null) ?
                  ((XTypeNode) outputs.get(i)).cloneType() : null;
            }

            outs.add(xoutput);
         }

         obj.names = (Vector) Tool.deepCloneCollection(names);
         obj.outputs = outs;

         obj.params = (Vector) Tool.deepCloneCollection(params);
         obj.encode = (Vector) Tool.deepCloneCollection(encode);

         return obj;
      }
      catch(Exception ex) {
         // Any failure is logged and null is returned, so callers must handle a null copy.
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Set request name and encode.
    */
   public boolean setRequest(String name, String enc) {
      // With no current request this adds one; if the name already exists, addRequest does nothing
      // and that request becomes current.
      if(currentRequset == null) {
         addRequest(name);
      }
      else {
         // Renaming to another request's name is refused. Example: names [a, b] with current a:
         // setRequest("b", e) returns false, while setRequest("c", e) gives names [c, b] and makes
         // c current, keeping a's params, output and encode at index 0.
         if(!name.equals(currentRequset) && names.indexOf(name) > -1) {
            return false;
         }

         names.setElementAt(name, names.indexOf(currentRequset));
      }

      setCurrentRequestName(name);
      // Looks the request up by the new name, so it reaches the entry just added or renamed.
      setRequestEncode(name, enc);

      return true;
   }

   /**
    * Set current edited request.
    * @param name the specified request name.
    */
   public void setCurrentRequestName(String name) {
      currentRequset = name;
   }
   
   /**
    * Get current edited request.
    * @return current request name.
    */
   public String getCurrentRequestName() {
      return currentRequset;
   }
   
   /**
    * Name of the request being edited; null means none, and setRequest then adds a new request.
    */
   private String currentRequset = null;
   private String url = null;
   private String method = "post";
   private boolean typesFixed = false;
   private String dtd = null;
   private Vector names = new Vector();
   private Vector params = new Vector();
   private Vector outputs = new Vector();
   private Vector encode = new Vector();
   /**
    * Default encode for new requests and for parsed requests that have no encode attribute.
    */
   private static String DEF_ENCODE = "UTF8";

   private static XTypeNode paramType;

   static {
      paramType  = new XTypeNode("parameters");
      XTypeNode pset = new XTypeNode("namevalue");
      pset.addChild(new StringType("name"));
      pset.addChild(new StringType("value"));
      UserDefinedType plist = new UserDefinedType("param");
      plist.setUserType(pset);
      // Together with the maximum below, this lets parameters hold zero or more param entries,
      // each a name/value pair of strings.
      plist.setMinOccurs(0);
      plist.setMaxOccurs(Integer.MAX_VALUE);
      paramType.addChild(plist);
   }
}
