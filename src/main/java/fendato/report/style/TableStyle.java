package fendato.report.style;

import fendato.report.StyleFont;
import fendato.report.TableDataDescriptor;
import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

/**
 * Base of the table styles. A style is a table filter: the data comes from
 * its table, the presentation (borders, colors, fonts, alignment) from the
 * style lens that a subclass creates in createStyle, usually an inner class
 * extending Transparent. Header and trailer rows and columns, and the first
 * and last row and column, can be told apart with isHeaderRowFormat,
 * isTrailerRowFormat, lastRow and the column twins.
 */
public abstract class TableStyle extends AttributeTableLens {
   /**
    * Create a style without a table.
    */
   public TableStyle() {
      super();
   }

   /**
    * Create a style applied to a table.
    */
   public TableStyle(TableLens table) {
      super(table);
   }

   /**
    * Create the lens that gives the attributes of this style.
    * @param table the table the style is applied to.
    */
   protected abstract TableLens createStyle(TableLens table);

   /**
    * Set the table the style is applied to.
    */
   @Override
   public void setTable(TableLens table) {
      super.setTable(table);
      style = null;
   }

   /**
    * Get the name of the style: the set name, else the class name without
    * its package.
    */
   public String getName() {
      if(name != null) {
         return name;
      }

      String cls = getClass().getName();
      return cls.substring(cls.lastIndexOf('.') + 1);
   }

   /**
    * Set the name of the style.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Apply all the attributes of the style and format the first and last
    * rows and columns, as a style does when it is created.
    */
   public void applyDefaultStyle() {
      applyRowBorder = applyColBorder = true;
      applyRowBorderColor = applyColBorderColor = true;
      applyInsets = applyAlignment = applyFont = applyLineWrap = true;
      applyForeground = applyBackground = true;
      fmtFirstRow = fmtFirstCol = fmtLastRow = fmtLastCol = true;
   }

   /**
    * Check if the style sets the row border; if not, the table's is kept.
    */
   public boolean isApplyRowBorder() {
      return applyRowBorder;
   }

   /**
    * Set if the style sets the row border.
    */
   public void setApplyRowBorder(boolean apply) {
      this.applyRowBorder = apply;
   }

   /**
    * Check if the style sets the col border; if not, the table's is kept.
    */
   public boolean isApplyColBorder() {
      return applyColBorder;
   }

   /**
    * Set if the style sets the col border.
    */
   public void setApplyColBorder(boolean apply) {
      this.applyColBorder = apply;
   }

   /**
    * Check if the style sets the row border color; if not, the table's is kept.
    */
   public boolean isApplyRowBorderColor() {
      return applyRowBorderColor;
   }

   /**
    * Set if the style sets the row border color.
    */
   public void setApplyRowBorderColor(boolean apply) {
      this.applyRowBorderColor = apply;
   }

   /**
    * Check if the style sets the col border color; if not, the table's is kept.
    */
   public boolean isApplyColBorderColor() {
      return applyColBorderColor;
   }

   /**
    * Set if the style sets the col border color.
    */
   public void setApplyColBorderColor(boolean apply) {
      this.applyColBorderColor = apply;
   }

   /**
    * Check if the style sets the insets; if not, the table's is kept.
    */
   public boolean isApplyInsets() {
      return applyInsets;
   }

   /**
    * Set if the style sets the insets.
    */
   public void setApplyInsets(boolean apply) {
      this.applyInsets = apply;
   }

   /**
    * Check if the style sets the alignment; if not, the table's is kept.
    */
   public boolean isApplyAlignment() {
      return applyAlignment;
   }

   /**
    * Set if the style sets the alignment.
    */
   public void setApplyAlignment(boolean apply) {
      this.applyAlignment = apply;
   }

   /**
    * Check if the style sets the font; if not, the table's is kept.
    */
   public boolean isApplyFont() {
      return applyFont;
   }

   /**
    * Set if the style sets the font.
    */
   public void setApplyFont(boolean apply) {
      this.applyFont = apply;
   }

   /**
    * Check if the style sets the line wrap; if not, the table's is kept.
    */
   public boolean isApplyLineWrap() {
      return applyLineWrap;
   }

   /**
    * Set if the style sets the line wrap.
    */
   public void setApplyLineWrap(boolean apply) {
      this.applyLineWrap = apply;
   }

   /**
    * Check if the style sets the foreground; if not, the table's is kept.
    */
   public boolean isApplyForeground() {
      return applyForeground;
   }

   /**
    * Set if the style sets the foreground.
    */
   public void setApplyForeground(boolean apply) {
      this.applyForeground = apply;
   }

   /**
    * Check if the style sets the background; if not, the table's is kept.
    */
   public boolean isApplyBackground() {
      return applyBackground;
   }

   /**
    * Set if the style sets the background.
    */
   public void setApplyBackground(boolean apply) {
      this.applyBackground = apply;
   }

   /**
    * Check if the header rows get their own format.
    */
   public boolean isFormatFirstRow() {
      return fmtFirstRow;
   }

   /**
    * Set if the header rows get their own format.
    */
   public void setFormatFirstRow(boolean format) {
      this.fmtFirstRow = format;
   }

   /**
    * Check if the header columns get their own format.
    */
   public boolean isFormatFirstCol() {
      return fmtFirstCol;
   }

   /**
    * Set if the header columns get their own format.
    */
   public void setFormatFirstCol(boolean format) {
      this.fmtFirstCol = format;
   }

   /**
    * Check if the trailer rows get their own format.
    */
   public boolean isFormatLastRow() {
      return fmtLastRow;
   }

   /**
    * Set if the trailer rows get their own format.
    */
   public void setFormatLastRow(boolean format) {
      this.fmtLastRow = format;
   }

   /**
    * Check if the trailer columns get their own format.
    */
   public boolean isFormatLastCol() {
      return fmtLastCol;
   }

   /**
    * Set if the trailer columns get their own format.
    */
   public void setFormatLastCol(boolean format) {
      this.fmtLastCol = format;
   }

   /**
    * Get the style lens, created on first use.
    */
   protected TableLens getStyle() {
      if(style == null) {
         style = createStyle(table);
      }

      return style;
   }

   /**
    * Check if a row is formatted as a header row.
    */
   protected boolean isHeaderRowFormat(int row) {
      return fmtFirstRow && row >= 0 && row < table.getHeaderRowCount();
   }

   /**
    * Check if a column is formatted as a header column.
    */
   protected boolean isHeaderColFormat(int col) {
      return fmtFirstCol && col >= 0 && col < table.getHeaderColCount();
   }

   /**
    * Check if a row is formatted as a trailer row.
    */
   protected boolean isTrailerRowFormat(int row) {
      int n = table.getTrailerRowCount();
      return fmtLastRow && n > 0 && row >= 0 && row > lastRow() - n;
   }

   /**
    * Check if a column is formatted as a trailer column.
    */
   protected boolean isTrailerColFormat(int col) {
      int n = table.getTrailerColCount();
      return fmtLastCol && n > 0 && col >= 0 && col > lastCol() - n;
   }

   /**
    * Get the index of the last row of the table.
    */
   protected int lastRow() {
      int count = table.getRowCount();

      if(count < 0) {
         count = 0;

         while(table.moreRows(count)) {
            count++;
         }
      }

      return count - 1;
   }

   /**
    * Get the index of the last column of the table.
    */
   protected int lastCol() {
      return table.getColCount() - 1;
   }

   /**
    * Create a font with the name and size of a font and another style. A
    * null font stands for the default font.
    */
   protected Font createFont(Font font, int style) {
      if(font == null) {
         return new StyleFont("Dialog", style, 10);
      }

      int xstyle = font.getStyle() & ~(Font.BOLD | Font.ITALIC);
      return new StyleFont(font.getName(), style | xstyle, font.getSize(),
                           font instanceof StyleFont ?
                           ((StyleFont) font).getUnderlineStyle() : THIN_LINE,
                           font instanceof StyleFont ?
                           ((StyleFont) font).getStrikelineStyle() : THIN_LINE);
   }

   @Override
   public int getRowBorder(int r, int c) {
      return applyRowBorder ? getStyle().getRowBorder(r, c) : table.getRowBorder(r, c);
   }

   @Override
   public int getColBorder(int r, int c) {
      return applyColBorder ? getStyle().getColBorder(r, c) : table.getColBorder(r, c);
   }

   @Override
   public Color getRowBorderColor(int r, int c) {
      return applyRowBorderColor ? getStyle().getRowBorderColor(r, c) : table.getRowBorderColor(r, c);
   }

   @Override
   public Color getColBorderColor(int r, int c) {
      return applyColBorderColor ? getStyle().getColBorderColor(r, c) : table.getColBorderColor(r, c);
   }

   @Override
   public Insets getInsets(int r, int c) {
      return applyInsets ? getStyle().getInsets(r, c) : table.getInsets(r, c);
   }

   @Override
   public Dimension getSpan(int r, int c) {
      return getStyle().getSpan(r, c);
   }

   @Override
   public int getAlignment(int r, int c) {
      return applyAlignment ? getStyle().getAlignment(r, c) : table.getAlignment(r, c);
   }

   @Override
   public Font getFont(int r, int c) {
      return applyFont ? getStyle().getFont(r, c) : table.getFont(r, c);
   }

   @Override
   public boolean isLineWrap(int r, int c) {
      return applyLineWrap ? getStyle().isLineWrap(r, c) : table.isLineWrap(r, c);
   }

   @Override
   public Color getForeground(int r, int c) {
      return applyForeground ? getStyle().getForeground(r, c) : table.getForeground(r, c);
   }

   @Override
   public Color getBackground(int r, int c) {
      return applyBackground ? getStyle().getBackground(r, c) : table.getBackground(r, c);
   }

   /**
    * Make a copy that creates its own style lens.
    */
   @Override
   public Object clone() {
      TableStyle copy = (TableStyle) super.clone();
      copy.style = null;
      return copy;
   }

   /**
    * A style lens that passes every attribute and value through from the
    * table of the style. Styles override the attributes they change.
    */
   protected class Transparent extends fendato.report.lens.AbstractTableLens {
      @Override
      public boolean moreRows(int row) {
         return table.moreRows(row);
      }

      @Override
      public int getRowCount() {
         return table.getRowCount();
      }

      @Override
      public int getColCount() {
         return table.getColCount();
      }

      @Override
      public int getHeaderRowCount() {
         return table.getHeaderRowCount();
      }

      @Override
      public int getHeaderColCount() {
         return table.getHeaderColCount();
      }

      @Override
      public int getTrailerRowCount() {
         return table.getTrailerRowCount();
      }

      @Override
      public int getTrailerColCount() {
         return table.getTrailerColCount();
      }

      @Override
      public Object getObject(int r, int c) {
         return table.getObject(r, c);
      }

      @Override
      public Class getColType(int col) {
         return table.getColType(col);
      }

      @Override
      public int getRowHeight(int row) {
         return table.getRowHeight(row);
      }

      @Override
      public int getColWidth(int col) {
         return table.getColWidth(col);
      }

      @Override
      public int getRowBorder(int r, int c) {
         return table.getRowBorder(r, c);
      }

      @Override
      public int getColBorder(int r, int c) {
         return table.getColBorder(r, c);
      }

      @Override
      public Color getRowBorderColor(int r, int c) {
         return table.getRowBorderColor(r, c);
      }

      @Override
      public Color getColBorderColor(int r, int c) {
         return table.getColBorderColor(r, c);
      }

      @Override
      public Insets getInsets(int r, int c) {
         return table.getInsets(r, c);
      }

      @Override
      public Dimension getSpan(int r, int c) {
         return table.getSpan(r, c);
      }

      @Override
      public int getAlignment(int r, int c) {
         return table.getAlignment(r, c);
      }

      @Override
      public Font getFont(int r, int c) {
         return table.getFont(r, c);
      }

      @Override
      public boolean isLineWrap(int r, int c) {
         return table.isLineWrap(r, c);
      }

      @Override
      public Color getForeground(int r, int c) {
         return table.getForeground(r, c);
      }

      @Override
      public Color getBackground(int r, int c) {
         return table.getBackground(r, c);
      }

      @Override
      public TableDataDescriptor getDescriptor() {
         return table.getDescriptor();
      }
   }

   private boolean applyRowBorder = true;
   private boolean applyColBorder = true;
   private boolean applyRowBorderColor = true;
   private boolean applyColBorderColor = true;
   private boolean applyInsets = true;
   private boolean applyAlignment = true;
   private boolean applyFont = true;
   private boolean applyLineWrap = true;
   private boolean applyForeground = true;
   private boolean applyBackground = true;
   private boolean fmtFirstRow = true;
   private boolean fmtFirstCol = true;
   private boolean fmtLastRow = true;
   private boolean fmtLastCol = true;
   private String name;
   private transient TableLens style;
}
