package fendato.report.filter;

/**
 * A highlight of a text value or a table cell.
 */
public class TextHighlight extends Highlight {
   /**
    * Saved with type "text".
    */
   @Override
   protected String getType() {
      return "text";
   }
}
