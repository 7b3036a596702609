/*
 * Turns bean property values into template tags and back, and finds the element property that a
 * bean property stands for. writePropertyValue records the value's runtime class name with the
 * text from toString, and readPropertyValue uses that name in toValue to rebuild the value. Colors
 * are stored as their low 24 RGB bits, fonts as name, style and size joined by '-', and dates as
 * epoch milliseconds. Any class without a conversion, or any text that fails to parse, comes back
 * as the raw text string.
 */
package fendato.report.bean;

import fendato.report.BeanSheet;
import fendato.report.ReportElement;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Reads and writes the values of bean properties in templates, and finds the descriptor of an
 * element property a bean property stands for.
 */
public class BeanUtil {
   /**
    * Get the descriptor of a property of an element of a bean, or null.
    * @param sheet the bean.
    * @param id the element id.
    * @param property the property name.
    */
   public static ElementPropertyDescriptor getPropertyDescriptor(BeanSheet sheet, String id,
                                                                 String property)
   {
      // The sheet must not be null; an unknown id or a null property gives null.
      ReportElement elem = sheet.getElement(id);

      if(elem == null || property == null) {
         return null;
      }

      try {
         BeanInfo info = Introspector.getBeanInfo(elem.getClass());
         PropertyDescriptor[] props = info.getPropertyDescriptors();

         for(int i = 0; i < props.length; i++) {
            // A plain PropertyDescriptor with the matching name is skipped, so the result is null
            // unless introspection gives an ElementPropertyDescriptor.
            if(property.equals(props[i].getName()) &&
               props[i] instanceof ElementPropertyDescriptor)
            {
               return (ElementPropertyDescriptor) props[i];
            }
         }
      }
      catch(Exception ex) {
         // Introspection failures are only logged, and the method then returns null.
         fendato.report.ReportLog.print(ex, fendato.report.ReportLog.WARNING);
      }

      return null;
   }

   /**
    * Write a property value as a tag: its name and class as attributes, its value as text.
    */
   public static void writePropertyValue(PrintWriter writer, String tag, String name,
                                         Object value)
   {
      writer.print("<" + tag + " name=\"" + Tool.escape(name) + "\"");

      if(value != null) {
         // The class attribute lets readPropertyValue pick the conversion; a null value writes an
         // empty tag with no class.
         writer.print(" class=\"" + value.getClass().getName() + "\"><![CDATA[" +
                      toString(value) + "]]>");
      }
      else {
         writer.print(">");
      }

      writer.println("</" + tag + ">");
   }

   /**
    * Read a property value tag.
    * @return the name and the value.
    */
   public static Object[] readPropertyValue(Element node) {
      String name = Tool.getAttribute(node, "name");
      String cls = Tool.getAttribute(node, "class");
      String text = Tool.getValue(node);

      // Without a class attribute or text, the value is null.
      return new Object[] {name, cls == null || text == null ? null : toValue(cls, text)};
   }

   private static String toString(Object value) {
      if(value instanceof Color) {
         // Masking drops alpha: opaque red, 0xFFFF0000, is written as 16711680, and Color(int)
         // reads it back as opaque.
         return Integer.toString(((Color) value).getRGB() & 0xFFFFFF);
      }
      else if(value instanceof Font) {
         Font font = (Font) value;
         // A bold 12-point Serif font is written as "Serif-1-12".
         return font.getName() + "-" + font.getStyle() + "-" + font.getSize();
      }
      else if(value instanceof Date) {
         return Long.toString(((Date) value).getTime());
      }

      return value.toString();
   }

   private static Object toValue(String cls, String text) {
      try {
         if(cls.equals(String.class.getName())) {
            return text;
         }
         else if(cls.equals(Integer.class.getName())) {
            return Integer.valueOf(text);
         }
         else if(cls.equals(Long.class.getName())) {
            return Long.valueOf(text);
         }
         else if(cls.equals(Double.class.getName())) {
            return Double.valueOf(text);
         }
         else if(cls.equals(Float.class.getName())) {
            return Float.valueOf(text);
         }
         else if(cls.equals(Boolean.class.getName())) {
            return Boolean.valueOf(text);
         }
         else if(Color.class.isAssignableFrom(Class.forName(cls))) {
            return new Color(Integer.parseInt(text));
         }
         else if(Font.class.isAssignableFrom(Class.forName(cls))) {
            String[] parts = Tool.split(text, '-');
            return new fendato.report.StyleFont(parts[0], Integer.parseInt(parts[1]),
                                                Integer.parseInt(parts[2]));
         }
         else if(Date.class.isAssignableFrom(Class.forName(cls))) {
            // The Date subclass needs a public constructor taking a long, which gets the stored
            // milliseconds.
            return Class.forName(cls).getConstructor(long.class).newInstance(Long.valueOf(text));
         }
      }
      catch(Exception ex) {
         fendato.report.ReportLog.print(ex, fendato.report.ReportLog.WARNING);
      }

      // A class name such as Integer with the text "abc" logs the NumberFormatException and
      // returns "abc".
      return text;
   }
}
