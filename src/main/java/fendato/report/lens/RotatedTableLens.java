/*
 * Presents a base table transposed: cell (r, c) reads and writes base cell (c, r), and header,
 * trailer, border, insets, span, alignment, font and color queries swap row and column the same
 * way. The row count is the base column count. The column count walks moreRows over the base table
 * on every call. Column types, identifiers, row heights and column widths are not carried over.
 */
package fendato.report.lens;

import fendato.report.TableLens;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

/**
 * A table turned on its side: rows become columns and columns rows; header
 * rows become header columns.
 */
public class RotatedTableLens extends AttributeTableLens {
   /**
    * Rotate a table.
    */
   public RotatedTableLens(TableLens table) {
      super(table);
   }

   /**
    * Counts base rows by probing moreRows from 0 upward, so it works even when the base reports no
    * fixed row count; with rows 0 to 4 present and moreRows(5) false the result is 5.
    */
   private int baseRows() {
      int n = 0;

      while(table.moreRows(n)) {
         n++;
      }

      return n;
   }

   @Override
   public boolean moreRows(int row) {
      return row < table.getColCount();
   }

   @Override
   public int getRowCount() {
      return table.getColCount();
   }

   @Override
   public int getColCount() {
      return baseRows();
   }

   @Override
   public int getHeaderRowCount() {
      return table.getHeaderColCount();
   }

   @Override
   public int getHeaderColCount() {
      return table.getHeaderRowCount();
   }

   @Override
   public int getTrailerRowCount() {
      return table.getTrailerColCount();
   }

   @Override
   public int getTrailerColCount() {
      return table.getTrailerRowCount();
   }

   @Override
   public int getBaseRowIndex(int row) {
      return -1;
   }

   @Override
   public int getBaseColIndex(int col) {
      return -1;
   }

   @Override
   public Object getObject(int r, int c) {
      return table.getObject(c, r);
   }

   @Override
   public void setObject(int r, int c, Object val) {
      table.setObject(c, r, val);
   }

   @Override
   public Class getColType(int col) {
      // A base column's type and identifier describe what is now a row, so every column reports
      // Object and no identifier.
      return Object.class;
   }

   @Override
   public String getColumnIdentifier(int col) {
      return null;
   }

   @Override
   public int getRowHeight(int row) {
      return -1;
   }

   @Override
   public int getColWidth(int col) {
      return -1;
   }

   @Override
   public int getRowBorder(int r, int c) {
      // A horizontal border here lies between base columns, so the base's column border is read
      // with the indices swapped.
      return table.getColBorder(c, r);
   }

   @Override
   public int getColBorder(int r, int c) {
      return table.getRowBorder(c, r);
   }

   @Override
   public Color getRowBorderColor(int r, int c) {
      return table.getColBorderColor(c, r);
   }

   @Override
   public Color getColBorderColor(int r, int c) {
      return table.getRowBorderColor(c, r);
   }

   @Override
   public Insets getInsets(int r, int c) {
      return table.getInsets(c, r);
   }

   @Override
   public Dimension getSpan(int r, int c) {
      // Width and height trade places too: a base span of width 3 and height 2 becomes width 2 and
      // height 3, and null stays null.
      Dimension span = table.getSpan(c, r);
      return span == null ? null : new Dimension(span.height, span.width);
   }

   @Override
   public int getAlignment(int r, int c) {
      return table.getAlignment(c, r);
   }

   @Override
   public Font getFont(int r, int c) {
      return table.getFont(c, r);
   }

   @Override
   public boolean isLineWrap(int r, int c) {
      return table.isLineWrap(c, r);
   }

   @Override
   public Color getForeground(int r, int c) {
      return table.getForeground(c, r);
   }

   @Override
   public Color getBackground(int r, int c) {
      return table.getBackground(c, r);
   }

   @Override
   public fendato.report.TableDataDescriptor getDescriptor() {
      if(descriptor == null) {
         // Built once, over this rotated table, so its header rows follow getHeaderRowCount here,
         // which is the base's header column count.
         descriptor = new DefaultTableDataDescriptor(this);
      }

      return descriptor;
   }
}
