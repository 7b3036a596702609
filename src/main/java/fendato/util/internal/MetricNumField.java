package fendato.util.internal;

import fendato.util.Catalog;

/**
 * A number field of a length, in inches, the unit the report scripts take
 * sizes and margins in.
 */
public class MetricNumField extends NumField {
   /**
    * Create a length field.
    * @param columns the width in columns.
    */
   public MetricNumField(int columns) {
      super(columns, false);
   }

   /**
    * Get the label of the unit of the field.
    */
   public String getLabel() {
      return Catalog.getString("inches");
   }
}
