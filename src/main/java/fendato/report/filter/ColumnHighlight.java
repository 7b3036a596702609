package fendato.report.filter;

/**
 * A highlight of a table row or column.
 */
public class ColumnHighlight extends Highlight {
   /**
    * Saved with type "table".
    */
   @Override
   protected String getType() {
      return "table";
   }
}
