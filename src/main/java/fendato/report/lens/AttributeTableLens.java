package fendato.report.lens;

import fendato.report.TableDataDescriptor;
import fendato.report.TableFilter;
import fendato.report.TableLens;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.text.Format;
import java.util.Hashtable;

/**
 * A table filter that keeps the data of its table and lets the attributes
 * (borders, colors, fonts, alignments, spans, sizes) be set per cell, per
 * row, per column or for the whole table. A cell attribute wins over a row
 * attribute, a row attribute over a column attribute, a column attribute
 * over a table attribute; unset attributes come from the table.
 */
public class AttributeTableLens extends AbstractTableLens implements TableFilter {
   /**
    * Create an attribute lens without a table.
    */
   public AttributeTableLens() {
   }

   /**
    * Create an attribute lens over a table.
    */
   public AttributeTableLens(TableLens table) {
      setTable(table);
   }

   /**
    * Get the table.
    */
   @Override
   public TableLens getTable() {
      return table;
   }

   /**
    * Set the table.
    */
   @Override
   public void setTable(TableLens table) {
      this.table = table;
      descriptor = null;
   }

   /**
    * Nothing is cached.
    */
   @Override
   public void invalidate() {
   }

   /**
    * Rows map one to one.
    */
   @Override
   public int getBaseRowIndex(int row) {
      return row;
   }

   /**
    * Columns map one to one.
    */
   @Override
   public int getBaseColIndex(int col) {
      return col;
   }

   @Override
   public boolean moreRows(int row) {
      return table != null && table.moreRows(row);
   }

   @Override
   public int getRowCount() {
      return table == null ? 0 : table.getRowCount();
   }

   @Override
   public int getColCount() {
      return table == null ? 0 : table.getColCount();
   }

   @Override
   public int getHeaderRowCount() {
      return hrows >= 0 ? hrows : (table == null ? 0 : table.getHeaderRowCount());
   }

   /**
    * Set the number of header rows (-1 takes the table's).
    */
   public void setHeaderRowCount(int n) {
      hrows = n;
   }

   @Override
   public int getHeaderColCount() {
      return hcols >= 0 ? hcols : (table == null ? 0 : table.getHeaderColCount());
   }

   /**
    * Set the number of header columns (-1 takes the table's).
    */
   public void setHeaderColCount(int n) {
      hcols = n;
   }

   @Override
   public int getTrailerRowCount() {
      return trows >= 0 ? trows : (table == null ? 0 : table.getTrailerRowCount());
   }

   /**
    * Set the number of trailer rows (-1 takes the table's).
    */
   public void setTrailerRowCount(int n) {
      trows = n;
   }

   @Override
   public int getTrailerColCount() {
      return tcols >= 0 ? tcols : (table == null ? 0 : table.getTrailerColCount());
   }

   /**
    * Set the number of trailer columns (-1 takes the table's).
    */
   public void setTrailerColCount(int n) {
      tcols = n;
   }

   @Override
   public Object getObject(int r, int c) {
      return table.getObject(r, c);
   }

   /**
    * Get the data of a cell as the base table holds it, before any format.
    */
   public Object getData(int r, int c) {
      return table.getObject(r, c);
   }

   @Override
   public void setObject(int r, int c, Object val) {
      table.setObject(r, c, val);
   }

   @Override
   public Class getColType(int col) {
      // header rows set on this lens are not data of the base table
      return hrows < 0 ? table.getColType(col) : super.getColType(col);
   }

   @Override
   public int getRowHeight(int row) {
      Object val = get(ROW, HEIGHT, row, 0);

      if(val == null) {
         val = get(TABLE, HEIGHT, 0, 0);
      }
      return val != null ? ((Integer) val).intValue() : table.getRowHeight(getAttributeRow(row));
   }

   /**
    * Set the height of all rows in pixels.
    */
   public void setRowHeight(int h) {
      put(TABLE, HEIGHT, 0, 0, Integer.valueOf(h));
   }

   /**
    * Set the height of a row in pixels.
    */
   public void setRowHeight(int row, int h) {
      put(ROW, HEIGHT, row, 0, Integer.valueOf(h));
   }

   @Override
   public int getColWidth(int col) {
      Object val = get(COL, WIDTH, 0, col);
      return val != null ? ((Integer) val).intValue() : table.getColWidth(col);
   }

   /**
    * Set the width of a column in pixels.
    */
   public void setColWidth(int col, int w) {
      put(COL, WIDTH, 0, col, Integer.valueOf(w));
   }

   @Override
   public int getRowBorder(int r, int c) {
      Object val = find(RBORDER, r, c);
      return val != null ? ((Integer) val).intValue() : table.getRowBorder(getAttributeRow(r), c);
   }

   /**
    * Set the border below every cell.
    */
   public void setRowBorder(int style) {
      put(TABLE, RBORDER, 0, 0, Integer.valueOf(style));
   }

   /**
    * Set the border below a row.
    */
   public void setRowBorder(int r, int style) {
      put(ROW, RBORDER, r, 0, Integer.valueOf(style));
   }

   /**
    * Set the border below a cell.
    */
   public void setRowBorder(int r, int c, int style) {
      put(CELL, RBORDER, r, c, Integer.valueOf(style));
   }

   @Override
   public int getColBorder(int r, int c) {
      Object val = find(CBORDER, r, c);
      return val != null ? ((Integer) val).intValue() : table.getColBorder(getAttributeRow(r), c);
   }

   /**
    * Set the border on the right of every cell.
    */
   public void setColBorder(int style) {
      put(TABLE, CBORDER, 0, 0, Integer.valueOf(style));
   }

   /**
    * Set the border on the right of a column.
    */
   public void setColBorder(int c, int style) {
      put(COL, CBORDER, 0, c, Integer.valueOf(style));
   }

   /**
    * Set the border on the right of a cell.
    */
   public void setColBorder(int r, int c, int style) {
      put(CELL, CBORDER, r, c, Integer.valueOf(style));
   }

   @Override
   public Color getRowBorderColor(int r, int c) {
      Object val = find(RCOLOR, r, c);
      return val != null ? (Color) val : table.getRowBorderColor(getAttributeRow(r), c);
   }

   /**
    * Set the color of all row borders.
    */
   public void setRowBorderColor(Color color) {
      put(TABLE, RCOLOR, 0, 0, color);
   }

   /**
    * Set the color of the border below a row.
    */
   public void setRowBorderColor(int r, Color color) {
      put(ROW, RCOLOR, r, 0, color);
   }

   /**
    * Set the color of the border below a cell.
    */
   public void setRowBorderColor(int r, int c, Color color) {
      put(CELL, RCOLOR, r, c, color);
   }

   @Override
   public Color getColBorderColor(int r, int c) {
      Object val = find(CCOLOR, r, c);
      return val != null ? (Color) val : table.getColBorderColor(getAttributeRow(r), c);
   }

   /**
    * Set the color of all column borders.
    */
   public void setColBorderColor(Color color) {
      put(TABLE, CCOLOR, 0, 0, color);
   }

   /**
    * Set the color of the border on the right of a column.
    */
   public void setColBorderColor(int c, Color color) {
      put(COL, CCOLOR, 0, c, color);
   }

   /**
    * Set the color of the border on the right of a cell.
    */
   public void setColBorderColor(int r, int c, Color color) {
      put(CELL, CCOLOR, r, c, color);
   }

   @Override
   public Insets getInsets(int r, int c) {
      Object val = find(INSETS, r, c);
      return val != null ? (Insets) val : table.getInsets(getAttributeRow(r), c);
   }

   /**
    * Set the insets of all cells.
    */
   public void setInsets(Insets insets) {
      put(TABLE, INSETS, 0, 0, insets);
   }

   /**
    * Set the insets of a cell.
    */
   public void setInsets(int r, int c, Insets insets) {
      put(CELL, INSETS, r, c, insets);
   }

   @Override
   public Dimension getSpan(int r, int c) {
      Object val = get(CELL, SPAN, r, c);
      return val != null ? (Dimension) val : table.getSpan(getAttributeRow(r), c);
   }

   /**
    * Set the span of a cell (columns as width, rows as height).
    */
   public void setSpan(int r, int c, Dimension span) {
      put(CELL, SPAN, r, c, span);
   }

   @Override
   public int getAlignment(int r, int c) {
      Object val = find(ALIGN, r, c);
      return val != null ? ((Integer) val).intValue() : table.getAlignment(getAttributeRow(r), c);
   }

   /**
    * Set the alignment of all cells.
    */
   public void setAlignment(int align) {
      put(TABLE, ALIGN, 0, 0, Integer.valueOf(align));
   }

   /**
    * Set the alignment of a row.
    */
   public void setRowAlignment(int r, int align) {
      put(ROW, ALIGN, r, 0, Integer.valueOf(align));
   }

   /**
    * Set the alignment of a column.
    */
   public void setColAlignment(int c, int align) {
      put(COL, ALIGN, 0, c, Integer.valueOf(align));
   }

   /**
    * Set the alignment of a cell.
    */
   public void setAlignment(int r, int c, int align) {
      put(CELL, ALIGN, r, c, Integer.valueOf(align));
   }

   /**
    * Get the format this lens gives the values of a cell, null if it gives
    * none (the Excel export writes it as the cell's number format).
    */
   public Format getFormat(int r, int c) {
      return null;
   }

   @Override
   public Font getFont(int r, int c) {
      Object val = find(FONT, r, c);
      return val != null ? (Font) val : table.getFont(getAttributeRow(r), c);
   }

   /**
    * Set the font of the whole table.
    */
   public void setFont(Font font) {
      put(TABLE, FONT, 0, 0, font);
   }

   /**
    * Set the font of a row.
    */
   public void setRowFont(int r, Font font) {
      put(ROW, FONT, r, 0, font);
   }

   /**
    * Set the font of a column.
    */
   public void setColFont(int c, Font font) {
      put(COL, FONT, 0, c, font);
   }

   /**
    * Set the font of a cell.
    */
   public void setFont(int r, int c, Font font) {
      put(CELL, FONT, r, c, font);
   }

   @Override
   public boolean isLineWrap(int r, int c) {
      Object val = find(WRAP, r, c);
      return val != null ? ((Boolean) val).booleanValue() : table.isLineWrap(getAttributeRow(r), c);
   }

   /**
    * Set the line wrap of all cells.
    */
   public void setLineWrap(boolean wrap) {
      put(TABLE, WRAP, 0, 0, Boolean.valueOf(wrap));
   }

   /**
    * Set the line wrap of a row.
    */
   public void setRowLineWrap(int r, boolean wrap) {
      put(ROW, WRAP, r, 0, Boolean.valueOf(wrap));
   }

   /**
    * Set the line wrap of a column.
    */
   public void setColLineWrap(int c, boolean wrap) {
      put(COL, WRAP, 0, c, Boolean.valueOf(wrap));
   }

   /**
    * Set the line wrap of a cell.
    */
   public void setLineWrap(int r, int c, boolean wrap) {
      put(CELL, WRAP, r, c, Boolean.valueOf(wrap));
   }

   @Override
   public Color getForeground(int r, int c) {
      Object val = find(FG, r, c);
      return val != null ? (Color) val : table.getForeground(getAttributeRow(r), c);
   }

   /**
    * Set the foreground of a row.
    */
   public void setRowForeground(int r, Color color) {
      put(ROW, FG, r, 0, color);
   }

   /**
    * Set the foreground of a column.
    */
   public void setColForeground(int c, Color color) {
      put(COL, FG, 0, c, color);
   }

   /**
    * Set the foreground of a cell.
    */
   public void setForeground(int r, int c, Color color) {
      put(CELL, FG, r, c, color);
   }

   @Override
   public Color getBackground(int r, int c) {
      Object val = find(BG, r, c);
      return val != null ? (Color) val : table.getBackground(getAttributeRow(r), c);
   }

   /**
    * Set the background of a row.
    */
   public void setRowBackground(int r, Color color) {
      put(ROW, BG, r, 0, color);
   }

   /**
    * Set the background of a column.
    */
   public void setColBackground(int c, Color color) {
      put(COL, BG, 0, c, color);
   }

   /**
    * Set the background of a cell.
    */
   public void setBackground(int r, int c, Color color) {
      put(CELL, BG, r, c, color);
   }

   /**
    * Get the attributes set on a cell itself (not on its row, column or the
    * table), by attribute kind.
    */
   public Hashtable getCellAttributes(int r, int c) {
      Hashtable map = new Hashtable();

      for(java.util.Enumeration keys = attrs.keys(); keys.hasMoreElements();) {
         Key key = (Key) keys.nextElement();

         if(key.scope == CELL && key.r == r && key.c == c) {
            map.put(Integer.valueOf(key.attr), attrs.get(key));
         }
      }

      return map;
   }

   /**
    * Replace the attributes set on a cell itself with ones that
    * getCellAttributes returned; null or empty removes them.
    */
   public void setCellAttributes(int r, int c, Hashtable map) {
      for(java.util.Enumeration keys = ((Hashtable) attrs.clone()).keys();
          keys.hasMoreElements();)
      {
         Key key = (Key) keys.nextElement();

         if(key.scope == CELL && key.r == r && key.c == c) {
            attrs.remove(key);
         }
      }

      for(java.util.Enumeration keys = map == null ? null : map.keys();
          keys != null && keys.hasMoreElements();)
      {
         Integer attr = (Integer) keys.nextElement();
         put(CELL, attr.intValue(), r, c, map.get(attr));
      }
   }

   /**
    * Get the row of the table whose attributes a row of this lens takes.
    * Rows map one to one here; filters that move rows map them to their
    * base rows. Negative rows (the top edge) are passed as is.
    */
   protected int getAttributeRow(int r) {
      return r;
   }

   @Override
   public TableDataDescriptor getDescriptor() {
      return table == null ? super.getDescriptor() : table.getDescriptor();
   }

   @Override
   public String getColumnIdentifier(int col) {
      String id = super.getColumnIdentifier(col);
      return id != null || table == null ? id : table.getColumnIdentifier(col);
   }

   @Override
   public boolean containsFormat() {
      return table != null && table.containsFormat();
   }

   @Override
   public boolean containsDrill() {
      return table != null && table.containsDrill();
   }

   @Override
   public void dispose() {
      if(table != null) {
         table.dispose();
      }
   }

   /**
    * Make a copy with its own attribute tables.
    */
   @Override
   public Object clone() {
      AttributeTableLens lens = (AttributeTableLens) super.clone();
      lens.attrs = (Hashtable) attrs.clone();
      return lens;
   }

   /**
    * Find an attribute of a cell: cell, row, column, then table.
    */
   private Object find(int attr, int r, int c) {
      if(attrs.isEmpty()) {
         return null;
      }

      Object val = get(CELL, attr, r, c);

      if(val == null) {
         val = get(ROW, attr, r, 0);
      }

      if(val == null) {
         val = get(COL, attr, 0, c);
      }

      if(val == null) {
         val = get(TABLE, attr, 0, 0);
      }

      return val;
   }

   private Object get(int scope, int attr, int r, int c) {
      return attrs.get(new Key(scope, attr, r, c));
   }

   private void put(int scope, int attr, int r, int c, Object val) {
      Key key = new Key(scope, attr, r, c);

      if(val == null) {
         attrs.remove(key);
      }
      else {
         attrs.put(key, val);
      }
   }

   /**
    * Attribute key.
    */
   private static final class Key implements java.io.Serializable {
      Key(int scope, int attr, int r, int c) {
         this.scope = scope;
         this.attr = attr;
         this.r = r;
         this.c = c;
      }

      public boolean equals(Object obj) {
         if(!(obj instanceof Key)) {
            return false;
         }

         Key k = (Key) obj;
         return k.scope == scope && k.attr == attr && k.r == r && k.c == c;
      }

      public int hashCode() {
         return ((scope * 31 + attr) * 31 + r) * 31 + c;
      }

      int scope, attr, r, c;
   }

   private static final int TABLE = 0, ROW = 1, COL = 2, CELL = 3;
   private static final int HEIGHT = 0, WIDTH = 1, RBORDER = 2, CBORDER = 3,
      RCOLOR = 4, CCOLOR = 5, INSETS = 6, SPAN = 7, ALIGN = 8, FONT = 9,
      WRAP = 10, FG = 11, BG = 12;

   /**
    * The table.
    */
   protected TableLens table;
   private Hashtable attrs = new Hashtable();
   private int hrows = -1, hcols = -1, trows = -1, tcols = -1;
}
