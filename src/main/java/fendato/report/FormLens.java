package fendato.report;

import java.awt.Color;
import java.awt.Font;

/**
 * The content of a form element: fields, each with a label, laid out a
 * number of fields per row.
 */
public interface FormLens {
   /**
    * Get the number of fields.
    */
   public int getFieldCount();

   /**
    * Get the number of fields on a row.
    */
   public int getFieldPerRow();

   /**
    * Get the label of a field.
    */
   public Object getLabel(int idx);

   /**
    * Get the value of a field.
    */
   public Object getField(int idx);

   /**
    * Get the width in pixels of a column (labels and fields alternate),
    * -1 for the natural width.
    */
   public int getWidth(int col);

   /**
    * Get the line style under the fields.
    */
   public int getUnderline();

   /**
    * Get the font of a label.
    */
   public Font getLabelFont(int idx);

   /**
    * Get the foreground of a label.
    */
   public Color getLabelForeground(int idx);

   /**
    * Get the background of a label.
    */
   public Color getLabelBackground(int idx);

   /**
    * Get the font of a field.
    */
   public Font getFont(int idx);

   /**
    * Get the foreground of a field.
    */
   public Color getForeground(int idx);

   /**
    * Get the background of a field.
    */
   public Color getBackground(int idx);
}
