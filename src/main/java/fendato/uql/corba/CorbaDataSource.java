package fendato.uql.corba;

import fendato.uql.XNode;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.HierDataSource;
import fendato.uql.util.XMLUtil;
import fendato.uql.util.jtype.JTypeParser;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An XDataSource represents a CORBA server application connection.
 */
public class CorbaDataSource extends HierDataSource {
   /**
    * Creates a new CORBA data source.
    */
   public CorbaDataSource() {
      super(CORBA);
   }

   /**
    * Set the nameservice name of this data source.
    */
   public void setNameService(String nameservice) {
      this.nameservice = nameservice;
   }

   /**
    * Get the nameservice name of this data source.
    */
   public String getNameService() {
      return nameservice;
   }

   /**
    * Set the host name.
    */
   public void setNameHost(String nameHost) {
      this.nameHost = nameHost;
   }

   /**
    * Get the host name.
    */
   public String getNameHost() {
      return nameHost;
   }

   /**
    * Set the port number.
    */
   public void setNamePort(String namePort) {
      this.namePort = namePort;
   }

   /**
    * Get the port number.
    */
   public String getNamePort() {
      return namePort;
   }

   /**
    * Set cos name path components.
    * @param cospath names of the path components.
    */
   public void setNameComponents(String[] cospath) {
      this.cospath = cospath;
   }

   /**
    * Get cos name path components.
    * @return names of the path components.
    */
   public String[] getNameComponents() {
      return cospath;
   }

   /**
    * Get the request method name.
    *
    * @param index the position of the request.
    *
    * @return the name of the request at the index.
    */
   @Override
   public String getRequest(int index) {
      return methods[index];
   }

   /**
    * Get the number of requests in the data source.
    *
    * @return the total number of requests.
    */
   @Override
   public int getRequestCount() {
      return methods.length;
   }

   /**
    * Return the output schema of the request.
    *
    * @param request the name of the request.
    *
    * @return the schema of the request output.
    */
   @Override
   public XTypeNode getRequestOutputType(String request) {
      return request == null ? null : (XTypeNode) outmap.get(request);
   }

   /**
    * Return the input schema of the request.
    *
    * @param request the name of the request.
    *
    * @return the schema of the request input.
    */
   @Override
   public XTypeNode getRequestInputType(String request) {
      return request == null ? null : (XTypeNode) inmap.get(request);
   }

   /**
    * Get the request parameter values of the request in hierarchical format.
    *
    * @param request the name of the request.
    *
    * @return the request parameters used in the request in a parameter type
    * tree-styled format. <tt>null</tt> if the request has no parameter
    * specified.
    */
   @Override
   public XNode getRequestParameters(String request) {
      return request == null ? null : (XNode) parammap.get(request);
   }

   /**
    * Set the parameters when executing the specified request.
    *
    * @param request the name of the request.
    *
    * @param params the actual values of the parameters when executing
    * the request.
    */
   @Override
   public void setRequestParameters(String request, XNode params) {
      parammap.put(request, params);
   }

   /**
    * Get the interface name for the corba data source.
    */
   public String getInterface() {
      return serverclass;
   }

   /**
    * Import the interface. Use java reflection to fill in the
    * method name and the hierarchical information of input/output
    * parameters/result.
    *
    * @param serverClass the class of the interface.
    */
   public void importInterface(Class serverClass) throws Exception {
      // The argument 1 is passed as it stands and is not explained by this class.
      JTypeParser parser = new JTypeParser(JTypeParser.FIELDS);
      this.serverclass = serverClass.getName();
      Method[] methods = serverClass.getMethods();
      Vector table = new Vector();

      for(int i = 0; i < methods.length; i++) {
         // Methods declared by org.omg classes are CORBA plumbing rather than service operations,
         // so they get no request entry.
         if(methods[i].getDeclaringClass().getName().startsWith("org.omg")) {
            continue;
         }

         XTypeNode input = new XTypeNode("_input_");
         XTypeNode output = new XTypeNode("_output_");

         final String name = methods[i].getName();
         // Overloaded methods add the same name more than once, and the later overload replaces
         // the earlier one's types in inmap and outmap.
         table.addElement(name);

         Class[] clazzs = methods[i].getParameterTypes();

         for(int j = 0; j < clazzs.length; j++) {
            XTypeNode child =
               parser.parse("parameter" + j, clazzs[j]);

            // holder parameters also carry output values
            if(clazzs[j].getName().endsWith("Holder")) {
               // The same child node is added to both the input and the output tree, so a change
               // to one shows in the other.
               output.addChild(child);
            }

            input.addChild(child);
         }

         XTypeNode child = parser.parse("_return_", methods[i].getReturnType());

         // A void return yields no _return_ node, so output can end up with no children.
         if(!child.getType().equals("(void)")) {
            output.addChild(child);
         }

         // Both maps always get an entry for every imported name; writeXML relies on this.
         inmap.put(name, input);
         outmap.put(name, output);
      }

      // Only the name list is replaced; entries left in the maps by an earlier import or parse
      // stay there.
      this.methods = new String[table.size()];
      table.copyInto(this.methods);
   }

   /**
    * Parse current data source xml segment.
    * @param root xml root of this data source.
    */
   @Override
   public void parseXML(Element root) throws Exception {
      super.parseXML(root);
      nameservice = Tool.getAttribute(root, "nameservice");
      serverclass = Tool.getAttribute(root, "serverclass");
      nameHost = Tool.getAttribute(root, "namehost");
      namePort = Tool.getAttribute(root, "nameport");

      NodeList nodes =
         Tool.getChildNodesByTagName(root, "namecomponent");

      // With no namecomponent elements, cospath keeps its previous value.
      if(nodes != null) {
         cospath = new String[nodes.getLength()];

         for(int i = 0; i < cospath.length; i++) {
            cospath[i] = Tool.getValue(nodes.item(i));
         }
      }

      nodes = Tool.getChildNodesByTagName(root, "method");

      if(nodes != null) {
         methods = new String[nodes.getLength()];

         for(int i = 0; i < methods.length; i++) {
            Element elem = (Element) nodes.item(i);
            methods[i] = Tool.getAttribute(elem, "name");
            // The intype must be parsed before the invalue, because the value tree below is built
            // against this type; without an intype it stays null.
            XTypeNode type = null;
            // parse intype info
            NodeList children = Tool.getChildNodesByTagName(elem, "intype");

            if(children != null && children.getLength() > 0) {
               Element child = (Element) children.item(0);
               XSchema schema = new XSchema(child);
               inmap.put(methods[i], type = schema.getTypeNode("_input_"));
            }

            // parse outtype info
            children = Tool.getChildNodesByTagName(elem, "outtype");

            if(children != null && children.getLength() > 0) {
               Element child = (Element) children.item(0);
               XSchema schema = new XSchema(child);
               // A method without an outtype gets no outmap entry, and writeXML then fails on it.
               outmap.put(methods[i], schema.getTypeNode("_output_"));
            }

            // parse invalue info
            children = Tool.getChildNodesByTagName(elem, "invalue");

            if(children != null && children.getLength() > 0) {
               Element child = (Element) children.item(0); // <invalue> node

               new XSchema(child);

               // build the value tree against the parsed input type
               XNode ninvalue = XMLUtil.createTree(
                  Tool.findChildElement(child), type);

               parammap.put(methods[i], ninvalue);
            }
         }
      }
   }

   /**
    * Generate specific content of the corba data source.
    * @param output io output stream.
    */
   @Override
   public void writeXML(PrintWriter output) {
      output.print("<ds_corba nameservice=\"" + Tool.escape(nameservice) + "\"");

      if(serverclass != null) {
         output.print(" serverclass=\"" + serverclass + "\"");
      }
      if(nameHost != null) {
         output.print(" namehost=\"" + nameHost + "\"");
      }
      if(namePort != null) {
         output.print(" nameport=\"" + namePort + "\"");
      }

      output.println(">");

      // Base class content goes inside the ds_corba element, after its attributes and before the
      // method list.
      super.writeXML(output);

      // cospath must not be null here; setNameComponents(null) makes this loop throw.
      for(int i = 0; i < cospath.length; i++) {
         output.println("<namecomponent>" + Tool.escape(cospath[i]) +
                        "</namecomponent>");
      }

      for(int i = 0; i < methods.length; i++) {
         output.println("<method name=\"" + Tool.escape(methods[i]) + "\">");

         // Every listed method must have an inmap and outmap entry, or writeTreeXML is called on
         // null.
         XTypeNode inoput = (XTypeNode) inmap.get(methods[i]);
         output.println("<intype>");
         inoput.writeTreeXML(output);
         output.println("</intype>");

         XTypeNode outoput = (XTypeNode) outmap.get(methods[i]);
         output.println("<outtype>");
         outoput.writeTreeXML(output);
         output.println("</outtype>");

         XNode ninvalue = (XNode) parammap.get(methods[i]);

         // write out the complete invalue tree
         if(ninvalue != null) {
            output.println("<invalue>");
            ninvalue.writeXML(output);
            output.println("</invalue>");
         }

         output.println("</method>");
      }

      output.println("</ds_corba>");
   }

   /**
    * Get a copy of the data source.
    */
   @Override
   public Object clone() {
      // Hashtable.clone copies only the table, so the type and parameter nodes are shared with the
      // original.
      CorbaDataSource obj = (CorbaDataSource) super.clone();
      obj.inmap = (Hashtable) inmap.clone();
      obj.outmap = (Hashtable) outmap.clone();
      obj.parammap = (Hashtable) parammap.clone();
      return obj;
   }

   /**
    * NameService is the standard initial reference name of the CORBA naming service.
    */
   private String nameservice = "NameService";
   private String[] cospath = new String[0];
   private String serverclass = null;
   private String[] methods = new String[0];
   private Hashtable inmap = new Hashtable();
   private Hashtable outmap = new Hashtable();
   private Hashtable parammap = new Hashtable();

   /********************************************
    * CORBA domain specific fields.
    */

   // host name of Name Service
   private String nameHost = "localhost";

   // port of NameService listens
   private String namePort = "1050";
}
