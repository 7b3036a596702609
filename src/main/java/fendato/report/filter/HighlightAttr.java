package fendato.report.filter;

import java.awt.Color;
import java.awt.Font;

/**
 * A named highlight: the font and colors given to what matches its
 * conditions.
 */
public interface HighlightAttr extends Cloneable {
   /**
    * Get the highlight name.
    */
   public String getName();

   /**
    * Get the font of the highlighted text, null to keep the font.
    */
   public Font getFont();

   /**
    * Get the foreground of the highlighted text, null to keep it.
    */
   public Color getForeground();

   /**
    * Get the background of the highlighted text, null to keep it.
    */
   public Color getBackground();
}
