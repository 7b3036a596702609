package fendato.report.io.excel;

import fendato.report.Hyperlink;
import fendato.report.StyleConstants;
import fendato.report.StyleFont;
import fendato.report.filter.Formula;

import java.awt.Color;
import java.text.Format;

/**
 * A text laid on a range of cells of the sheet (merged when it spans more
 * than one cell), with its font, colors, alignment, borders, format and
 * formula, as ExcelBuilder.portMultiCellText writes it.
 */
public class MultiCellText {
   /**
    * Create a text of the content.
    */
   public MultiCellText(String content) {
      this.content = content == null ? "" : content;
   }

   /**
    * Get the text.
    */
   public String getContent() {
      return content;
   }

   /**
    * Get the first row of the range.
    */
   public int getRowTop() {
      return rowTop;
   }

   /**
    * Set the first row of the range.
    */
   public void setRowTop(int rowTop) {
      this.rowTop = rowTop;
   }

   /**
    * Get the row after the range.
    */
   public int getRowBottom() {
      return rowBottom;
   }

   /**
    * Set the row after the range.
    */
   public void setRowBottom(int rowBottom) {
      this.rowBottom = rowBottom;
   }

   /**
    * Get the first column of the range.
    */
   public int getColLeft() {
      return colLeft;
   }

   /**
    * Set the first column of the range.
    */
   public void setColLeft(int colLeft) {
      this.colLeft = colLeft;
   }

   /**
    * Get the column after the range.
    */
   public int getColRight() {
      return colRight;
   }

   /**
    * Set the column after the range.
    */
   public void setColRight(int colRight) {
      this.colRight = colRight;
   }

   /**
    * Get the font.
    */
   public StyleFont getFont() {
      return font;
   }

   /**
    * Set the font.
    */
   public void setFont(StyleFont font) {
      this.font = font;
   }

   /**
    * Get the text color.
    */
   public Color getForeground() {
      return foreground;
   }

   /**
    * Get the background color, null for none.
    */
   public Color getBackground() {
      return background;
   }

   /**
    * Set the text and background colors.
    */
   public void setColor(Color foreground, Color background) {
      this.foreground = foreground;
      this.background = background;
   }

   /**
    * Get the fill pattern of the background (1 solid).
    */
   public int getFill() {
      return fill;
   }

   /**
    * Set the fill pattern of the background.
    */
   public void setFill(int fill) {
      this.fill = fill;
   }

   /**
    * Set the alignment, in the H_* and V_* flags of StyleConstants.
    */
   public void setAlign(int align) {
      this.align = align;
   }

   /**
    * Get the horizontal alignment in Excel's codes (0 general, 1 left,
    * 2 center, 3 right, 5 justified).
    */
   public int getAlign() {
      if(justify) {
         return 5;
      }
      else if((align & StyleConstants.H_CENTER) != 0) {
         return 2;
      }
      else if((align & StyleConstants.H_RIGHT) != 0) {
         return 3;
      }
      else if((align & StyleConstants.H_LEFT) != 0) {
         return 1;
      }

      return 0;
   }

   /**
    * Get the vertical alignment in Excel's codes (0 top, 1 center, 2 bottom,
    * 4 distributed).
    */
   public int getVAlign() {
      if(distributed) {
         return 4;
      }
      else if((align & StyleConstants.V_TOP) != 0) {
         return 0;
      }
      else if((align & StyleConstants.V_CENTER) != 0) {
         return 1;
      }

      return 2;
   }

   /**
    * Check if the text is justified.
    */
   public boolean isJustify() {
      return justify;
   }

   /**
    * Set if the text is justified.
    */
   public void setJustify(boolean justify) {
      this.justify = justify;
   }

   /**
    * Check if the lines are distributed over the height.
    */
   public boolean isDistributed() {
      return distributed;
   }

   /**
    * Set if the lines are distributed over the height.
    */
   public void setDistributed(boolean distributed) {
      this.distributed = distributed;
   }

   /**
    * Check if the text wraps.
    */
   public boolean isWrapped() {
      return wrapped;
   }

   /**
    * Set if the text wraps.
    */
   public void setWrapped(boolean wrapped) {
      this.wrapped = wrapped;
   }

   /**
    * Get the rotation in degrees.
    */
   public int getRotation() {
      return rotation;
   }

   /**
    * Set the rotation in degrees.
    */
   public void setRotation(int rotation) {
      this.rotation = rotation;
   }

   /**
    * Get the format of the value, null for none.
    */
   public Format getFormat() {
      return format;
   }

   /**
    * Set the format of the value.
    */
   public void setFormat(Format format) {
      this.format = format;
   }

   /**
    * Get the formula of the cell, null for none.
    */
   public Formula getFormula() {
      return formula;
   }

   /**
    * Set the formula of the cell.
    */
   public void setFormula(Formula formula) {
      this.formula = formula;
   }

   /**
    * Get the rows the formula is taken over.
    */
   public FormulaScope getScope() {
      return scope;
   }

   /**
    * Set the rows the formula is taken over.
    */
   public void setScope(FormulaScope scope) {
      this.scope = scope;
   }

   /**
    * Get the hyperlink of the text, null for none.
    */
   public Hyperlink.Ref getHyperlink() {
      return hyperlink;
   }

   /**
    * Set the hyperlink of the text.
    */
   public void setHyperlink(Hyperlink.Ref hyperlink) {
      this.hyperlink = hyperlink;
   }

   /**
    * Get the top border style.
    */
   public int getTopBorder() {
      return topBorder;
   }

   /**
    * Get the top border color.
    */
   public Color getTopColor() {
      return topColor;
   }

   /**
    * Set the top border.
    */
   public void setTopBorder(int style, Color color) {
      topBorder = style;
      topColor = color;
   }

   /**
    * Get the bottom border style.
    */
   public int getBottomBorder() {
      return bottomBorder;
   }

   /**
    * Get the bottom border color.
    */
   public Color getBottomColor() {
      return bottomColor;
   }

   /**
    * Set the bottom border.
    */
   public void setBottomBorder(int style, Color color) {
      bottomBorder = style;
      bottomColor = color;
   }

   /**
    * Get the left border style.
    */
   public int getLeftBorder() {
      return leftBorder;
   }

   /**
    * Get the left border color.
    */
   public Color getLeftColor() {
      return leftColor;
   }

   /**
    * Set the left border.
    */
   public void setLeftBorder(int style, Color color) {
      leftBorder = style;
      leftColor = color;
   }

   /**
    * Get the right border style.
    */
   public int getRightBorder() {
      return rightBorder;
   }

   /**
    * Get the right border color.
    */
   public Color getRightColor() {
      return rightColor;
   }

   /**
    * Set the right border.
    */
   public void setRightBorder(int style, Color color) {
      rightBorder = style;
      rightColor = color;
   }

   private String content;
   private int rowTop, rowBottom, colLeft, colRight;
   private StyleFont font;
   private Color foreground = Color.black;
   private Color background;
   private int fill = 0;
   private int align = 0;
   private boolean justify, distributed, wrapped;
   private int rotation = 0;
   private Format format;
   private Formula formula;
   private FormulaScope scope;
   private Hyperlink.Ref hyperlink;
   private int topBorder, bottomBorder, leftBorder, rightBorder;
   private Color topColor, bottomColor, leftColor, rightColor;
}
