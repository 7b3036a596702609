package fendato.report.internal.table;

import fendato.report.Presenter;
import fendato.report.ReportLog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A reference to a presenter: its class name and the values of its bean
 * properties. The presenter is created from it when values are painted.
 */
public class PresenterRef implements XMLSerializable, Cloneable, Serializable {
   /**
    * Create a reference without presenter class.
    */
   public PresenterRef() {
   }

   /**
    * Create a reference to a presenter class.
    * @param name the class name; a name without package is in
    * fendato.report.painter.
    */
   public PresenterRef(String name) {
      this.name = name;
   }

   /**
    * Get the presenter class name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the presenter class name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Set the value of a property of the presenter.
    */
   public void setParameter(String pname, Object value) {
      if(value == null) {
         params.remove(pname);
      }
      else {
         params.put(pname, value);
      }
   }

   /**
    * Get the value of a property of the presenter, null if not set.
    */
   public Object getParameter(String pname) {
      return params.get(pname);
   }

   /**
    * Create the presenter and set its properties: a property is set
    * through the one-argument setter of its name that takes the value, or
    * its text converted to a number or a boolean.
    * @return the presenter, null if the class can't be created.
    */
   public Presenter createPresenter() {
      if(name == null) {
         return null;
      }

      String cls = name.indexOf('.') >= 0 ? name : "fendato.report.painter." + name;
      Presenter presenter;

      try {
         presenter = (Presenter) Class.forName(cls).getConstructor().newInstance();
      }
      catch(Exception ex) {
         ReportLog.print("Presenter not created: " + cls, ReportLog.WARNING);
         return null;
      }

      for(Enumeration keys = params.keys(); keys.hasMoreElements();) {
         String pname = (String) keys.nextElement();
         setProperty(presenter, pname, params.get(pname));
      }

      return presenter;
   }

   /**
    * Set a property of a presenter through its setter.
    */
   private static void setProperty(Presenter presenter, String pname, Object val) {
      String setter = "set" + Character.toUpperCase(pname.charAt(0)) + pname.substring(1);
      Method[] methods = presenter.getClass().getMethods();

      for(int i = 0; i < methods.length; i++) {
         Class[] types = methods[i].getParameterTypes();

         if(!methods[i].getName().equals(setter) || types.length != 1) {
            continue;
         }

         Object arg = convert(val, types[0]);

         if(arg != null) {
            try {
               methods[i].invoke(presenter, new Object[] {arg});
               return;
            }
            catch(Exception ex) {
               ReportLog.print(ex, ReportLog.WARNING);
            }
         }
      }
   }

   /**
    * Convert a value to a parameter type, null if it can't be.
    */
   private static Object convert(Object val, Class type) {
      if(type.isInstance(val)) {
         return val;
      }

      String str = val.toString();

      try {
         if(type == int.class || type == Integer.class) {
            return Integer.valueOf(str);
         }
         else if(type == double.class || type == Double.class) {
            return Double.valueOf(str);
         }
         else if(type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(str);
         }
         else if(type == String.class) {
            return str;
         }
      }
      catch(NumberFormatException ex) {
         // not of the type
      }

      return null;
   }

   /**
    * Write the reference as a presenter element; the property values are
    * written as text.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<presenter name=\"" + Tool.escape(name) + "\">");

      for(Enumeration keys = params.keys(); keys.hasMoreElements();) {
         String pname = (String) keys.nextElement();
         writer.println("<parameter name=\"" + Tool.escape(pname) + "\" value=\"" +
                        Tool.escape(params.get(pname).toString()) + "\"/>");
      }

      writer.println("</presenter>");
   }

   /**
    * Read the reference from a presenter element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      params = new Hashtable();
      NodeList list = Tool.getChildNodesByTagName(elem, "parameter");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         setParameter(Tool.getAttribute(node, "name"), Tool.getAttribute(node, "value"));
      }
   }

   @Override
   public Object clone() {
      try {
         PresenterRef ref = (PresenterRef) super.clone();
         ref.params = (Hashtable) params.clone();
         return ref;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   private String name;
   private Hashtable params = new Hashtable();
}
