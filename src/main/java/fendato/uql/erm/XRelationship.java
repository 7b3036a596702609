package fendato.uql.erm;

import fendato.util.Tool;
import fendato.util.XMLSerializable;
import java.io.PrintWriter;
import java.io.Serializable;
import org.w3c.dom.Element;

/**
 * XRelationship joins a column of a dependent table to a column of an
 * independent table, as a foreign key does.
 */
public class XRelationship implements XMLSerializable, Cloneable, Serializable {
   /**
    * Create an empty relationship.
    */
   public XRelationship() {
      super();
   }

   /**
    * Create a relationship.
    * @param allowNull true if the dependent column may be null, which makes
    * the join an outer join.
    */
   public XRelationship(String dtable, String dcolumn, String itable, String icolumn,
                        boolean allowNull)
   {
      setDependent(dtable, dcolumn);
      setIndependent(itable, icolumn);
      this.allowNull = allowNull;
   }

   /**
    * Get the dependent table.
    */
   public String getDependentTable() {
      return dtable;
   }

   /**
    * Get the dependent column.
    */
   public String getDependentColumn() {
      return dcolumn;
   }

   /**
    * Set the dependent table and column.
    */
   public void setDependent(String table, String column) {
      this.dtable = table;
      this.dcolumn = column;
   }

   /**
    * Get the independent table.
    */
   public String getIndependentTable() {
      return itable;
   }

   /**
    * Get the independent column.
    */
   public String getIndependentColumn() {
      return icolumn;
   }

   /**
    * Set the independent table and column.
    */
   public void setIndependent(String table, String column) {
      this.itable = table;
      this.icolumn = column;
   }

   /**
    * Get the join operator, such as "=", "*=" or "=*".
    */
   public String getJoinType() {
      return jtype;
   }

   /**
    * Set the join operator.
    */
   public void setJoinType(String jtype) {
      this.jtype = jtype;
   }

   /**
    * Check if the dependent column may be null.
    */
   public boolean isAllowNull() {
      return allowNull;
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<relationship dependentTable=\"" + Tool.escape(dtable) +
         "\" dependentColumn=\"" + Tool.escape(dcolumn) + "\" independentTable=\"" +
         Tool.escape(itable) + "\" independentColumn=\"" + Tool.escape(icolumn) +
         "\" allowNull=\"" + allowNull + "\" joinType=\"" + Tool.escape(jtype) + "\"/>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      setDependent(Tool.getAttribute(elem, "dependentTable"),
                   Tool.getAttribute(elem, "dependentColumn"));
      setIndependent(Tool.getAttribute(elem, "independentTable"),
                     Tool.getAttribute(elem, "independentColumn"));
      allowNull = "true".equals(Tool.getAttribute(elem, "allowNull"));
      String val = Tool.getAttribute(elem, "joinType");
      jtype = val == null ? "=" : val;
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the string form, "dtable.dcolumn = itable.icolumn".
    */
   @Override
   public String toString() {
      return dtable + "." + dcolumn + " = " + itable + "." + icolumn;
   }

   private String dtable;
   private String dcolumn;
   private String itable;
   private String icolumn;
   private boolean allowNull;
   private String jtype = "=";
}
