/*
 * Base for Oracle OLAP dimensions, adding an MDM dimension ID and an optional typed default value
 * to the inherited name and ID fields. writeXML prints only the opening part of a Dimension tag
 * and leaves it unclosed, so each subclass must append its own attributes, close the tag and write
 * its children. parseXML restores the shared attributes and rebuilds the default value from its
 * recorded class name.
 */
package fendato.analytic.olap.oracle;

import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.text.ParseException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public abstract class OracleDimension extends OracleMdmMetaObj implements
         XDimension, Cloneable {
   String getMdmDimensionID() {
      return mdmDimensionID;
   }

   public void setMdmDimensionID(String did) {
      this.mdmDimensionID = did;
   }

   abstract boolean isDefaultHierarchyOrList();

   @Override
   public abstract int getLevelCount();

   @Override
   public abstract XCubeMember getLevelAt(int i);

   @Override
   public abstract int getScope(String name);

   void setDefaultValue(Object value) {
      this.defaultValue = value;
   }

   Object getDefaultValue() {
      return defaultValue;
   }

   /**
    * Write this dimension to the specified writer (for persistence).
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<Dimension realName=\"");
      writer.print(Tool.escape(getRealName()));

      if(getDisplayName() != null) {
         writer.print("\" displayName=\"");
         writer.print(Tool.escape(getDisplayName()));
      }

      writer.print("\" uniqueID=\"");
      writer.print(Tool.escape(getUniqueID()));
      writer.print("\" mdmDimensionID=\"");
      writer.print(Tool.escape(getMdmDimensionID()));

      // The default value is stored as its toString text plus its runtime class name so that
      // parseXML can rebuild the same type.
      if(getDefaultValue() != null) {
         writer.print("\" defaultValue=\"");
         writer.print(Tool.escape(getDefaultValue().toString()));
         writer.print("\" defaultValueClass=\"");
         writer.print(getDefaultValue().getClass().getName());
      }
   }

   /**
    * Read this dimension from the specified node (for persistence).
    */
   public void parseXML(Element tag) throws DOMException {
      String val = null;

      if((val = Tool.getAttribute(tag, "realName")) != null) {
         setRealName(val);
      }

      if((val = Tool.getAttribute(tag, "displayName")) != null) {
         setDisplayName(val);
      }

      if((val = Tool.getAttribute(tag, "uniqueID")) != null) {
         setUniqueID(val);
      }

      if((val = Tool.getAttribute(tag, "mdmDimensionID")) != null) {
         setMdmDimensionID(val);
      }

      if((val = Tool.getAttribute(tag, "defaultValue")) != null) {
         String cl = null;

         // Without a class attribute, or for any class not listed here, the value stays a String.
         // For example, defaultValue 3.5 with class java.lang.Double becomes Double 3.5. Numeric
         // text that cannot be parsed throws NumberFormatException out of this method, while
         // Boolean yields false for any text other than true.
         if((cl = Tool.getAttribute(tag, "defaultValueClass")) == null) {
            setDefaultValue(val);
         }
         else if(cl.equals("java.lang.String")) {
            setDefaultValue(val);
         }
         else if(cl.equals("java.lang.Double")) {
            setDefaultValue(new Double(val));
         }
         else if(cl.equals("java.util.Date") || cl.equals("java.sql.Date")) {
            // Dates are parsed with Tool.createDateFormat and fall back to the raw string on
            // ParseException. A java.sql.Date is restored as java.util.Date, since
            // DateFormat.parse returns that type.
            try {
               setDefaultValue(Tool.createDateFormat().parse(val));
            }
            catch(ParseException ex) {
               setDefaultValue(val);
            }
         }
         else if(cl.equals("java.lang.Float")) {
            setDefaultValue(new Float(val));
         }
         else if(cl.equals("java.lang.Integer")) {
            setDefaultValue(new Integer(val));
         }
         else if(cl.equals("java.lang.Boolean")) {
            setDefaultValue(new Boolean(val));
         }
         else if(cl.equals("java.lang.Short")) {
            setDefaultValue(new Short(val));
         }
         else {
            setDefaultValue(val);
         }
      }
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone() {
      // Relies on super.clone for the inherited fields and returns null if
      // CloneNotSupportedException is raised.
      try {
         OracleDimension odim = (OracleDimension) super.clone();
         odim.setMdmDimensionID(getMdmDimensionID());

         return odim;
      }
      catch(CloneNotSupportedException e) {
      }

      return null;
   }

   private String mdmDimensionID = null;
   private Object defaultValue = null;
}
