package fendato.report.internal.table;

import java.io.Serializable;

/**
 * A target (table of contents entry) in a table: the row of a group, the
 * text shown in the table of contents, and the heading level.
 */
public class TableTarget implements Serializable {
   /**
    * Create a target.
    * @param text the entry text.
    * @param level the heading level (1 for the top level).
    * @param row the table row.
    */
   public TableTarget(String text, short level, int row) {
      this.text = text;
      this.level = level;
      this.row = row;
   }

   /**
    * Get the entry text.
    */
   public String getText() {
      return text;
   }

   /**
    * Get the heading level.
    */
   public short getLevel() {
      return level;
   }

   /**
    * Get the table row.
    */
   public int getRow() {
      return row;
   }

   private String text;
   private short level;
   private int row;
}
