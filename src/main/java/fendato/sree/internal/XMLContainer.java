package fendato.sree.internal;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XMLContainer is the base class of all xml container objects.
 * This class provides the utilities of writing/parsing xml items,
 * grouping data and creating containers from xml data.
 *
 *
 */
public class XMLContainer implements XMLSerializable { 
   /**
    * Create an xml container instance from data.
    * @param tag an xml element containing xml container data.
    * @return the xml container created from the data in the specified
    * xml element.
    */
   public static XMLContainer createXMLContainer(Element tag) throws Exception {
      // The class attribute names the concrete subclass to instantiate before parsing.
      String clazz = Tool.getAttribute(tag, "class");
      XMLContainer container = newContainer(clazz);
      container.parseXML(tag);

      return container;
   }

   /**
    * Create an xml container of the named class, which must be a subclass
    * of XMLContainer.
    */
   private static XMLContainer newContainer(String name) throws Exception {
      // Loads without initializing, so a named class that is not a subclass never runs its static
      // code. The class needs an accessible no-arg constructor.
      Class clazz = Class.forName(name, false, XMLContainer.class.getClassLoader());

      if(!XMLContainer.class.isAssignableFrom(clazz)) {
         throw new ClassCastException(name);
      }

      return (XMLContainer) clazz.newInstance();
   }

   /** 
    * Add a xml container to the container.
    * @param key key to get the pair value.
    * @param container a xml container object.
    */
   public void put(String key, XMLContainer container) {
      // Null is ignored rather than stored, so putting null leaves any existing entry in place.
      if(container != null) {
         map.put(key, container);
      }
   }

   /** 
    * Add a string to the container.
    * @param key key to get the pair value.
    * @param str a string object.
    */
   public void put(String key, String str) {
      if(str != null) {
         map.put(key, str);
      }
   }

   /**
    * Get the xml element or string from the container.
    * @param key key to get the container/string object.
    */
   public Object get(String key) {
      return map.get(key);
   }

   /**
    * Get all keys in the container.
    */
   public String[] keys() {
      String[] arr = new String[map.size()];
      map.keySet().toArray(arr);
      return arr;
   }

   /**
    * Remove an entry from the container.
    * @param key key to remove the container/string object.
    */
   public void remove(String key) {
      map.remove(key);
   }

   /**
    * Clear the container.
    * This will remove all the xml containers and strings from the container.
    */
   public void clear() {
      map.clear();
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      try {
	 XMLContainer cont = (XMLContainer) super.clone();
	 // The map copy is shallow: nested containers are shared by the clone and the original.
	 cont.map = (HashMap) map.clone();
	 return cont;
      }
      catch(Exception ex) {
	 return null;
      }
   }

   /**
    * Write the xml container to a xml file.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<xmlContainer class=\"" + 
		     getClass().getName() + "\">");

      // HashMap order, so the order of written pairs is not fixed.
      for(Iterator i = map.keySet().iterator(); i.hasNext(); ) {
	 String key = (String) i.next();
	 Object obj = map.get(key);

	 if(obj == null) {
	    continue;
	 }

	 boolean xstring = obj instanceof String;

	 writer.println("<pairEntry>");
	 writer.print("<key>");
	 writer.print("<![CDATA[" + Tool.byteEncode(key) + "]]>");
	 writer.print("</key>");
	 // Every non-String value is cast to XMLContainer, so map values must be String or
	 // XMLContainer. The class attribute lets parseXML recreate the concrete type.
	 writer.print("<value string=\"" +
		      xstring + "\" class=\"" + obj.getClass().getName() + "\">");

	 if(xstring) {
	    writer.print("<![CDATA[" + Tool.byteEncode((String) obj) + "]]>");
	 }
	 else {
	    ((XMLContainer) obj).writeXML(writer);
	 }

	 writer.print("</value>"); writer.println("</pairEntry>");
      }

      // write additional contents
      writeContents(writer);
      writer.println("</xmlContainer>");
   }

   /**
    * Write out the contents other than the pairEntries.
    */
   protected void writeContents(PrintWriter writer) {
   }

   /**
    * Parse the xml container from a xml element.
    */
   public void parseXML(Element tag) throws Exception {
      NodeList nList = Tool.getChildNodesByTagName(tag, "pairEntry");

      for(int i = 0; i < nList.getLength(); i++) {
	 Element item = (Element) nList.item(i);
         Element keyTag = Tool.getChildNodeByTagName(item, "key");
         String key = Tool.getValue(keyTag);       
	 key = Tool.byteDecode(key);            
	
	 Element value = Tool.getChildNodeByTagName(item, "value");
         String attr = Tool.getAttribute(value, "class");
	 Object obj = null;

	 // Only exactly "true" marks a string. Otherwise the first child of value is parsed as a
	 // nested container of the recorded class.
	 boolean isString = "true".equals(Tool.getAttribute(value, "string"));

	 if(isString) {
	    String xstr = Tool.getValue(value);
	    xstr = Tool.byteDecode(xstr);            
            	
	    obj = xstr;
	 }
	 else {
	    Element firstNode = Tool.getFirstChildNode(value);
	    XMLContainer cont = newContainer(attr);
	    cont.parseXML(firstNode);
	    obj = (Object) cont;
	 }

	 // Parsing adds to the current map without clearing it, and a repeated key keeps the last
	 // value.
	 map.put(key, obj);
      }

      // parse additional contents
      parseContents(tag);
   }

   /**
    * Parse additional contents other than the pairEntries.
    */
   protected void parseContents(Element tag) throws Exception {
   }

   protected HashMap map = new HashMap();
}
