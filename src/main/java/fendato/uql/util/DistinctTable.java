package fendato.uql.util;

import fendato.uql.XMetaInfo;
import fendato.uql.XTableNode;

import java.util.Vector;

/**
 * DistinctTable is a table that discard the same rows in an XTableNode. 
 *
 *
 */
public class DistinctTable extends XTableNode {
   /**
    * Create a distinct table.
	* @param table the table to be distinct.
    */
   public DistinctTable(XTableNode table) {
      this.table = table;
   }

   /**
    * Move to next row.
    * @return true if move succeeded, false if gone past end.
    */
   public boolean next() {
	   if(!table.next()) {
         return false;
	   }

	   // The row key is each cell's string form, prefixed by its length, joined in column order.
	   // A null cell appears as "null".
	   String content = getRowContent(table);

       // Rows whose key was already returned are skipped, so only the first occurrence of a row is
       // kept.
       while(rows.contains(content)) {
	      if(!table.next()) {
		     return false;
	      }

	      content = getRowContent(table);
	   }

	   // The key is recorded only for rows that are returned.
	   rows.add(content);

	   return true;
   }

   /**
    * Get the number of columns in the table.
    * @return number of columns.
    */
   public int getColCount() {
      return table.getColCount();
   }

   /**
    * Get the name of a specified column.
    * @param col zero based column index.
    * @return name of specified column.
    */
   public String getName(int col) {
      return table.getName(col);
   }

   /**
    * Get the type of a specified column.
    * @param col zero based column index.
    * @return type of specified column.
    */
   public Class getType(int col) {
      return table.getType(col);
   }

   /**
    * Get the data value for a specified cell.
    * @param col zero based column index.
    */
   public Object getObject(int col) {
      return table.getObject(col);
   }

   /**
    * Get the XMetaInfo object for a specified column.
    * @param col zero based column index.
    */
   public XMetaInfo getXMetaInfo(int col) {
      return table.getXMetaInfo(col);
   }

   /**
    * Reset the table position so that it can be iterated through again.
    * @return true if rewound, false if cannot rewind.
    */
   public boolean rewind() {
      boolean rewound = table.rewind();

      // rows seen before the rewind must not be skipped on the next pass
      if(rewound) {
         rows.clear();
      }

      return rewound;
   }

   /**
    * Check if this table can be rewind.
    * @return true if rewindable, false otherwise.
    */
   public boolean isRewindable() {
      return table.isRewindable();
   }

   private String getRowContent(XTableNode table) {
      StringBuffer rows = new StringBuffer("");

	  for(int i = 0; i < table.getColCount(); i++) {
	     String cell = String.valueOf(table.getObject(i));
	     rows.append(cell.length()).append(':').append(cell);
	  }

	  return rows.toString();
   }

   private XTableNode table;
   /**
    * Holds one key for each distinct row returned since the last rewind, so it grows with the
    * number of distinct rows.
    */
   private Vector rows = new Vector();
}
