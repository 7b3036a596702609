package fendato.report.style;

import fendato.report.TableLens;

/**
 * A table style of the style library: a named style a user defines and
 * saves with the library (LibManager), as opposed to the predefined styles
 * of this package that are found by class name. It is written to a template
 * by its name.
 */
public class XTableStyle extends TableStyle {
   /**
    * Create a style without a table.
    */
   public XTableStyle() {
      super();
   }

   /**
    * Create a style applied to a table.
    */
   public XTableStyle(TableLens table) {
      super(table);
   }

   /**
    * A library style without attributes of its own passes the table's
    * attributes through.
    */
   @Override
   protected TableLens createStyle(TableLens table) {
      return new Transparent();
   }
}
