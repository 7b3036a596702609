/*
 * Holds one bean property's name, value, type and editor, taken either from a BeanElementInfo or
 * from a beanProperty XML element. Type and editor are stored as attributes, while the name and
 * value are written and read together through BeanUtil in a propertyValue child. A parsed
 * definition has no effect on a bean until setBeanProperty is called, which BeanProperties does
 * right after parseXML.
 */
package fendato.analytic.adhoc.info;

import fendato.report.bean.BeanUtil;
import fendato.report.internal.info.BeanElementInfo;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Class for bean property definition in Ad Hoc Bean panel
 *
 */
public class BeanPropertyDef implements XMLSerializable
{
   /**
    * Constructor
    */
   public BeanPropertyDef(BeanElementInfo beanInfo, String name)
   {
      this.name = name;
      this.value = beanInfo.getBeanProperty(this.name);
      this.type = beanInfo.getPropertyType(name);
      this.editor = beanInfo.getPropertyEditor(name);
   }

   public BeanPropertyDef()
   {
   }

   public String getName()
   {
      return name;
   }

   public Object getValue()
   {
      return value;
   }

   public String getType()
   {
      return type;
   }

   public void setBeanProperty(BeanElementInfo beanInfo)
   {
      // Copies the stored value into the bean info under the stored name.
      beanInfo.setBeanProperty(name, value);
   }

   public void writeXML(PrintWriter writer)
   {
      writer.print("<beanProperty");

      if(type != null) {
	 writer.print(" type=\"" + type + "\"");
      }

      if(editor != null) {
	 writer.print(" editor=\"" + editor + "\"");
      }

      writer.println(">");
      // write property value
      BeanUtil.writePropertyValue(writer, "propertyValue", name, value);
      writer.println("</beanProperty>");
   }

   public void parseXML(Element elem) throws Exception
   {
      type = Tool.getAttribute(elem, "type");
      editor = Tool.getAttribute(elem, "editor");

      // parse property value
      Element node = Tool.getChildNodeByTagName(elem, "propertyValue");

      // Without a propertyValue child, name and value keep their earlier values, which are null
      // for a definition made by the no-argument constructor.
      if(node != null) {
	 Object[] parts = BeanUtil.readPropertyValue(node);
	 name = (String) parts[0];
	 value = parts[1];
      }
   }

   private String name;
   private Object value;
   private String type;
   private String editor;
}
