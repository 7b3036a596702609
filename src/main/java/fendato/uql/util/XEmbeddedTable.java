package fendato.uql.util;

import fendato.report.TableDataDescriptor;
import fendato.report.lens.DefaultTableDataDescriptor;
import fendato.uql.XTable;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.Format;
import java.text.ParseException;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XEmbeddedTable is a table whose data is held in memory and saved with
 * its owner (a worksheet's embedded table, a map layer table). Row 0 holds
 * the column headers; each column has a data type, to which the values of
 * the data rows are converted.
 */
public class XEmbeddedTable implements XTable, XMLSerializable {
   /**
    * Create an empty table, to be filled by parseXML.
    */
   public XEmbeddedTable() {
      this(new String[0], new Object[0][0]);
   }

   /**
    * Create a table of the given data.
    * @param types the data type of each column, null for string.
    * @param data the rows, the first of which holds the headers. The
    * arrays are kept, not copied.
    */
   public XEmbeddedTable(String[] types, Object[][] data) {
      int ncol = data.length > 0 ? data[0].length : types.length;
      this.types = new String[ncol];

      for(int i = 0; i < ncol; i++) {
         this.types[i] = i < types.length && types[i] != null ?
            types[i] : Tool.STRING;
      }

      rows = new Vector();

      for(int i = 0; i < data.length; i++) {
         rows.add(data[i]);
      }
   }

   /**
    * Create a table holding a copy of all rows of another table.
    */
   public XEmbeddedTable(XTable table) {
      int ncol = table.getColCount();
      types = new String[ncol];

      for(int i = 0; i < ncol; i++) {
         types[i] = Tool.getDataType(table.getColType(i));
      }

      rows = new Vector();

      for(int r = 0; table.moreRows(r); r++) {
         Object[] row = new Object[ncol];

         for(int c = 0; c < ncol; c++) {
            row[c] = table.getObject(r, c);
         }

         rows.add(row);
      }
   }

   /**
    * Check if a row exists.
    */
   @Override
   public boolean moreRows(int row) {
      return row < rows.size();
   }

   /**
    * Get the number of rows, the header row included.
    */
   @Override
   public int getRowCount() {
      return rows.size();
   }

   /**
    * Set the number of rows, the header row included: rows past the count
    * are dropped, new rows are empty.
    */
   public void setRowCount(int count) {
      while(rows.size() > count) {
         rows.remove(rows.size() - 1);
      }

      while(rows.size() < count) {
         rows.add(new Object[types.length]);
      }
   }

   /**
    * Get the number of columns.
    */
   @Override
   public int getColCount() {
      return types.length;
   }

   /**
    * Get the number of header rows: the first row, if any.
    */
   @Override
   public int getHeaderRowCount() {
      return Math.min(1, rows.size());
   }

   /**
    * Get the number of header columns.
    */
   @Override
   public int getHeaderColCount() {
      return 0;
   }

   /**
    * Get the number of trailer rows.
    */
   @Override
   public int getTrailerRowCount() {
      return 0;
   }

   /**
    * Get the number of trailer columns.
    */
   @Override
   public int getTrailerColCount() {
      return 0;
   }

   /**
    * Values are held as objects: no column is primitive.
    */
   @Override
   public boolean isPrimitive(int col) {
      return false;
   }

   /**
    * Check if a cell is null.
    */
   @Override
   public boolean isNull(int row, int col) {
      return getObject(row, col) == null;
   }

   /**
    * Get the value of a cell.
    */
   @Override
   public Object getObject(int row, int col) {
      return ((Object[]) rows.get(row))[col];
   }

   /**
    * Get a cell as a double, 0 if it is not a number.
    */
   @Override
   public double getDouble(int row, int col) {
      Object val = getObject(row, col);
      return val instanceof Number ? ((Number) val).doubleValue() : 0;
   }

   /**
    * Get a cell as a float.
    */
   @Override
   public float getFloat(int row, int col) {
      return (float) getDouble(row, col);
   }

   /**
    * Get a cell as a long.
    */
   @Override
   public long getLong(int row, int col) {
      Object val = getObject(row, col);
      return val instanceof Number ? ((Number) val).longValue() : 0;
   }

   /**
    * Get a cell as an int.
    */
   @Override
   public int getInt(int row, int col) {
      return (int) getLong(row, col);
   }

   /**
    * Get a cell as a short.
    */
   @Override
   public short getShort(int row, int col) {
      return (short) getLong(row, col);
   }

   /**
    * Get a cell as a byte.
    */
   @Override
   public byte getByte(int row, int col) {
      return (byte) getLong(row, col);
   }

   /**
    * Get a cell as a boolean.
    */
   @Override
   public boolean getBoolean(int row, int col) {
      return Boolean.TRUE.equals(getObject(row, col));
   }

   /**
    * Set the value of a cell.
    */
   @Override
   public void setObject(int row, int col, Object val) {
      ((Object[]) rows.get(row))[col] = val;
   }

   /**
    * Insert an empty row.
    * @param row the index the new row takes.
    */
   public void insertRow(int row) {
      rows.add(Math.min(row, rows.size()), new Object[types.length]);
   }

   /**
    * Insert an empty string column.
    * @param col the index the new column takes.
    */
   public void insertCol(int col) {
      int ncol = types.length;
      col = Math.max(0, Math.min(col, ncol));
      String[] ntypes = new String[ncol + 1];
      System.arraycopy(types, 0, ntypes, 0, col);
      System.arraycopy(types, col, ntypes, col + 1, ncol - col);
      ntypes[col] = Tool.STRING;
      types = ntypes;

      for(int i = 0; i < rows.size(); i++) {
         Object[] row = (Object[]) rows.get(i);
         Object[] nrow = new Object[ncol + 1];
         System.arraycopy(row, 0, nrow, 0, col);
         System.arraycopy(row, col, nrow, col + 1, ncol - col);
         rows.set(i, nrow);
      }
   }

   /**
    * Get the data type of a column.
    */
   public String getDataType(int col) {
      return types[col];
   }

   /**
    * Change the data type of a column, converting the values of its data
    * rows. A value that can't be converted becomes null.
    * @param fmt the format strings are parsed with, null to parse them as
    * data strings.
    */
   public void setDataType(int col, String type, Format fmt) {
      types[col] = type == null ? Tool.STRING : type;

      for(int r = getHeaderRowCount(); r < rows.size(); r++) {
         Object val = getObject(r, col);

         if(val == null) {
            continue;
         }

         if(fmt != null && val instanceof String) {
            try {
               val = fmt.parseObject((String) val);
            }
            catch(ParseException ex) {
               // parsed as a data string below
            }
         }

         setObject(r, col, Tool.getData(types[col], Tool.getDataString(val, types[col])));
      }
   }

   /**
    * Get the class of the values of a column.
    */
   @Override
   public Class getColType(int col) {
      return Tool.getDataClass(types[col]);
   }

   /**
    * Get the identifier of a column.
    */
   @Override
   public String getColumnIdentifier(int col) {
      return identifiers.getColumnIdentifier(col);
   }

   /**
    * Set the identifier of a column.
    */
   @Override
   public void setColumnIdentifier(int col, String identifier) {
      identifiers.setColumnIdentifier(col, identifier);
   }

   /**
    * Get the link the client opens for the table's data, null if none.
    */
   public String getLinkURI() {
      return linkURI;
   }

   /**
    * Set the link the client opens for the table's data.
    */
   public void setLinkURI(String linkURI) {
      this.linkURI = linkURI;
   }

   /**
    * Get the descriptor of the table data.
    */
   @Override
   public TableDataDescriptor getDescriptor() {
      return new DefaultTableDataDescriptor(this);
   }

   /**
    * The data is held in memory: nothing to release.
    */
   @Override
   public void dispose() {
   }

   /**
    * Write the table: the column types, then the rows, each value as the
    * data string of its column's type (the header row as strings).
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<XEmbeddedTable");

      if(linkURI != null) {
         writer.print(" linkURI=\"" + Tool.escape(linkURI) + "\"");
      }

      writer.println(">");
      writer.print("<types>");

      for(int i = 0; i < types.length; i++) {
         writer.print("<type>" + types[i] + "</type>");
      }

      writer.println("</types>");
      writer.println("<rows>");

      for(int r = 0; r < rows.size(); r++) {
         writer.print("<row>");

         for(int c = 0; c < types.length; c++) {
            Object val = getObject(r, c);

            if(val == null) {
               writer.print("<value null=\"true\"/>");
            }
            else {
               String str = r < getHeaderRowCount() ? val.toString() :
                  Tool.getDataString(val, types[c]);
               writer.print("<value><![CDATA[" +
                  str.replace("]]>", "]]]]><![CDATA[>") + "]]></value>");
            }
         }

         writer.println("</row>");
      }

      writer.println("</rows>");
      writer.println("</XEmbeddedTable>");
   }

   /**
    * Read a table written by writeXML.
    * @param elem the XEmbeddedTable element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      linkURI = Tool.getAttribute(elem, "linkURI");
      NodeList tnodes = Tool.getChildNodesByTagName(
         Tool.getChildNodeByTagName(elem, "types"), "type");
      types = new String[tnodes.getLength()];

      for(int i = 0; i < types.length; i++) {
         types[i] = Tool.getValue(tnodes.item(i));
      }

      NodeList rnodes = Tool.getChildNodesByTagName(
         Tool.getChildNodeByTagName(elem, "rows"), "row");
      rows = new Vector();

      for(int r = 0; r < rnodes.getLength(); r++) {
         NodeList vnodes = Tool.getChildNodesByTagName(rnodes.item(r), "value");
         Object[] row = new Object[types.length];

         for(int c = 0; c < row.length && c < vnodes.getLength(); c++) {
            Element vnode = (Element) vnodes.item(c);

            if(!"true".equals(Tool.getAttribute(vnode, "null"))) {
               String str = Tool.getValue(vnode);
               str = str == null ? "" : str;
               row[c] = r == 0 ? str : Tool.getData(types[c], str);
            }
         }

         rows.add(row);
      }
   }

   /**
    * Write the table in binary form: the link (flagged), the column types,
    * the row count, then each value as a null flag and its data string.
    */
   public void writeData(DataOutputStream output) throws IOException {
      output.writeBoolean(linkURI == null);

      if(linkURI != null) {
         output.writeUTF(linkURI);
      }

      output.writeInt(types.length);

      for(int i = 0; i < types.length; i++) {
         output.writeUTF(types[i]);
      }

      output.writeInt(rows.size());

      for(int r = 0; r < rows.size(); r++) {
         for(int c = 0; c < types.length; c++) {
            Object val = getObject(r, c);
            output.writeBoolean(val == null);

            if(val != null) {
               output.writeUTF(r < getHeaderRowCount() ? val.toString() :
                  Tool.getDataString(val, types[c]));
            }
         }
      }
   }

   /**
    * Clone the table: the rows and types are copied, not the values.
    */
   @Override
   public Object clone() {
      try {
         XEmbeddedTable table = (XEmbeddedTable) super.clone();
         table.types = types.clone();
         table.rows = new Vector();

         for(int i = 0; i < rows.size(); i++) {
            table.rows.add(((Object[]) rows.get(i)).clone());
         }

         table.identifiers = (XIdentifierContainer) identifiers.clone();
         table.identifiers.setTable(table);
         return table;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private String[] types;
   private Vector rows;
   private String linkURI;
   private XIdentifierContainer identifiers = new XIdentifierContainer(this);
}
