package fendato.report;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

/**
 * Paints a value in a table cell or text in place of its text (bar, check
 * box, bullet ...).
 */
public interface Presenter extends java.io.Serializable {
   /**
    * Paint a value into an area.
    */
   public void paint(Graphics g, Object val, int x, int y, int w, int h);

   /**
    * Get the preferred size of a value.
    */
   public Dimension getPreferredSize(Object val);

   /**
    * Check if the presenter can present a value.
    */
   public boolean isPresenterOf(Object val);

   /**
    * Check if the presenter can present values of a class.
    */
   public boolean isPresenterOf(Class cls);

   /**
    * Check if the presentation fills the whole cell.
    */
   public boolean isFill();

   /**
    * Set the font.
    */
   public void setFont(Font font);

   /**
    * Set the background.
    */
   public void setBackground(Color bg);

   /**
    * Get the name shown to users.
    */
   public String getDisplayName();

   /**
    * Check if the presenter needs the raw value rather than the formatted
    * text.
    */
   public boolean isRawDataRequired();
}
