package fendato.report.internal.binding;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.FilterContext;
import fendato.uql.ConditionList;
import fendato.uql.VariableTable;
import fendato.uql.jdbc.SQLHelper;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A data attribute is one step of a data binding: conditions, the column
 * selection, grouping or crosstab. Each creates a filter over the table of
 * the previous step. It is written as a filter element of its class's short
 * name, which the template readers load from this package.
 */
public abstract class DataAttr implements FilterAttr, XMLSerializable {
   /**
    * Get the name a data attribute class is written under: its name within
    * this package.
    */
   public static String getClassName(Class cls) {
      String name = cls.getName();
      String pkg = DataAttr.class.getPackage().getName() + ".";
      return name.startsWith(pkg) ? name.substring(pkg.length()) : name;
   }

   /**
    * Get the full name of a class written under its name within this
    * package; a full name stays; null for null.
    */
   public static String getQualifiedClassName(String name) {
      if(name == null) {
         return null;
      }

      return name.indexOf('.') >= 0 ? name :
         DataAttr.class.getPackage().getName() + "." + name;
   }

   /**
    * Create the filter of this step over a table.
    * @param table the table of the previous step.
    * @param sheet the report.
    */
   @Override
   public abstract TableLens createFilter(TableLens table, ReportSheet sheet);

   /**
    * Get the name of the attribute: its class name.
    */
   @Override
   public String getName() {
      return getClassName(getClass());
   }

   /**
    * Get the columns after this step; a step that keeps the columns gives
    * them back.
    */
   @Override
   public ColumnInfo getColumnInfo(FilterContext ctx, ColumnInfo column) {
      return column;
   }

   /**
    * Check if the step does nothing.
    */
   public boolean isBlank() {
      return false;
   }

   /**
    * Reset the attribute: drop its properties.
    */
   public void clear() {
      prop = new Hashtable();
   }

   /**
    * Get the fields the step uses.
    */
   public Enumeration getFields() {
      return new Vector().elements();
   }

   /**
    * Get the field of the step that equals a field, null if none.
    */
   public Field contains(Field field) {
      for(Enumeration e = getFields(); e.hasMoreElements();) {
         Field fld = (Field) e.nextElement();

         if(fld.equals(field)) {
            return fld;
         }
      }

      return null;
   }

   /**
    * Get the variables (parameters) the step uses.
    */
   public Enumeration getAllVariables() {
      return new Vector().elements();
   }

   /**
    * Get the variables (parameters) the step uses.
    */
   @Override
   public Object[] getVariables() {
      Vector vars = new Vector();

      for(Enumeration e = getAllVariables(); e.hasMoreElements();) {
         vars.addElement(e.nextElement());
      }

      return vars.toArray();
   }

   /**
    * Give the variables of the step their values.
    */
   @Override
   public void replaceVariables(VariableTable vars) {
   }

   /**
    * Check if the step can be done by the query instead of a filter. The
    * base step puts nothing in the way; each step adds its own limits.
    */
   public boolean isMergeable(ColumnSelectionAttr columns, ConditionList cond,
                              SQLHelper helper, BindingOption option,
                              QueryGenerator qgen)
   {
      return helper != null;
   }

   /**
    * Get a property, null if not set.
    */
   public String getProperty(String name) {
      return (String) prop.get(name);
   }

   /**
    * Set a property; a null value removes it.
    */
   public void setProperty(String name, String value) {
      if(value == null) {
         prop.remove(name);
      }
      else {
         prop.put(name, value);
      }
   }

   /**
    * Create the step that stands for this one over a table that embeds
    * the binding's data: a copy.
    */
   public DataAttr createEmbeddedDataAttr() {
      return (DataAttr) clone();
   }

   /**
    * Write the attribute as a filter element.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<filter class=\"" + getClassName(getClass()) + "\" ");
      writeAttributes(writer);
      writer.println(">");

      for(Enumeration keys = prop.keys(); keys.hasMoreElements();) {
         String key = (String) keys.nextElement();
         writer.println("<property name=\"" + Tool.escape(key) + "\" value=\"" +
                        Tool.escape((String) prop.get(key)) + "\"/>");
      }

      writeContents(writer);
      writer.println("</filter>");
   }

   /**
    * Read the attribute from its filter element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      clear();
      parseAttributes(elem);
      NodeList list = Tool.getChildNodesByTagName(elem, "property");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         setProperty(Tool.getAttribute(node, "name"),
                     Tool.getAttribute(node, "value"));
      }

      parseContents(elem);
   }

   /**
    * Write the attributes of the element.
    */
   protected void writeAttributes(PrintWriter writer) {
   }

   /**
    * Read the attributes of the element.
    */
   protected void parseAttributes(Element elem) throws Exception {
   }

   /**
    * Write the child elements.
    */
   protected void writeContents(PrintWriter writer) {
   }

   /**
    * Read the child elements.
    */
   protected void parseContents(Element elem) throws Exception {
   }

   /**
    * Copy the attribute; the properties are copied.
    */
   @Override
   public Object clone() {
      try {
         DataAttr attr = (DataAttr) super.clone();
         attr.prop = (Hashtable) prop.clone();
         return attr;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   private Hashtable prop = new Hashtable();
}
