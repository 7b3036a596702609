package fendato.report;

import java.awt.Insets;

/**
 * An element painted by a painter.
 */
public interface PainterElement extends ReportElement {
   /**
    * Get the size in inches, null for the preferred size.
    */
   public Size getSize();

   /**
    * Set the size in inches.
    */
   public void setSize(Size size);

   /**
    * Get the anchor position in inches, null if the painter is in the flow.
    */
   public Position getAnchor();

   /**
    * Set the anchor position in inches.
    */
   public void setAnchor(Position anchor);

   /**
    * Set the layout option.
    */
   public void setLayout(int layout);

   /**
    * Set the margin around the painter.
    */
   public void setMargin(Insets margin);

   /**
    * Set how text wraps around the painter.
    */
   public void setWrapping(int wrapping);

   /**
    * Get the painter of the element.
    */
   public Painter getPainter();

   /**
    * Set the painter of the element.
    */
   public void setPainter(Painter painter);
}
