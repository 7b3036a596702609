package fendato.report.internal;

import fendato.report.ReportElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Shape;

/**
 * The painter of a text area field: a sunken box of a number of rows and
 * columns with its text broken into lines.
 */
public class TextAreaPainter extends FieldPainter {
   /**
    * Create the painter of a text area element.
    */
   public TextAreaPainter(ReportElement elem) {
      super(elem);
   }

   /**
    * Get the value: the text.
    */
   @Override
   public Object getValue() {
      return text;
   }

   /**
    * Set the value: the text.
    */
   @Override
   public void setValue(Object val) {
      setText(val == null ? "" : val.toString());
   }

   /**
    * Get the text.
    */
   public String getText() {
      return text;
   }

   /**
    * Set the text.
    */
   public void setText(String text) {
      this.text = text == null ? "" : text;
   }

   /**
    * Get the number of rows.
    */
   public int getRows() {
      return rows;
   }

   /**
    * Set the number of rows.
    */
   public void setRows(int rows) {
      this.rows = rows;
   }

   /**
    * Get the number of columns, the width in "M" characters.
    */
   public int getCols() {
      return cols;
   }

   /**
    * Set the number of columns.
    */
   public void setCols(int cols) {
      this.cols = cols;
   }

   /**
    * Get the warning shown when the field is required and empty, null for
    * the default warning.
    */
   public String getWarningMessage() {
      return useDefault ? null : warning;
   }

   /**
    * Set the warning shown when the field is required and empty.
    */
   public void setWarningMessage(String warning) {
      this.warning = warning;
   }

   /**
    * Check if the field may be left empty.
    */
   public boolean isOptional() {
      return optional;
   }

   /**
    * Set if the field may be left empty.
    */
   public void setOptional(boolean optional) {
      this.optional = optional;
   }

   /**
    * Check if the default warning is used.
    */
   public boolean isWarningDefault() {
      return useDefault;
   }

   /**
    * Set if the default warning is used.
    */
   public void setWarningDefault(boolean useDefault) {
      this.useDefault = useDefault;
   }

   /**
    * Clear the text.
    */
   @Override
   protected void clearData() {
      text = "";
   }

   /**
    * Get the size of the rows and columns.
    */
   @Override
   public Dimension getPreferredSize() {
      Font font = getFont();

      return new Dimension((int) (Common.stringWidth("M", font) * cols) + 4,
                           (int) (Common.getHeight(font, null) * rows) + 4);
   }

   /**
    * Paint the box and the text.
    */
   @Override
   public void paint(Graphics g, int x, int y, int w, int h) {
      g = transformGraphics(g);
      Shape prev = g.getClip();
      Color fg = elem == null ? null : elem.getForeground();

      g.setColor(fg == null ? Color.black : fg);
      g.setFont(getFont());
      g.clipRect(x + 1, y + 1, w - 2, h - 2);
      Common.paintText(g, text, new Bounds(x + 2, y + 2, w - 4, h - 4), 0, true, false, 0);
      g.setClip(prev);
      g.setColor(Color.gray);
      g.draw3DRect(x, y, w - 2, h - 2, false);
   }

   private Font getFont() {
      return elem != null && elem.getFont() != null ? elem.getFont() : Util.DEFAULT_FONT;
   }

   private String text = "";
   private String warning = null;
   private int rows = 3;
   private int cols = 20;
   private boolean optional = true;
   private boolean useDefault = true;
}
