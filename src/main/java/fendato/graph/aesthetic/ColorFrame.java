package fendato.graph.aesthetic;

import fendato.graph.data.DataSet;

import java.awt.Color;

/**
 * ColorFrame maps the values of a field to the color of the elements of a
 * graph.
 */
public abstract class ColorFrame extends LegendFrame {
   /**
    * Get the color of a value.
    * @param val a value of the field.
    */
   public abstract Color getColor(Object val);

   /**
    * Get the color of a row of a data set: the color of the value of the
    * frame's field in the row, or of the column if the frame has no field.
    * @param data the data set.
    * @param col the column of the element drawn for the row.
    * @param row the row.
    */
   public Color getColor(DataSet data, String col, int row) {
      String field = getField() != null ? getField() : col;
      Object val = field == null || data.indexOfHeader(field) < 0 ||
         row < 0 || row >= data.getRowCount() ? null : data.getData(field, row);

      return getColor(val);
   }
}
