package fendato.report;

import java.awt.Insets;

/**
 * A text in a box with borders.
 */
public interface TextBoxElement extends TextElement {
   /**
    * Get the margin.
    */
   public Insets getMargin();

   /**
    * Set the margin.
    */
   public void setMargin(Insets margin);

   /**
    * Set the padding inside the border.
    */
   public void setPadding(Insets padding);

   /**
    * Set the line style of all borders.
    */
   public void setBorder(int border);

   /**
    * Set the line style of each border.
    */
   public void setBorders(Insets borders);

   /**
    * Set the alignment of the text in the box.
    */
   public void setTextAlignment(int align);

   /**
    * Get how text wraps around the box, one of the ReportSheet WRAP_* modes.
    */
   public int getWrapping();
}
