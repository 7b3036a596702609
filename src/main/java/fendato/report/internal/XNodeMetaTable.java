package fendato.report.internal;

import fendato.report.lens.AbstractTableLens;
import fendato.uql.XNode;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;

import java.util.Date;

/**
 * A table of example data for the output type of a query, shown while a report is designed: a
 * header row of the column names and example values of each column's type.
 */
public class XNodeMetaTable extends AbstractTableLens {
   /**
    * Create a table of one example row.
    */
   public XNodeMetaTable(XTypeNode type) {
      this(false, type, true);
   }

   /**
    * Create a table of example rows.
    * @param multi true for several example rows (charts show a series).
    */
   public XNodeMetaTable(boolean multi, XTypeNode type) {
      this(multi, type, true);
   }

   /**
    * Create a table of example rows.
    * @param multi true for several example rows.
    * @param type the output type: its children are the columns.
    * @param fldname true to name the columns by their full field names, false by the last part.
    */
   public XNodeMetaTable(boolean multi, XTypeNode type, boolean fldname) {
      this.nrows = multi ? 5 : 1;

      if(type.getChildCount() == 0) {
         cols = new XTypeNode[] {type};
      }
      else {
         cols = new XTypeNode[type.getChildCount()];

         for(int i = 0; i < cols.length; i++) {
            XNode child = type.getChild(i);
            cols[i] = child instanceof XTypeNode ? (XTypeNode) child : new XTypeNode(child.getName());
         }
      }

      headers = new String[cols.length];

      for(int i = 0; i < cols.length; i++) {
         String name = cols[i].getName();

         headers[i] = fldname || name == null || name.lastIndexOf('.') < 0 ? name :
            name.substring(name.lastIndexOf('.') + 1);
      }
   }

   @Override
   public int getRowCount() {
      return nrows + 1;
   }

   @Override
   public int getColCount() {
      return cols.length;
   }

   @Override
   public int getHeaderRowCount() {
      return 1;
   }

   @Override
   public Class getColType(int col) {
      return XSchema.getTypeClass(cols[col].getType());
   }

   @Override
   public Object getObject(int r, int c) {
      if(r == 0) {
         return headers[c];
      }

      Object val = getExampler(headers[c], cols[c]);

      // the rows of a series differ by their numbers
      if(val instanceof Integer) {
         return Integer.valueOf(((Integer) val).intValue() * r);
      }
      else if(val instanceof Double) {
         return Double.valueOf(((Double) val).doubleValue() * r);
      }

      return val;
   }

   /**
    * Get an example value of a type.
    * @param name the column name.
    * @param type the column type.
    */
   protected Object getExampler(String name, XTypeNode type) {
      String tname = type.getType();

      if(XSchema.INTEGER.equals(tname) || XSchema.SHORT.equals(tname) ||
         XSchema.LONG.equals(tname) || XSchema.BYTE.equals(tname))
      {
         return Integer.valueOf(999);
      }
      else if(XSchema.DOUBLE.equals(tname) || XSchema.FLOAT.equals(tname)) {
         return Double.valueOf(999.99);
      }
      else if(XSchema.BOOLEAN.equals(tname)) {
         return Boolean.TRUE;
      }
      else if(XSchema.DATE.equals(tname)) {
         return new java.sql.Date(System.currentTimeMillis());
      }
      else if(XSchema.TIME.equals(tname)) {
         return new java.sql.Time(System.currentTimeMillis());
      }
      else if(XSchema.TIME_INSTANT.equals(tname)) {
         return new Date();
      }

      return "XXXXX";
   }

   private XTypeNode[] cols;
   private String[] headers;
   private int nrows;
}
