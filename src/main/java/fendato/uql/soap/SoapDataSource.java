/*
 * Describes a SOAP data source: its endpoint URL, post flag, login settings, the name of the
 * service interface class, and a list of callable requests. reqmap maps each request name to an
 * index shared by four parallel vectors. These hold the method name or signature, the input type
 * tree, the output type tree and the saved parameter values. The request list is built either by
 * reflecting over a class in importInterface or by reading a ds_soap element in parseXML, and
 * writeXML emits the same layout back. Both builders end with removeNoUseMethods, which drops
 * start-prefixed requests and keeps the indexes dense.
 */
package fendato.uql.soap;

import fendato.uql.XNode;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.HierDataSource;
import fendato.uql.util.XMLUtil;
import fendato.uql.util.jtype.JTypeParser;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SoapDataSource extends HierDataSource {
   /**
    * Constructor.
    */
   public SoapDataSource() {
      super(SOAP);
   }

   /**
    * Set the url of the SOAP service.
    */
   public void setURL(String url) {
      this.url = url;
   }
   
   /**
    * Get the url of the SOAP service.
    */
   public String getURL() {
      return url;
   }
   
   /**
    * Set the post type.
    */
   public void setPost(boolean post) {
      this.post = post;
   }

   /**
    * Get the post type.
    */
   public boolean isPost() {
      return post;
   }
   
   /**
    * Get the request at the specified index.
    */
   @Override
   public String getRequest(int idx) {
      // Scans reqmap linearly for the name whose index equals idx; an index with no request yields
      // null.
      String req = null;
      
      for(String request : (Set<String>) reqmap.keySet()) {
         if(((Integer) reqmap.get(request)).intValue() == idx) {
            req = request;
            break;
         }
      }

      return req;
   }
   
   /**
    * Get the method name of the specified request.
    */
   public String getMethodName(String request) {
      String mname = null;
      Integer idx = (Integer) reqmap.get(request);
      
      // The stored value is a signature such as find(java.lang.String,int) for imported classes,
      // or the name attribute read by parseXML; an unknown request yields null.
      if(idx != null) {
         mname = (String)methods.elementAt(idx.intValue());
      }

      return mname;
   }

   /**
    * Set the user of the SOAP service.
    */
   public void setUser(String user) {
      this.user = user;
   }
   
   /**
    * Get the user of the SOAP service.
    */
   public String getUser() {
      return user;
   }
   
   /**
    * Set the password of the SOAP service.
    */
   public void setPassword(String password) {
      this.password = password;
   }
   
   /**
    * Get the password of the SOAP service.
    */
   public String getPassword() {
      return password;
   }

   /**
    * Set the service require user authentication.
    */
   public void setRequireLogin(boolean login) {
      this.login = login;
   }
   
   /**
    * Get the service require user authentication.
    */
   public boolean isRequireLogin() {
      return login;
   }
   
   /**
    * Get the number of requests.
    */
   @Override
   public int getRequestCount() {
      return reqmap.size();
   }

   /**
    * Get the result type of a request.
    */
   @Override
   public XTypeNode getRequestOutputType(String request) {
      Object obj = null;
      Integer idx = (Integer) reqmap.get(request);

      if(idx != null) {
         obj = outputs.elementAt(idx.intValue());
      }

      // Slots without a type hold the string "null", which this instanceof check turns into a null
      // result.
      return (obj instanceof XTypeNode) ? (XTypeNode)obj : null;
   }

   /**
    * Get the input parameter type of a request.
    */
   @Override
   public XTypeNode getRequestInputType(String request) {
      Object obj = null;
      Integer idx = (Integer) reqmap.get(request);

      if(idx != null) {
         obj = inputs.elementAt(idx.intValue());
      }

      return (obj instanceof XTypeNode) ? (XTypeNode)obj : null;
   }

   /**
    * Get the input parameter values of a request.
    */
   @Override
   public XNode getRequestParameters(String request) {
      Object obj = null;
      Integer idx = (Integer) reqmap.get(request);

      if(idx != null) {
         obj = parameters.elementAt(idx.intValue());
      }

      return (obj instanceof XNode) ? (XNode)obj : null;
   }

   /**
    * Set the input parameter values of a request.
    */
   @Override
   public void setRequestParameters(String request, XNode parameters) {
      Integer idx = (Integer) reqmap.get(request);

      // Unknown request names are ignored; otherwise the value replaces the slot at the request's
      // index in the parameters vector.
      if(idx != null) {
         this.parameters.setElementAt(parameters, idx.intValue());
      }
   }

   /**
    * Get the name of server class.
    */
   public String getInterface() {
      return serverclass;
   }

   /**
    * Import the interface from a class.
    */
   public void importInterface(Class cls) throws Exception {
      JTypeParser parser = new JTypeParser(3);
      serverclass = cls.getName();
      Method methods[] = cls.getDeclaredMethods();
      int mno = 0;
      // All request state is cleared first, so the imported class fully replaces any previous
      // requests instead of adding to them.
      reqmap.clear();
      this.methods.clear();
      inputs.clear();
      outputs.clear();
      parameters.clear();

      for(int i = 0; i < methods.length; i++) {
         int mod = methods[i].getModifiers();

         // Only public methods declared by the class itself become requests, since
         // getDeclaredMethods excludes inherited ones.
         if(!Modifier.isPublic(mod)) {
            continue;
         }

         XTypeNode input = new XTypeNode("_input_");
         XTypeNode output = new XTypeNode("_output_");
         String mname = methods[i].getName();
         String request = mname;

         // Overloaded names get a numeric suffix. For three methods named query, the requests
         // become query, query1 and query2: for the third, query1 is taken, so op is bumped to 2.
         if(reqmap.containsKey(request)) {
            int op = 1;

            for(request = mname + op; reqmap.containsKey(request);
                request = mname + (++op));
         }

         // mno counts only accepted methods, so the index matches the position appended to each
         // vector below.
         reqmap.put(request, new Integer(mno++));
         this.methods.addElement(getMethodSignature(methods[i]));
         Class[] params = methods[i].getParameterTypes();

         for(int j = 0; j < params.length; j++) {
            XTypeNode param = parser.parse("parameter" + j, params[j]);

            // Parameters whose class name ends in Holder appear in both the input and output
            // types, because SoapHandler reads their values back after the call.
            if(params[j].getName().endsWith("Holder")) {
               output.addChild(param);
            }

            input.addChild(param);
         }

         XTypeNode ret = parser.parse("_return_", methods[i].getReturnType());

         // A void return adds no _return_ child to the output type.
         if(!ret.getType().equals("(void)")) {
            output.addChild(ret);
         }

         inputs.addElement(input);
         outputs.addElement(output);
         // The string "null" keeps the parameters vector aligned with the other vectors until
         // values are set through setRequestParameters.
         parameters.addElement("null");
      }

      removeNoUseMethods();
   }

   /**
    * Parse XML representation of the data source.
    */
   @Override
   public void parseXML(Element tag) throws Exception {
      super.parseXML(tag);
      url = Tool.getAttribute(tag, "url");
      String pstType = Tool.getAttribute(tag, "post");
      // A missing post or requireLogin attribute counts as false, as does any value other than
      // true in any letter case.
      post = pstType != null && pstType.equalsIgnoreCase("true");
      serverclass = Tool.getAttribute(tag, "serverclass");
      String ssoType = Tool.getAttribute(tag, "requireLogin");
      login = ssoType != null && ssoType.equalsIgnoreCase("true");
      user = Tool.getAttribute(tag, "user");
      password = Tool.unhashPassword( Tool.getAttribute(tag,"password"));
      NodeList reqs = Tool.getChildNodesByTagName(tag, "method");

      if(reqs != null) {
         int mno = 0;

         for(int i = 0; i < reqs.getLength(); i++) {
            Element req = (Element) reqs.item(i);
            String mname = Tool.getAttribute(req, "name");
            String request = Tool.getAttribute(req, "request");

            // Without a request attribute, the method name doubles as the request name.
            if(request == null) {
               request = mname;
            }
            
            // A duplicate request name is skipped entirely, so the first method element with that
            // name wins and mno stays gap-free.
            if(reqmap.get(request) == null) {
               reqmap.put(request, new Integer(mno++));
               methods.addElement(mname);
               XTypeNode curr = null;
               NodeList input = Tool.getChildNodesByTagName(req, "intype");

               if(input != null && input.getLength() > 0) {
                  Element el = (Element) input.item(0);
                  XSchema schema = new XSchema(el);
                  curr = schema.getTypeNode("_input_");
                  inputs.addElement(curr);
               }
               else {
                  inputs.addElement("null");
               }

               NodeList output = Tool.getChildNodesByTagName(req, "outtype");

               if(output != null && output.getLength() > 0) {
                  Element el = (Element) output.item(0);
                  XSchema schema = new XSchema(el);
                  XTypeNode tree = schema.getTypeNode("_output_");
                  outputs.addElement(tree);
               }
               else {
                  outputs.addElement("null");
               }

               NodeList params = Tool.getChildNodesByTagName(req, "invalue");

               if(params != null && params.getLength() > 0) {
                  Element el = (Element) params.item(0);
                  XSchema schema = new XSchema(el);
                  // curr, the input type read above from intype, guides how the saved invalue tree
                  // is built; it is null when the method had no intype.
                  XNode tree = XMLUtil.createTree(Tool.findChildElement(el),
                     curr);

                  parameters.addElement(tree);
               }
               else {
                  parameters.addElement("null");
               }
            }
         }
      }

      removeNoUseMethods();
   }

   /**
    * Write the XML representation of the data source.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      // Attributes mirror those read by parseXML. The password is written only when a user is set,
      // passed through Tool.hashPassword, and parseXML reverses it with unhashPassword.
      writer.print("<ds_soap url=\"" + Tool.escape(url) + "\"");
      
      if(serverclass != null) {
         writer.print(" serverclass=\"" + serverclass + "\"");
      }

      writer.print(" post=\"" + post + "\"");   
      writer.print(" requireLogin=\"" + login + "\"");

      if(user != null) {
         writer.print(" user=\"" + Tool.escape(user) + "\" password=\""
                      + Tool.escape(Tool.hashPassword(password)) + "\"");
      }

      writer.println(">");
      super.writeXML(writer);
      // Inverts reqmap into an array ordered by index, so method elements come out in vector
      // order; parseXML assigns indexes in document order and so rebuilds the same numbering.
      String requests[] = new String[reqmap.size()];

      for(String request : (Set<String>) reqmap.keySet()) {
         int idx = ((Integer) reqmap.get(request)).intValue();
         requests[idx] = request;
      }

      for(int i = 0; i < requests.length; i++) {
         String request = requests[i];
         String mname = (String) methods.elementAt(i);
         writer.println("<method request=\"" + Tool.escape(request) + "\" name=\"" +
                        Tool.escape(mname) + "\">");
         Object tree = inputs.elementAt(i);

         // Slots holding the "null" string fail these instanceof checks and produce no child
         // element, which parseXML turns back into "null".
         if(tree != null && tree instanceof XTypeNode) {
            XTypeNode type = (XTypeNode) tree;
            writer.println("<intype>");
            type.writeTreeXML(writer);
            writer.println("</intype>");
         }

         tree = outputs.elementAt(i);

         if(tree != null && tree instanceof XTypeNode) {
            XTypeNode type = (XTypeNode) tree;
            writer.println("<outtype>");
            type.writeTreeXML(writer);
            writer.println("</outtype>");
         }

         tree = parameters.elementAt(i);

         if(tree != null && tree instanceof XNode) {
            XNode node = (XNode) tree;
            writer.println("<invalue>");
            node.writeXML(writer);
            writer.println("</invalue>");
         }

         writer.println("</method>");
      }

      writer.println("</ds_soap>");
   }

   /**
    * Remove the requests named "start" followed by another request's name,
    * together with their methods.
    */
   private void removeNoUseMethods() {
      Vector matches = new Vector();
      // For each request key k, any request named "start" followed by k is removed from reqmap,
      // and its index is collected.
      Enumeration bkeys = reqmap.keys();

      while(bkeys.hasMoreElements()) {
         String bkey = (String)bkeys.nextElement();
         Object obj = reqmap.remove("start" + bkey);

         if(obj != null) {
            matches.add(obj);
         }
      }

      Object[] matchArray = matches.toArray();
      // The indexes are sorted ascending and then removed from the highest down, so one removal
      // never shifts an index still waiting to be removed.
      Arrays.sort(matchArray, new Comparator() {
         public int compare(Object obj1, Object obj2) {
            Integer int1 = (Integer)obj1;
            Integer int2 = (Integer)obj2;

            if(int1.intValue() < int2.intValue()) {
               return -1;
            }
            else if(int1.intValue() > int2.intValue()) {
               return 1;
            }

            return 0;
         }
      });

      for(int index = matchArray.length - 1; index >= 0; index--) {
         int methodIndex = ((Integer)matchArray[index]).intValue();
         methods.remove(methodIndex);
         inputs.remove(methodIndex);
         outputs.remove(methodIndex);
         parameters.remove(methodIndex);
         // After each removal, every remaining request index above the removed one drops by one.
         // Example: foo=0, startfoo=1, bar=2 becomes foo=0, bar=1, with each vector shortened to
         // two entries.
         Enumeration rkeys = reqmap.keys();

         while(rkeys.hasMoreElements()) {
            Object rkey = rkeys.nextElement();
            int ridx = ((Integer) reqmap.get(rkey)).intValue();

            if(ridx > methodIndex) {
               reqmap.put(rkey, new Integer(ridx - 1));
            }
         }
      }
   }

   /**
    * Clone the data source.
    */
   @Override
   public Object clone() {
      SoapDataSource ds2 = (SoapDataSource) super.clone();
      // The map and vectors are cloned so the copy can gain or lose requests independently; the
      // type and value objects inside them stay shared, since these clones are shallow.
      ds2.reqmap = (Hashtable) reqmap.clone();
      ds2.methods = (Vector) methods.clone();
      ds2.inputs = (Vector) inputs.clone();
      ds2.outputs = (Vector) outputs.clone();
      ds2.parameters = (Vector) parameters.clone();
      return ds2;
   }

   /**
    * Get the method signature used to identify a method of the server class.
    */
   static String getMethodSignature(Method method) {
      StringBuffer buf = new StringBuffer();
      buf.append(method.getName());
      buf.append('(');
      Class[] params = method.getParameterTypes();

      for(int i = 0; i < params.length; i++) {
         if(i > 0) {
            buf.append(',');
         }

         buf.append(params[i].getName());
      }

      buf.append(')');
      return buf.toString();
   }

   private String url = "";
   private boolean post = false;
   private boolean login = false;
   private String user = "";
   private String password = "";
   private String serverclass = null;
   /**
    * Maps each request name to its index in the four vectors below; the indexes run from 0 to
    * size-1 without gaps.
    */
   private Hashtable reqmap = new Hashtable();
   private Vector methods = new Vector();
   /**
    * Entries are XTypeNode or XNode objects, or the string "null" where a request has none.
    */
   private Vector inputs = new Vector();
   private Vector outputs = new Vector();
   private Vector parameters = new Vector();
}
