package fendato.report;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import fendato.uql.XTable;

/**
 * A table lens is the data and the presentation attributes of a table: cell
 * values, header and trailer rows and columns, borders, colors, fonts,
 * alignments, spans and sizes. A row or column index of -1 stands for the
 * top or left edge of the table in border calls. A lens is also a query
 * result table (XTable), so query code reads it like any other result.
 */
public interface TableLens extends XTable {
   /**
    * Check if there are more rows at or after the row. Lenses that load
    * rows on demand may block until the row is available.
    * @param row row index.
    * @return true if the row exists.
    */
   public boolean moreRows(int row);

   /**
    * Get the number of rows, or -1 if not known yet.
    */
   public int getRowCount();

   /**
    * Get the number of columns.
    */
   public int getColCount();

   /**
    * Get the number of header rows.
    */
   public int getHeaderRowCount();

   /**
    * Get the number of header columns.
    */
   public int getHeaderColCount();

   /**
    * Get the number of trailer rows.
    */
   public int getTrailerRowCount();

   /**
    * Get the number of trailer columns.
    */
   public int getTrailerColCount();

   /**
    * Get the value of a cell.
    */
   public Object getObject(int r, int c);

   /**
    * Set the value of a cell.
    */
   public void setObject(int r, int c, Object val);

   /**
    * Get the value class of a column.
    */
   public Class getColType(int col);

   /**
    * Get the row height in pixels, -1 to use the natural height.
    */
   public int getRowHeight(int row);

   /**
    * Get the column width in pixels, -1 to use the natural width.
    */
   public int getColWidth(int col);

   /**
    * Get the border style below a cell (row -1 is the top edge).
    */
   public int getRowBorder(int r, int c);

   /**
    * Get the border style on the right of a cell (column -1 is the left
    * edge).
    */
   public int getColBorder(int r, int c);

   /**
    * Get the color of the border below a cell.
    */
   public Color getRowBorderColor(int r, int c);

   /**
    * Get the color of the border on the right of a cell.
    */
   public Color getColBorderColor(int r, int c);

   /**
    * Get the cell insets.
    */
   public Insets getInsets(int r, int c);

   /**
    * Get the span of a cell (columns as width, rows as height), null if the
    * cell doesn't span.
    */
   public Dimension getSpan(int r, int c);

   /**
    * Get the alignment of a cell, StyleConstants H_* or'ed with V_*.
    */
   public int getAlignment(int r, int c);

   /**
    * Get the font of a cell.
    */
   public Font getFont(int r, int c);

   /**
    * Check if the text of a cell wraps.
    */
   public boolean isLineWrap(int r, int c);

   /**
    * Get the foreground color of a cell.
    */
   public Color getForeground(int r, int c);

   /**
    * Get the background color of a cell.
    */
   public Color getBackground(int r, int c);

   /**
    * Get the data descriptor of the table.
    */
   public TableDataDescriptor getDescriptor();

   /**
    * Get the identifier of a column, null if none is set.
    */
   public String getColumnIdentifier(int col);

   /**
    * Set the identifier of a column.
    */
   public void setColumnIdentifier(int col, String identifier);

   /**
    * Check if the table carries format meta info.
    */
   public boolean containsFormat();

   /**
    * Check if the table carries drill meta info.
    */
   public boolean containsDrill();

   /**
    * Get the drill info of a cell: the drill paths it links to, null if it
    * has none (a table carries none unless it says so in containsDrill).
    */
   public default fendato.uql.XDrillInfo getXDrillInfo(int row, int col) {
      return null;
   }

   /**
    * Get the format the data of a cell comes with from its source, null if
    * it has none (a table carries none unless it says so in containsFormat).
    */
   public default java.text.Format getDefaultFormat(int row, int col) {
      return null;
   }

   /**
    * Add a listener told when the data of the table changes.
    */
   public void addChangeListener(fendato.report.event.TableChangeListener listener);

   /**
    * Remove a change listener.
    */
   public void removeChangeListener(fendato.report.event.TableChangeListener listener);

   /**
    * Release the resources of the table.
    */
   public void dispose();
}
