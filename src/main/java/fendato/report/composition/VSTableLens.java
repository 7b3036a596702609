package fendato.report.composition;

import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.lens.AbstractTableLens;
import fendato.uql.viewsheet.VSFormat;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

/**
 * VSTableLens is the table of a viewsheet table or crosstab assembly as it
 * is shown and exported: the cells of its base table, with the format of
 * each cell as a viewsheet format, and the window of rows (start and count)
 * sent to the client.
 */
public class VSTableLens extends AbstractTableLens implements TableFilter {
   /**
    * Create a viewsheet table lens.
    * @param table the base table.
    */
   public VSTableLens(TableLens table) {
      this.table = table;
   }

   /**
    * Get the base table.
    */
   @Override
   public TableLens getTable() {
      return table;
   }

   /**
    * Set the base table.
    */
   @Override
   public void setTable(TableLens table) {
      this.table = table;
   }

   /**
    * Nothing is cached, so there is nothing to clear.
    */
   @Override
   public void invalidate() {
   }

   /**
    * Get the row of the base table; the rows are the same.
    */
   @Override
   public int getBaseRowIndex(int row) {
      return row;
   }

   /**
    * Get the column of the base table; the columns are the same.
    */
   @Override
   public int getBaseColIndex(int col) {
      return col;
   }

   /**
    * Get the first row sent to the client.
    */
   public int getStart() {
      return start;
   }

   /**
    * Set the first row sent to the client.
    */
   public void setStart(int start) {
      this.start = start;
   }

   /**
    * Get the count of rows sent to the client.
    */
   public int getCount() {
      return count;
   }

   /**
    * Set the count of rows sent to the client.
    */
   public void setCount(int count) {
      this.count = count;
   }

   /**
    * Get the format of a cell, made of the cell's colors, font, alignment,
    * wrapping and span.
    * @param r the row.
    * @param c the column.
    */
   public VSFormat getFormat(int r, int c) {
      VSFormat fmt = new VSFormat();
      fmt.setBackground(getBackground(r, c));
      fmt.setForeground(getForeground(r, c));
      fmt.setFont(getFont(r, c));
      fmt.setAlignment(getAlignment(r, c));
      fmt.setWrapping(isLineWrap(r, c));
      fmt.setSpan(getSpan(r, c));
      return fmt;
   }

   /**
    * Get the text of a cell: its value as a string, or an empty string for
    * an empty cell.
    * @param r the row.
    * @param c the column.
    */
   public String getText(int r, int c) {
      Object obj = getObject(r, c);
      return obj == null ? "" : Tool.toString(obj);
   }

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

   private TableLens table;
   private int start;
   private int count;
}
