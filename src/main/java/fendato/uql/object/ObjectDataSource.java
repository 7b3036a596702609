package fendato.uql.object;

import fendato.uql.XNode;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.HierDataSource;
import fendato.uql.util.XMLUtil;
import fendato.uql.util.jtype.CancelException;
import fendato.uql.util.jtype.JTypeParser;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ObjectDataSource defines the information for locating a set of
 * registered data retrieval methods.
 *
 */
public class ObjectDataSource extends HierDataSource {
   /**
    * Constructor.
    */
   public ObjectDataSource() {
      super(OBJECT);
   }

   /**
    *  Set datahelper;
    */
   public void setDataHelper(String datahelper) {
      this.datahelper = datahelper;
   }
  
   /**
    *  Get datahelper;
    */
   public String getDataHelper() {
      return datahelper;
   }

   /**
    * Get the name of one of the registered methods.
    * @param idx method index number.
    */
   public String getRequest(int idx) {
      // Throws from Vector.get when idx is negative or not below getRequestCount().
      return (String) methods.get(idx);
   }

   /**
    * Get the number of registered methods.
    * @return method count.
    */
   public int getRequestCount() {
      return methods.size();
   }

   /**
    * Unregister a method.
    * @param idx the index of the method to unregister.
    */
   public void removeRequest(int idx) {
      // An index at or past the end is ignored; a negative one throws from Vector.get. The four
      // map entries are removed while the name can still be read at idx.
      if(idx < methods.size()) {
	 inmap.remove(methods.get(idx));
	 outmap.remove(methods.get(idx));
	 classmap.remove(methods.get(idx));
	 parammap.remove(methods.get(idx));
	 methods.removeElementAt(idx);
      }
   }

   /**
    * Get the output XTypeNode in a registered method.
    * @param request the name of the method.
    */
   public XTypeNode getRequestOutputType(String request) {
      // Hashtable.get throws on a null key, so null is answered directly.
      return request == null ? null : (XTypeNode) outmap.get(request);
   }
   
   /**
    * Set the output XTypeNode for a registered method.
    * @param request the name of the method.
    */
   public void setRequestOutputType(String request, XTypeNode typeNode) {
      // Hashtable rejects null, so neither argument may be null.
      outmap.put(request, typeNode);
   } 

   /**
    * Get the output class name of a registered method.
    * @param request the name of the method.
    */
   public String getRequestOutputClass(String request) {
      return request == null ? null : (String) classmap.get(request);
   }
   
   /**
    * Set the output class name for a registered method.
    * @param request the name of the method.
    */
   public void setRequestOutputClass(String request, String cls) {
      classmap.put(request, cls);
   } 


   /**
    * Get input XTypeNode for a registered method.
    * @param request: the name of the method.
    */
   public XTypeNode getRequestInputType(String request) {
      return request == null ? null : (XTypeNode) inmap.get(request);
   }

   /**
    * Get input XNode for a registered method.
    * @param request: the name of the method.
    */
   public XNode getRequestParameters(String request) {
      return request == null ? null : (XNode) parammap.get(request);
   }

   /**
    * Set input XNode for a registered method.
    * @param request: the name of the method.
    */
   public void setRequestParameters(String request, XNode param) {
      parammap.put(request, param);
   }

  /**
    * Gets the fully-qualified class name implementing the interface
    * that is exposed by this object.
    */
   public String getInterface() {
      return serverclass;
   } 

   /**
    * Examine the methods public exposed by a class, interface or model.
    * @param cls the class or model type proxy interface.
    */
   public void importInterface(Class cls) throws Exception {
      // Set before the try, so the class name is kept even when the import is cancelled.
      this.serverclass = cls.getName();

      try {
	 // DataLoader is checked first, so a class implementing both interfaces is imported as a
	 // DataLoader. Either kind needs a public no-argument constructor.
	 if(DataLoader.class.isAssignableFrom(cls)) {
	    DataLoader loader = (DataLoader) cls.newInstance();
	    importDataLoader(loader);
	    return;
	 }
	 else if(DataLoader2.class.isAssignableFrom(cls)) {
	    DataLoader2 loader = (DataLoader2) cls.newInstance();
	    importDataLoader(loader);
	    return;
	 }

	 JTypeParser parser = new JTypeParser(JTypeParser.BEANS);

	 if(getTypeResolver() != null) {
	    parser.setTypeResolver(this.getTypeResolver());
	 }

	 // Overloads share one name: the name is added once per overload and inmap keeps the last one
	 // seen. Plain interfaces fill no outmap or classmap entries.
	 Method[] methodc = cls.getDeclaredMethods();
	 Vector vector = new Vector();
  
	 for(int i = 0; i < methodc.length; i++) {
	    Method method = methodc[i];
  
	    // ignore non-data extraction methods
	    if(!isCollection(method.getReturnType()) ||
					!Modifier.isPublic(method.getModifiers())) {
	       continue;
	    }
  
	    XTypeNode input = new XTypeNode("_input_");
	    String name = method.getName();
	    vector.addElement(name);
  
	    // add a type node for each parameter
	    Class[] paramtypes = method.getParameterTypes();
  
	    for(int j = 0; j < paramtypes.length; j++) {
	       // Parameters are named parameter0, parameter1, ... to match the "_input_.parameter" + i
	       // lookup in ObjectHandler.
	       XTypeNode child = parser.parse("parameter" + j,
							     paramtypes[j]);
	       child.setMinOccurs(1);
	       input.addChild(child);
	    }
  	   
	    inmap.put(name, input);
	 }

	 // The list is replaced only after the loop completes. On CancelException the old list stays,
	 // but inmap may already hold new entries.
	 methods = vector;
      }
      catch(CancelException ex) {
	 // import cancelled
      }
   }

   /**
    * Import method metadata from a data loader.
    */
   private void importDataLoader(DataLoader loader) throws Exception {
      String[] requests = loader.getRequests();
      JTypeParser parser = new JTypeParser(JTypeParser.BEANS);
      JTypeParser parser2 = new JTypeParser(JTypeParser.BEANS);
      Vector vector = new Vector();

      if(getTypeResolver() != null) {
	 parser.setTypeResolver(getTypeResolver());
	 parser2.setTypeResolver(getTypeResolver());
      }

      for(int i = 0; i < requests.length; i++) {
	 Class outcls = loader.getRequestOutput(requests[i]);
	 Class inpcls = loader.getRequestParameter(requests[i]);
	 XTypeNode input = new XTypeNode("_input_");

	 // The single child is named "parameter", matching the "_input_.parameter" lookup
	 // ObjectHandler uses for DataLoader.
	 XTypeNode parameter = parser.parse("parameter", inpcls);
	 parameter.setMinOccurs(1);
	 input.addChild(parameter);

	 inmap.put(requests[i], input);

	 XTypeNode output = parser2.parse("_output_", outcls);
	 // The output may repeat from zero to unbounded times.
	 output.setMaxOccurs(Integer.MAX_VALUE);
	 output.setMinOccurs(0);
	 // A loader returning a null output class throws here.
	 classmap.put(requests[i], outcls.getName());
	 outmap.put(requests[i], output);
	 vector.add(requests[i]);
      }

      methods = vector;
   }

   /**
    * Import method metadata from a data loader2.
    */
   private void importDataLoader(DataLoader2 loader) throws Exception {
      String[] requests = loader.getRequests();
      Vector vector = new Vector();

      for(int i = 0; i < requests.length; i++) {
	 ObjectMetaData outmeta = loader.getRequestOutput(requests[i]);
	 ObjectMetaData inpmeta = loader.getRequestParameter(requests[i]);
	 // Each metadata item becomes a required input child. DataLoader2 requests get no classmap
	 // entry.
	 XTypeNode input = inpmeta.createTypeTree("_input_");
	 inmap.put(requests[i], input);

	 XTypeNode output = outmeta.createTypeTree("_output_");
	 output.setMinOccurs(0);
	 output.setMaxOccurs(Integer.MAX_VALUE);
	 outmap.put(requests[i], output);
	 vector.add(requests[i]);
      }

      this.methods = vector;
   }

   /**
    * Check if a type is a collection type.
    */
   private static boolean isCollection(Class cls) {
      return Enumeration.class.isAssignableFrom(cls) ||
	 Iterator.class.isAssignableFrom(cls) ||
	 Collection.class.isAssignableFrom(cls);
   }

   /**
    * Parse XML element.
    */
   public void parseXML(Element elem) throws Exception {
      super.parseXML(elem);
      serverclass = Tool.getAttribute(elem, "serverclass");
      datahelper = Tool.getAttribute(elem, "datahelper");
  
      // get methods
      NodeList methodl = Tool.getChildNodesByTagName(elem, "method");
      // Only the name list is reset; map entries from earlier state remain unless overwritten.
      methods = new Vector();

      if(methodl == null) {
	 return;
      }
  
      for(int i = 0; i < methodl.getLength(); i++) {
	 Element methodi = (Element) methodl.item(i);
	 methods.add(Tool.getAttribute(methodi, "name"));
      
	 String outclass = Tool.getAttribute(methodi, "outclass");

	 if(outclass != null) {
	    // methods.get(i) matches this element because exactly one name is added per iteration.
	    classmap.put(methods.get(i), outclass);
	 }

	 XTypeNode inputtype = null;

	 NodeList inl = Tool.getChildNodesByTagName(methodi, "intype");

	 if(inl != null && inl.getLength() > 0) {
	    Element ini = (Element) inl.item(0);
	    XSchema schema = new XSchema(ini);
	    // The intype is read before the invalue whatever the order of the XML. Without an intype,
	    // the value tree is built with a null type.
	    inputtype = schema.getTypeNode("_input_");
	    inmap.put(methods.get(i), inputtype);
	 }
    
	 NodeList outl = Tool.getChildNodesByTagName(methodi, "outtype");
    
	 if(outl != null && outl.getLength() > 0) {
	    Element outi = (Element) outl.item(0);
	    XSchema schema = new XSchema(outi);
	    outmap.put(methods.get(i), schema.getTypeNode("_output_"));
	 }
    
	 NodeList valuel = Tool.getChildNodesByTagName(methodi, "invalue");
    
	 if(valuel != null && valuel.getLength() > 0) {
	    Element valuei = (Element) valuel.item(0);
	    XSchema schema = new XSchema(valuei);
	    valuei = Tool.findChildElement(valuei);
	    parammap.put(methods.get(i), XMLUtil.createTree(valuei, inputtype));
	 }
      }
   }

   /**
    * Write the contents of this object to a stream as XML.
    * @param writer the specified writer.
    */
   public void writeXML(PrintWriter writer) {
      // The layout written here is the one parseXML reads: attributes, the parent content, then
      // one method element per request.
      writer.print("<ds_object ");
  
      if(serverclass != null) {
	 writer.print(" serverclass=\"" + serverclass + "\"");
      }

      // datahelper defaults to "", so an empty attribute is written unless it was set to null.
      if(datahelper != null) {
	 writer.print(" datahelper=\"" + datahelper + "\"");
      }

      writer.println(">");
      super.writeXML(writer);
  
      for(int i = 0; i < methods.size(); i++) {
	 writer.print("<method " + "name=\"" +
			       Tool.escape((String) methods.get(i)) + 
			       "\"");
    
	 String outclass = (String) classmap.get(methods.get(i));  
	 if(outclass != null) {
	    writer.print(" outclass=\"" + outclass + "\"");
	 }

	 writer.println(">");

	 XTypeNode input = (XTypeNode) inmap.get(methods.get(i));
    
	 if(input != null) {
	    writer.println("<intype>");
	    input.writeTreeXML(writer);
	    writer.println("</intype>");
	 }

	 XTypeNode output = (XTypeNode) outmap.get(methods.get(i));
    
	 if(output != null) {
	    writer.println("<outtype>");
	    output.writeTreeXML(writer);
	    writer.println("</outtype>");
	 }

	 XNode valuen = (XNode) parammap.get(methods.get(i));
    
	 if(valuen != null) {
	    writer.println("<invalue>");
	    valuen.writeXML(writer);
	    writer.println("</invalue>");
	 }

	 writer.println("</method>");
      }

      writer.println("</ds_object>");
   }

   /**
    * Clone this object.
    * @return a copied object of this object.
    */
   public Object clone() {
      // Hashtable and Vector clones are shallow, so type and value nodes are shared with the
      // original.
      ObjectDataSource ods = (ObjectDataSource) super.clone();
      ods.inmap = (Hashtable) inmap.clone();
      ods.outmap = (Hashtable) outmap.clone();
      ods.parammap = (Hashtable) parammap.clone();
      ods.classmap = (Hashtable) classmap.clone();
      ods.methods = (Vector) methods.clone();

      return ods;
   }


   private String serverclass = null;
   /**
    * An empty helper name means ObjectHandler installs no DataHelper.
    */
   private String datahelper = "";
   /**
    * Request names, in order. The maps below are keyed by these names.
    */
   private Vector methods = new Vector();
   private Hashtable inmap = new Hashtable(); // request->in parameter type
   private Hashtable outmap = new Hashtable(); // request->result type
   private Hashtable classmap = new Hashtable();
   private Hashtable parammap = new Hashtable(); // request->in parameter value
}
