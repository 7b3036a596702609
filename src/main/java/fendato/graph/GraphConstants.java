package fendato.graph;

import java.awt.Color;
import java.awt.Font;

/**
 * GraphConstants holds the defaults of the texts and lines of a graph.
 */
public interface GraphConstants {
   /**
    * The font of a text of a graph without a font of its own.
    */
   public static final Font DEFAULT_TEXT_FONT = new Font("Dialog", Font.PLAIN, 10);
   /**
    * The color of a line of a graph without a color of its own.
    */
   public static final Color DEFAULT_LINE_COLOR = new Color(0x333333);
}
