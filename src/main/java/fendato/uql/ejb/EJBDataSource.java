package fendato.uql.ejb;

import fendato.uql.XNode;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.HierDataSource;
import fendato.uql.util.XMLUtil;
import fendato.uql.util.XUtil;
import fendato.uql.util.jtype.JTypeParser;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * EJBDataSource represents an EJB data source definition.
 */
public class EJBDataSource extends HierDataSource {
   /**
    * Constructor.
    */
   public EJBDataSource() {
      super(EJB);
   }

   /**
    * Set the JNDI name of the object.
    */
   public void setJNDIName(String jndiname) {
      this.jndiname = jndiname;
   }

   /**
    * Get the JNDI name of the object.
    */
   public String getJNDIName() {
      return jndiname;
   }

   /**
    * Set whether to include all getter methods.
    */
   public void setIncludeGetters(boolean incgetters) {
      this.incgetters = incgetters;
   }

   /**
    * Check whether to include all getter methods.
    */
   public boolean isIncludeGetters() {
      return incgetters;
   }

   /**
    * Set whether to include all fields.
    */
   public void setIncludeFields(boolean incfields) {
      this.incfields = incfields;
   }

   /**
    * Check whether to include all fields.
    */
   public boolean isIncludeFields() {
      return incfields;
   }

   /**
    * Get the request at the specified index.
    */
   @Override
   public String getRequest(int index) {
      return methods[index];
   }

   /**
    * Get the number of requests in this data source.
    */
   @Override
   public int getRequestCount() {
      return methods.length;
   }

   /**
    * Get the output type of the specified request.
    */
   @Override
   public XTypeNode getRequestOutputType(String requestName) {
      return requestName == null ? null : (XTypeNode) outmap.get(requestName);
   }

   /**
    * Get the input type of the specified request.
    */
   @Override
   public XTypeNode getRequestInputType(String requestName) {
      return requestName == null ? null : (XTypeNode) inmap.get(requestName);
   }

   /**
    * Get the available parameters for the specified request.
    */
   @Override
   public XNode getRequestParameters(String requestName) {
      return requestName == null ? null : (XNode) parammap.get(requestName);
   }

   /**
    * Set the available parameters for the specified request.
    */
   @Override
   public void setRequestParameters(String requestName, XNode params) {
      parammap.put(requestName, params);
   }

   /**
    * Get the context properties.
    */
   public Hashtable getContextProperties() {
      return contextprop;
   }

   /**
    * Set the context properties.
    */
   public void setContextProperties(Hashtable contextprop) {
      this.contextprop = contextprop;
   }

   /**
    * Get the home interface class of this EJB.
    */
   public String getEJBHome() {
      return homeclass;
   }

   /**
    * Get the object interface class of this EJB.
    */
   public String getEJBEntity() {
      return entityclass;
   }

   /**
    * Import the EJB from reflection.
    */
   public void importEJB(Class home, Class entity) throws Exception {
      // Bit 1 asks for fields and bit 2 for getters, the same bits EJBHandler builds; with both
      // flags on, mask is 3.
      int fmask = incfields ? JTypeParser.FIELDS : 0;
      int mask = fmask | (incgetters ? JTypeParser.GETTERS : 0);

      // parameter types are parsed with fields only, plus flag 4
      JTypeParser fparser = new JTypeParser(JTypeParser.BEANS | fmask);
      JTypeParser fparser2 = new JTypeParser(mask);
      homeclass = home.getName();
      entityclass = entity.getName();

      Method[] methods = home.getMethods();
      Vector v = new Vector();
      String ename = entity.getName();
      // The output root is the simple class name, so an entity named a.b.Account yields a root
      // named Account.
      int delim = ename.lastIndexOf(".");
      XTypeNode single = fparser2.parse((delim >= 0) ?
         ename.substring(delim + 1) : ename, entity);

      // The clone keeps the single type unchanged while the copy allows 0 to Integer.MAX_VALUE
      // occurrences for finders that return many rows.
      XTypeNode collection = (XTypeNode) single.clone();
      collection.setMinOccurs(0);
      collection.setMaxOccurs(Integer.MAX_VALUE);

      for(int i = 0; i < methods.length; i++) {
	 String name = methods[i].getName();

         // Only finder methods of the home interface become requests; every other home method is
         // skipped.
         if(!name.startsWith("find")) {
            continue;
         }

	 // The name "_input_" must match the lookup in parseXML and the "_input_.parameterN" path
	 // EJBHandler reads.
	 XTypeNode inmap = new XTypeNode("_input_");
	 v.addElement(name);

	 Class[] types = methods[i].getParameterTypes();

	 for(int j = 0; j < types.length; j++) {
	    // Parameters are named by position (parameter0, parameter1, ...), and EJBHandler maps them
	    // back to arguments by the same index.
	    XTypeNode type = fparser.parse("parameter" + j, types[j]);
	    // Every finder argument is required.
	    type.setMinOccurs(1);
	    inmap.addChild(type);
	 }

	 // All collection finders share one output node and all single finders share another, so
	 // changing one node changes every request using it.
	 XTypeNode outmap = isCollection(methods[i].getReturnType()) ?
	    collection : single;

	 // no need to clone outmap since it is always the same
	 this.inmap.put(name, inmap);
	 this.outmap.put(name, outmap);
      }

      this.methods = new String[v.size()];
      v.copyInto(this.methods);
   }

   /**
    * A type counts as a collection if it is a Collection or an Enumeration; any Throwable from the
    * check is treated as not a collection.
    */
   private boolean isCollection(Class type) {
      try {
	 return XUtil.isAssignableFrom("java.util.Collection", type) ||
	    Enumeration.class.isAssignableFrom(type);
      }
      catch(Throwable ex) {
	 // ignore this
      }

      return false;
   }

   /**
    * Parse the contents of an XML element.
    * @param elem the XML element whose contents describe this object.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      super.parseXML(elem);

      jndiname = Tool.getAttribute(elem, "jndiname");
      homeclass = Tool.getAttribute(elem, "homeclass");
      entityclass = Tool.getAttribute(elem, "entityclass");
      String val = Tool.getAttribute(elem, "includeGetters");
      // A missing attribute means true, matching the field defaults; any value other than "true",
      // in any case, means false.
      incgetters = val == null || val.equalsIgnoreCase("true");
      val = Tool.getAttribute(elem, "includeFields");
      incfields = val == null || val.equalsIgnoreCase("true");

      NodeList list = Tool.getChildNodesByTagName(elem, "context");

      if(list != null) {
         for(int i = 0; i < list.getLength(); i++) {
	    Element cel = (Element) list.item(i);
	    String prop = Tool.getAttribute(cel, "property");
	    val = Tool.getAttribute(cel, "value");

	    // Context entries lacking either a property or a value are dropped.
	    if(prop != null && val != null) {
	       contextprop.put(prop, val);
	    }
         }
      }

      list = Tool.getChildNodesByTagName(elem, "method");

      if(list != null) {
         // The request list is replaced only when the element has method children; otherwise the
         // previous list stays.
         methods = new String[list.getLength()];

	 for(int i = 0; i < methods.length; i++) {
	    Element el = (Element) list.item(i);
	    methods[i] = Tool.getAttribute(el,"name");
            NodeList list1 = Tool.getChildNodesByTagName(el,"intype");
            // The input type is read before invalue, because the parameter tree at the end of this
            // loop is built against it; it stays null when intype is absent.
            XTypeNode in = null;

            if(list1 != null && list1.getLength() > 0) {
               Element el1 = (Element) list1.item(0);
               XSchema xs = new XSchema(el1);
               in = xs.getTypeNode("_input_");

               if(in == null) {
                  throw new RuntimeException("Input parameter specification missing: "
                     + getName() + "." + methods[i]);
               }

               inmap.put(methods[i], in);
            }

            list1 = Tool.getChildNodesByTagName(el,"outtype");

            if(list1 != null && list1.getLength() > 0) {
               Element el1 = (Element) list1.item(0);
               // The name attribute written by writeXML on outtype selects which type in the
               // schema is the output.
               String nname = Tool.getAttribute(el1, "name");
               XSchema xs = new XSchema(el1);
               XTypeNode out = xs.getTypeNode(nname);

               if(out == null) {
                  throw new RuntimeException("Output parameter specification missing: "
                     + getName() + "." + methods[i]);
               }

               outmap.put(methods[i], out);
            }

            list1 = Tool.getChildNodesByTagName(el,"invalue");

            if(list1 != null && list1.getLength() > 0) {
               Element el1 = (Element) list1.item(0);
               XSchema xs = new XSchema(el1);
               Element el2 = Tool.findChildElement(el1);
	       parammap.put(methods[i], XMLUtil.createTree(el2, in));
            }
         }
      }
   }

   /**
    * Write an XML representation of this table definition.
    * @param writer the output PrintWriter.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<ds_ejb");
      // Both flags are always written, so parseXML never falls back to its defaults for a saved
      // source.
      writer.print(" includeGetters=\"" + incgetters + "\"" +
                   " includeFields=\"" + incfields + "\"");

      if(jndiname != null) {
	 writer.print(" jndiname=\"" + Tool.escape(jndiname) + "\"");
      }

      if(homeclass != null) {
	 writer.print(" homeclass=\"" +  homeclass + "\"");
      }

      if(entityclass != null) {
	 writer.print(" entityclass=\"" +  entityclass + "\"");
      }

      writer.println(">");

      // The parent's elements are nested inside ds_ejb after the opening tag is closed.
      super.writeXML(writer);

      Enumeration keys = contextprop.keys();
      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();
	 writer.println("<context property=\"" + Tool.escape(key.toString()) +
			"\" value=\"" +
			Tool.escape(contextprop.get(key).toString()) +
			"\"/>");
      }

      for(int i = 0; i < methods.length; i++) {
         writer.println("<method name=\"" + Tool.escape(methods[i]) + "\">");

	 // Every listed method needs an input and an output type here, or writing fails.
	 XTypeNode in = (XTypeNode) inmap.get(methods[i]);
	 writer.println("<intype>");
	 in.writeTreeXML(writer);
	 writer.println("</intype>");

	 XTypeNode out = (XTypeNode) outmap.get(methods[i]);
	 writer.println("<outtype name=\"" + Tool.escape(out.getName()) + "\">");
	 out.writeTreeXML(writer);
	 writer.println("</outtype>");

	 XNode inv = (XNode) parammap.get(methods[i]);
	 if(inv != null) {
            writer.println("<invalue>");
	    inv.writeXML(writer);
            writer.println("</invalue>");
         }

         writer.println("</method>");
      }

      writer.println("</ds_ejb>");
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone() {
      // The tables are copied, but the type nodes and parameter trees inside them are shared with
      // the copy. The methods array is shared too; importEJB and parseXML assign a new array
      // rather than writing into it.
      EJBDataSource ds = (EJBDataSource) super.clone();
      ds.inmap = (Hashtable) inmap.clone();
      ds.outmap = (Hashtable) outmap.clone();
      ds.parammap = (Hashtable) parammap.clone();
      ds.contextprop = (Hashtable) contextprop.clone();
      return ds;
   }

   private String jndiname = null;      // JNDI name of the object
   private String homeclass = null;     // home interface class
   private String entityclass = null;   // entity interface class
   /**
    * These defaults match parseXML's treatment of a missing attribute.
    */
   private boolean incgetters = true;
   private boolean incfields = true;
   private String[] methods = new String[0];  // method names
   private Hashtable inmap = new Hashtable(); // input types
   private Hashtable outmap = new Hashtable(); // output table definitions
   private Hashtable parammap = new Hashtable(); // method input value parameters
   private Hashtable contextprop = new Hashtable(); // jndi context props
}
