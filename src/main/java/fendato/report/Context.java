package fendato.report;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

/**
 * The current presentation attributes of a sheet or an element: alignment,
 * indent, tab stops, wrapping, line spacing, font and colors. A sheet saves
 * its context under a name and restores it later; composite elements hand a
 * context to their lens, which sets the attributes of the next element in
 * it.
 */
public class Context implements Serializable, Cloneable {
   /**
    * Take the current attributes of a sheet.
    */
   public Context(ReportSheet sheet) {
      this.sheet = sheet;
      alignment = sheet.getCurrentAlignment();
      indent = sheet.getCurrentIndent();
      tabStops = sheet.getCurrentTabStops();
      wrapping = sheet.getCurrentWrapping();
      spacing = sheet.getCurrentLineSpacing();
      font = sheet.getCurrentFont();
      foreground = sheet.getCurrentForeground();
      background = sheet.getCurrentBackground();
      justify = sheet.isCurrentJustify();
   }

   /**
    * Take the attributes of an element.
    */
   public Context(ReportElement elem) {
      alignment = elem.getAlignment();
      indent = elem.getIndent();
      spacing = elem.getSpacing();
      font = elem.getFont();
      foreground = elem.getForeground();
      background = elem.getBackground();
   }

   /**
    * Put the attributes back into the sheet they were taken from.
    */
   public void restore() {
      if(sheet == null) {
         return;
      }

      sheet.setCurrentAlignment(alignment);
      sheet.setCurrentIndent(indent);
      sheet.setCurrentTabStops(tabStops);
      sheet.setCurrentWrapping(wrapping);
      sheet.setCurrentLineSpacing(spacing);
      sheet.setCurrentFont(font);
      sheet.setCurrentForeground(foreground);
      sheet.setCurrentBackground(background);
      sheet.setCurrentJustify(justify);
   }

   /**
    * Get the alignment.
    */
   public int getAlignment() {
      return alignment;
   }

   /**
    * Set the alignment.
    */
   public void setAlignment(int alignment) {
      this.alignment = alignment;
   }

   /**
    * Get the indent in inches.
    */
   public double getIndent() {
      return indent;
   }

   /**
    * Set the indent in inches.
    */
   public void setIndent(double indent) {
      this.indent = indent;
   }

   /**
    * Get the tab stops in inches.
    */
   public double[] getTabStops() {
      return tabStops;
   }

   /**
    * Set the tab stops in inches.
    */
   public void setTabStops(double[] tabStops) {
      this.tabStops = tabStops;
   }

   /**
    * Get the line spacing.
    */
   public int getSpacing() {
      return spacing;
   }

   /**
    * Set the line spacing.
    */
   public void setSpacing(int spacing) {
      this.spacing = spacing;
   }

   /**
    * Get the font.
    */
   public Font getFont() {
      return font;
   }

   /**
    * Set the font.
    */
   public void setFont(Font font) {
      this.font = font;
   }

   /**
    * Get the foreground.
    */
   public Color getForeground() {
      return foreground;
   }

   /**
    * Set the foreground.
    */
   public void setForeground(Color foreground) {
      this.foreground = foreground;
   }

   /**
    * Get the background.
    */
   public Color getBackground() {
      return background;
   }

   /**
    * Set the background.
    */
   public void setBackground(Color background) {
      this.background = background;
   }

   private transient ReportSheet sheet;
   private int alignment;
   private double indent;
   private double[] tabStops;
   private int wrapping;
   private int spacing;
   private Font font;
   private Color foreground;
   private Color background;
   private boolean justify;
}
