package fendato.uql.asset;

import fendato.report.ReportLog;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * ColumnRef is a column of a worksheet table: a data reference (an attribute
 * or an expression) with the alias, data type, visibility and width the
 * table gives it.
 */
public class ColumnRef extends AbstractDataRef implements AssetObject {
   /**
    * Constructor used when a column is read from XML.
    */
   public ColumnRef() {
      super();
   }

   /**
    * Create a column of a data reference.
    * @param ref the data reference.
    */
   public ColumnRef(DataRef ref) {
      this.ref = ref;
   }

   /**
    * Get the data reference of the column.
    */
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Set the data reference of the column.
    */
   public void setDataRef(DataRef ref) {
      this.ref = ref;
   }

   /**
    * Get the alias, or null.
    */
   public String getAlias() {
      return alias;
   }

   /**
    * Set the alias; null or empty removes it.
    */
   public void setAlias(String alias) {
      this.alias = alias == null || alias.length() == 0 ? null : alias;
   }

   /**
    * Get the entity of the data reference; a column with an alias has none.
    */
   @Override
   public String getEntity() {
      return alias != null || ref == null ? null : ref.getEntity();
   }

   /**
    * Get the attribute: the alias if set, else the attribute of the data
    * reference.
    */
   @Override
   public String getAttribute() {
      return alias != null ? alias : ref == null ? null : ref.getAttribute();
   }

   /**
    * Get the name: the alias if set, else the name of the data reference.
    */
   @Override
   public String getName() {
      return alias != null ? alias : ref == null ? null : ref.getName();
   }

   /**
    * Get the data type: the type set on the column, else that of the data
    * reference.
    */
   @Override
   public String getDataType() {
      return dtype != null ? dtype : ref == null ? "string" : ref.getDataType();
   }

   /**
    * Set the data type of the column.
    */
   public void setDataType(String dtype) {
      this.dtype = dtype;
   }

   /**
    * Check if the data reference is an expression.
    */
   @Override
   public boolean isExpression() {
      return ref != null && ref.isExpression();
   }

   /**
    * Check if the column is shown.
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Set if the column is shown.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Check if an expression column is an SQL expression (run by the
    * database), not a script.
    */
   public boolean isSQL() {
      return sql;
   }

   /**
    * Set if an expression column is an SQL expression.
    */
   public void setSQL(boolean sql) {
      this.sql = sql;
   }

   /**
    * Get the width of the column, in columns of the worksheet grid.
    */
   public int getWidth() {
      return width;
   }

   /**
    * Set the width of the column.
    */
   public void setWidth(int width) {
      this.width = width;
   }

   /**
    * Copy the alias, data type, visibility, SQL flag and width of another
    * column.
    */
   public void copyAttributes(ColumnRef col) {
      this.alias = col.alias;
      this.dtype = col.dtype;
      this.visible = col.visible;
      this.sql = col.sql;
      this.width = col.width;
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      if(alias != null) {
         writer.print(" alias=\"" + Tool.escape(alias) + "\"");
      }

      if(dtype != null) {
         writer.print(" dataType=\"" + dtype + "\"");
      }

      writer.print(" visible=\"" + visible + "\" sql=\"" + sql + "\" width=\"" +
         width + "\"");
   }

   @Override
   protected void writeAttributes2(DataOutputStream out) {
      try {
         out.writeUTF(alias == null ? "" : alias);
         out.writeUTF(getDataType());
         out.writeBoolean(visible);
         out.writeBoolean(sql);
         out.writeInt(width);
      }
      catch(IOException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      alias = Tool.getAttribute(elem, "alias");
      dtype = Tool.getAttribute(elem, "dataType");
      visible = !"false".equals(Tool.getAttribute(elem, "visible"));
      sql = !"false".equals(Tool.getAttribute(elem, "sql"));
      String val = Tool.getAttribute(elem, "width");
      width = val == null ? 1 : Integer.parseInt(val);
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      if(ref != null) {
         ref.writeXML(writer);
      }
   }

   @Override
   protected void writeContents2(DataOutputStream out) {
      if(ref != null) {
         ref.writeData(out);
      }
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "dataRef");
      ref = node == null ? null : AbstractDataRef.createDataRef(node);
   }

   /**
    * Clone the column with a copy of its data reference.
    */
   @Override
   public Object clone() {
      ColumnRef col = (ColumnRef) super.clone();

      if(ref != null) {
         col.ref = (DataRef) ref.clone();
      }

      return col;
   }

   /**
    * Columns of equal data references and aliases are equal.
    */
   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof ColumnRef)) {
         return false;
      }

      ColumnRef col = (ColumnRef) obj;
      return Tool.equals(ref, col.ref) && Tool.equals(alias, col.alias);
   }

   @Override
   public int hashCode() {
      return (ref == null ? 0 : ref.hashCode()) + (alias == null ? 0 : alias.hashCode());
   }

   private DataRef ref;
   private String alias;
   private String dtype;
   private boolean visible = true;
   private boolean sql = true;
   private int width = 1;
}
