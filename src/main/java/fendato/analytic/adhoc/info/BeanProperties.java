/*
 * Adds a bean element's own properties to the common attributes, written as beanProperty entries
 * inside a beanProperties element. The constructor captures every bean property, sorted by name,
 * as a BeanPropertyDef. parseContents discards that list, rebuilds it from XML and pushes each
 * parsed value back into the bean info.
 */
package fendato.analytic.adhoc.info;

import fendato.report.internal.info.BeanElementInfo;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BeanProperties extends BaseElementProperties
{
   public BeanProperties(BeanElementInfo beanInfo)
   {
      super(beanInfo);

      // add bean properties to collection
      Enumeration props = beanInfo.getBeanProperties();
      Vector vprops = new Vector();
      
      while(props.hasMoreElements()) {
	 vprops.addElement((String) props.nextElement());
      }
      
      // Sorting writes the properties in alphabetical order, whatever order the enumeration
      // returns them in.
      Collections.sort(vprops);
      
      for(int i = 0; i < vprops.size(); i++) {
	 properties.add(new BeanPropertyDef(beanInfo, vprops.elementAt(i).toString()));
      }
   }

   public String getTagName()
   {
      return "beanProperties";
   }

   protected void writeContents(PrintWriter writer)
   {
      for(int i = 0; i < properties.size(); i++) {
         ((BeanPropertyDef) properties.get(i)).writeXML(writer);
      }
   }

   protected void parseContents(Element elem) throws Exception
   {
      properties.clear();

      NodeList nodes = Tool.getChildNodesByTagName(elem, "beanProperty");

      for(int i = 0; i < nodes.getLength(); i++) {
         BeanPropertyDef def = new BeanPropertyDef();
         Element elem0 = (Element) nodes.item(i);

         def.parseXML(elem0);
	 // The cast holds because the only constructor stores a BeanElementInfo in info.
	 def.setBeanProperty((BeanElementInfo) info);
         properties.add(def);
      }
   }

   private Vector properties = new Vector();
}
