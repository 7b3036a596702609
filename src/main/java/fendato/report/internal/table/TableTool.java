/*
 * Changes the structure and content of a table element definition: it inserts and removes rows and
 * columns, sets and clears spans, bindings and row heights, copies, clears and pastes cell ranges,
 * keeps a binding layout in step with new data, and localizes header and text cells. Most
 * operations take one of two paths. An unbound table whose layout is absent or identical is edited
 * directly in its CalcTableLens, and formulas there are re-indexed when cells shift. Any other
 * table is edited through its FreehandLayout, where getRegionIndex maps a table row to a row of a
 * repeating region. Structural edits take a CellInfo snapshot of the cells past the edit point,
 * make the change, clear the vacated cells and paste the snapshot back shifted by one, so formats,
 * hyperlinks and highlights follow their cells. Most layout edits end in updateLayoutType, which
 * stores the layout on the definition and may change its type.
 */
package fendato.report.internal.table;

import fendato.report.FreehandLayout;
import fendato.report.Hyperlink;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableDataDescriptor;
import fendato.report.TableDataPath;
import fendato.report.TableElement;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.filter.CrossTabFilter;
import fendato.report.filter.HighlightGroup;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.Util;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.CrosstabOption;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.TableOption;
import fendato.report.lens.CalcTableLens;
import fendato.report.lens.DefaultTableLens;
import fendato.report.script.formula.CellRange;
import fendato.uql.XQuery;
import fendato.uql.service.QueryRegistry;
import fendato.util.Catalog;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Tool for performing various modifications on an <tt>TableElementDef</tt>.
 */
public class TableTool {
   /**
    * Insert a row at the specified row of a table.
    */
   public static void insertRow(TableElementDef def, int row,
                                boolean after) {
      // The layout read here decides the path: an unbound table with no layout, or an identical
      // one, is edited as a plain calc grid.
      FreehandLayout freehand = def.getFreehandLayout();

      // The layout is discarded on this path, so afterwards the definition holds only the edited
      // calc lens.
      if ((isFixedTable(def) && isIdentical(freehand))) {
         def.setFreehandLayout(null);

         // getCalcTableLens may wrap the visible table in a new CalcTableLens and set it on the
         // definition, so later reads see that lens.
         CalcTableLens table = getCalcTableLens(def);
         // With after set, the new row goes below the given one, so inserting after row 3 uses
         // insertion index 4.
         row = after ? row + 1 : row;
         Object data[][] = null;

         // Every row must be loaded so that getRowCount below is the full count and the snapshot
         // reaches the last row.
         table.moreRows(Integer.MAX_VALUE);
         // Snapshot of the cells from the insertion row to the bottom, taken before the insert;
         // with 10 rows and row 4 the rectangle covers rows 4 to 9 across all columns.
         Object cdata[][] = copy(def, new Rectangle(0, row, table.getColCount(),
                                                    table.getRowCount() - row));

         // The calc lens shifts its own values down here, so the later paste only has to move
         // formats, hyperlinks and highlights.
         table.insertRow(row);
         // Formulas from the insertion row to the new end are rewritten as if moved one row down,
         // with the insertion row as the edit point for range references.
         adjustIndexRegion(table, 1, 0, row, 0, table.getRowCount() - row,
                           table.getColCount());

         if(cdata != null) {
            // The new row would otherwise keep the formats of the row that used to sit there, so
            // it is cleared before the snapshot goes back one row lower at row + 1.
            clear(def, new Rectangle(0, row, table.getColCount(), 1));
            paste(def, row + 1, 0, cdata, -1, -1, false); // paste non content
         }

         // The edited lens is stored back on the definition so the change takes effect.
         def.setTable(table);
         return;
      }

      // On the layout path the layout table supplies the row structure used to find regions.
      TableLens table = def.getLayoutTable();

      if(freehand == null) {
         // create a new freehand layout object
         freehand = new FreehandLayout(table);
      }
      else {
         // syncLayout changes only header or identical layouts; other types are used as they are.
         syncLayout(freehand, def);
      }

      // The table row is mapped to a region and a row inside it; this throws for a missing row
      // above zero.
      RegionIndex ridx = getRegionIndex(freehand, table, row);

      // Null means the row has no data path or no region holds that path.
      if(ridx == null) {
         throw new RuntimeException("Unable to insert row into layout: " + row);
      }

      // A row in a later repeat of its region is moved back to the first repeat: with a 2-row
      // region spanning table rows 3 to 8, row 8 has adjustment 4 and becomes row 4.
      row -= ridx.getRowAdjustment();
      row = after ? row + 1 : row;
      Object data[][] = null;

      // make sure all rows are loaded
      table.moreRows(Integer.MAX_VALUE);
      // The snapshot width follows the layout column count, which can differ from the table's.
      Object cdata[][] = copy(def, new Rectangle(0, row, freehand.getColCount(), table.getRowCount() - row));

      // insert row into the region
      ridx.getRegion().insertRow(ridx.getRow() + (after ? 1 : 0));

      // update the layout type in case the table is not split as before
      updateLayoutType(def, table, freehand, row);

      // As on the calc path, the inserted row is cleared and the old formats are pasted back one
      // row lower.
      if(cdata != null) {
         clear(def, new Rectangle(0, row, freehand.getColCount(), 1));
         paste(def, row + 1, 0, cdata, -1, -1, false); // paste non content
      }
   }

   /**
    * Insert a column at the specified column of a table.
    */
   public static void insertColumn(TableElementDef def, int col,
                                   boolean after) {
      // Same choice as insertRow: unbound tables with no layout or an identical one are edited as
      // a calc grid.
      FreehandLayout freehand = def.getFreehandLayout();

      if (isFixedTable(def) && isIdentical(freehand)) {
         def.setFreehandLayout(null);
         CalcTableLens table = getCalcTableLens(def);

         // With after set, the column goes to the right of the given one.
         col = after ? col + 1 : col;
         Object data[][] = null;

         // Loading every row first makes the snapshot below cover the full column height.
         table.moreRows(Integer.MAX_VALUE);
         // Snapshot of every column from the insertion point to the right edge, over all rows.
         Object cdata[][] = copy(def, new Rectangle(col, 0,
                                                    table.getColCount() - col,
                                                    table.getRowCount()));

         // The calc lens moves its own values right, so only non-content attributes are pasted
         // below.
         table.insertColumn(col);
         // Formulas right of the insertion point are rewritten as if moved one column right.
         adjustIndexRegion(table, 0, 1, 0, col, table.getRowCount(),
                           table.getColCount() - col);

         if(cdata != null) {
            // The new column is cleared so it does not keep the attributes of the column that used
            // to be there.
            clear(def, new Rectangle(col, 0, 1, table.getRowCount()));
            paste(def, 0, col + 1, cdata, -1, -1, false); // paste non content
         }

         def.setTable(table);
      }
      else {
         // On the layout path columns are shared by every region, so no region lookup is needed.
         TableLens table = def.getLayoutTable();

         if(freehand == null) {
            // create a new freehand layout object
            freehand = new FreehandLayout(table);
         }
         else {
            syncLayout(freehand, def);
         }

         col = after ? col + 1 : col;
         Object data[][] = null;

         // make sure all rows are loaded
         table.moreRows(Integer.MAX_VALUE);
         Object cdata[][] = copy(def, new Rectangle(col, 0, table.getColCount() - col,
            table.getRowCount()));

         // One layout column insert adds the column to every region at once.
         freehand.insertColumn(col);

         // update the layout type in case the table is not split as before
         updateLayoutType(def, table, freehand, table.getRowCount() - 1);

         if(cdata != null) {
            clear(def, new Rectangle(col, 0, 1, table.getRowCount()));
            paste(def, 0, col + 1, cdata, -1, -1, false); // paste non content
         }
      }

      // Fixed column widths are kept in step with the new column count when they are set.
      int[] widths = def.getFixedWidths();

      // A column at or past the end of the widths array leaves the widths unchanged.
      if(widths != null && col < widths.length) {
         int[] nwidths = new int[widths.length + 1];

         // The widths are split around col, and the right part is shifted one place: [50, 60, 70]
         // with col 1 becomes [50, 0, 60, 70] before the new slot is filled.
         System.arraycopy(widths, 0, nwidths, 0, col);
         System.arraycopy(widths, col, nwidths, col + 1, widths.length - col);

         // The new column takes the width of the column now to its right, so the example ends as
         // [50, 60, 60, 70].
         if(col + 1 < nwidths.length) {
            nwidths[col] = nwidths[col + 1];
         }
         else {
            nwidths[col] = (col > 0) ? nwidths[col - 1] : 30;
         }

         def.setFixedWidths(nwidths);
      }
   }

   /**
    * Remove a row from the specified row of a table.
    */
   public static void removeRow(TableElementDef def, int row) {
      // The layout table is loaded in full first so that the row counts below are complete.
      TableLens table = def.getLayoutTable();
      FreehandLayout freehand = def.getFreehandLayout();

      // make sure all rows are loaded
      table.moreRows(Integer.MAX_VALUE);

      // Unbound tables with no layout or an identical one are edited as a calc grid.
      if((isFixedTable(def) && isIdentical(freehand))) {
         // The last remaining row is never removed; with one row the method returns and nothing
         // changes.
         if(table.getRowCount() > 1) {
            def.setFreehandLayout(null);

            CalcTableLens ctable = getCalcTableLens(def);
            // Snapshot of the rows below the removed one; with 10 rows and row 3 this covers rows
            // 4 to 9.
            Object cdata[][] = copy(def, new Rectangle(0, row + 1,
                                                        table.getColCount(),
                                                        table.getRowCount() - row - 1));

            // The calc lens drops the row and pulls its own values up.
            ctable.removeRow(row);
            // Formulas from the removed row to the end are rewritten as if moved one row up.
            adjustIndexRegion(ctable, -1, 0, row, 0,
                              ctable.getRowCount() - row, ctable.getColCount());

            // The rows' attributes go back starting at the removed row, so each moves up by one.
            paste(def, row, 0, cdata, -1, -1, false); // paste non content

            def.setTable(ctable);
         }

         return;
      }

      if(freehand == null) {
         // create a new freehand layout object
         freehand = new FreehandLayout(table);
      }
      else {
         syncLayout(freehand, def);
      }

      // A row index past the loaded rows leaves the table unchanged.
      if(!table.moreRows(row)) {
         return;
      }

      // The row is resolved to its region, which can remove one row from every repeat of that
      // region.
      RegionIndex ridx = getRegionIndex(freehand, table, row);

      if(ridx == null) {
         throw new RuntimeException("Unable to remove row in layout: " + row);
      }

      // Snapshot of everything below the removed row, taken before the region changes.
      Object cdata[][] = copy(def, new Rectangle(0, row + 1,
         freehand.getColCount(), table.getRowCount() - row - 1));

      // remove the row from the proper region
      ridx.getRegion().removeRow(ridx.getRow());
      freehand.removeEmptyRegions(); // remove empty regions

      // layout has become empty because we have removed the last row
      if(freehand.getRegionCount() == 0) {
         // Once the last region is gone no layout is kept, and the table falls back to its default
         // rendering.
         def.setFreehandLayout(null);
      }
      else {
         // update the layout type in case the table is not split as before
         updateLayoutType(def, table, freehand, row);

         // The rows below the removed one are pasted back starting at the removed row.
         paste(def, row, 0, cdata, -1, -1, false); // paste non content
      }
   }

   /**
    * Remove a column from the specified column of a table.
    */
   public static void removeColumn(TableElementDef def, int col) {
      // The layout table's column and row counts size the snapshot on both paths.
      TableLens table = def.getLayoutTable();
      FreehandLayout freehand = def.getFreehandLayout();

      if(isFixedTable(def) && isIdentical(freehand)) {
         // The last remaining column is never removed; with one column nothing changes on this
         // path.
         if (table.getColCount() > 1) {
            def.setFreehandLayout(null);

            CalcTableLens ctable = getCalcTableLens(def);
            // make sure all rows are loaded before the snapshot is sized
            table.moreRows(Integer.MAX_VALUE);
            // Snapshot of the columns right of the removed one, over all rows.
            Object cdata[][] = copy(def, new Rectangle(col + 1, 0,
                                                        table.getColCount() - col - 1,
                                                        table.getRowCount()));

            // The calc lens is loaded in full so that its row count covers the whole table for the
            // formula pass.
            ctable.moreRows(Integer.MAX_VALUE);
            // The calc lens drops the column and pulls its own values left.
            ctable.removeColumn(col);
            // Formulas from the removed column to the right edge are rewritten as if moved one
            // column left.
            adjustIndexRegion(ctable, 0, -1, 0, col, ctable.getRowCount(),
                              ctable.getColCount() - col);

            // Attributes of the shifted columns are pasted back starting at the removed column.
            paste(def, 0, col, cdata, -1, -1, false); // paste non content

            def.setTable(ctable);
         }
      }
      else {
         if(freehand == null) {
            // create a new freehand layout object
            freehand = new FreehandLayout(table);
         }
         else {
            syncLayout(freehand, def);
         }

         // make sure all rows are loaded
         table.moreRows(Integer.MAX_VALUE);

         // Snapshot of the columns right of the removed one, taken before the layout changes.
         Object cdata[][] = copy(def, new Rectangle(col + 1, 0,
            table.getColCount() - col - 1, table.getRowCount()));

         // remove the column from the freehand layout
         freehand.removeColumn(col);

         // layout has become empty because we have removed the last column
         if(freehand.getColCount() == 0) {
            // A layout with no columns is dropped.
            def.setFreehandLayout(null);
         }
         else {
            // update the layout type in case the table is not split as before
            updateLayoutType(def, table, freehand, table.getRowCount() - 1);

            // Attributes of the columns right of the removed one move left by one.
            paste(def, 0, col, cdata, -1, -1, false); // paste non content
         }
      }

      // Fixed widths lose the entry of the removed column: [50, 60, 70] with col 1 becomes [50,
      // 70].
      int widths[] = def.getFixedWidths();

      // A column at or past the end of the widths array leaves them unchanged.
      if(widths != null && col < widths.length) {
         int nwidths[] = new int[widths.length - 1];

         System.arraycopy(widths, 0, nwidths, 0, col);
         System.arraycopy(widths, col + 1, nwidths, col, widths.length - col - 1);

         def.setFixedWidths(nwidths);
      }
   }

   /**
    * Set the cell span of a cell.
    */
   public static void setCellSpan(TableElementDef def, int row, int col,
                                  Dimension span) {
      // Unbound tables keep spans in the calc lens, which covers all rows.
      if(isFixedTable(def)) {
         CalcTableLens ctable = getCalcTableLens(def);
         // The rectangle is in (x = column, y = row) form, and the caller's span Dimension grows
         // in place below.
         Rectangle bounds = new Rectangle(col, row, span.width, span.height);

         // remove old spans partially occupying the span area
         // as a result of our assignment of the new span
         for(int r = 0; ctable.moreRows(r); r++) {
            // Each existing span that overlaps the new one is merged into it, then removed.
            for(int c = 0; c < ctable.getColCount(); c++) {
               Dimension itemspan = ctable.getSpan(r, c);

               if(itemspan == null) {
                  continue;
               }

               Rectangle ibounds = new Rectangle(c, r, itemspan.width,
                                                 itemspan.height);

               // The new area grows to cover the overlapping span. Example: a 2x2 span at row 2,
               // col 2 overlapping a span at row 1, col 3 of height 2 and width 1 gives height
               // max(4, 3) - 1 = 3 starting at row 1 and width max(2, 2) = 2, covering rows 1 to 3
               // and columns 2 and 3.
               if(bounds.intersects(ibounds)) {
                  if(r < row) {
                     span.height = Math.max(row + span.height, r + itemspan.height) - r;
                     row = r;
                  }
                  else {
                     span.height = Math.max(span.height, r - row + itemspan.height);
                  }

                  if(c < col) {
                     span.width = Math.max(col + span.width, c + itemspan.width) - c;
                     col = c;
                  }
                  else {
                     span.width = Math.max(span.width, c - col + itemspan.width);
                  }

                  ctable.setSpan(r, c, null);
               }
            }
         }

         // The span is stored at the origin, which the merges may have moved up or left.
         ctable.setSpan(row, col, span);
      }
      else {
         // Bound tables keep spans on the region row, so one span applies to each repeat of that
         // region.
         FreehandLayout freehand = def.getFreehandLayout();
         TableLens table = def.getTable();

         if(freehand == null) {
            // create the layout from the layout table
            freehand = new FreehandLayout(def.getLayoutTable());
         }
         else {
            syncLayout(freehand, def);
         }

         // The data table, not the layout table, resolves the row here.
         RegionIndex ridx = getRegionIndex(freehand, table, row);

         if(ridx == null) {
            throw new RuntimeException("Unable to set span in layout: " +
                                       row + ", " + col);
         }

         // The span is keyed by the row inside the region, not by the table row.
         ridx.getRegion().setSpan(ridx.getRow(), col, span);

         // update the layout type in case the table is not split as before
         updateLayoutType(def, table, freehand, row);
      }

      // set the format to the whole span area
      Rectangle cellSpan = getCellSpan(def, row, col);

      // The span is read back so that the rest runs over the final area, including any growth from
      // merging.
      if(cellSpan != null) {
         // The anchor cell keeps its own content if it has any; otherwise merge takes the first
         // non-empty covered cell in row-major order.
         CellInfo cellInfo = new CellInfo(def, cellSpan.y, cellSpan.x);

         for(int r = cellSpan.y; r < cellSpan.y + cellSpan.height; r++) {
            for(int c = cellSpan.x; c < cellSpan.x + cellSpan.width; c++) {
               if(!(r == cellSpan.y && c == cellSpan.x)) {
                  cellInfo.merge(new CellInfo(def, r, c));
               }
            }
         }

         // Each covered cell gets the anchor's merged format, so the area renders with one style.
         for (int r = cellSpan.y; r < cellSpan.y + cellSpan.height; r++) {
            for (int c = cellSpan.x; c < cellSpan.x + cellSpan.width; c++) {
               if(!(r == cellSpan.y && c == cellSpan.x)) {
                  cellInfo.spreadFormat(def, r, c);
               }
            }
         }

         // The merged content and attributes are written to the anchor after the covered cells
         // have been reformatted.
         cellInfo.set(def, cellSpan.y, cellSpan.x);
         // mark dirty
         def.setFreehandLayout(def.getFreehandLayout());
      }
   }

   /**
    * Remove a cell span.
    */
   public static void removeCellSpan(TableElementDef def, int row, int col) {
      // Unbound tables clear every calc span that covers the cell.
      if(isFixedTable(def)) {
         clearSpan(getCalcTableLens(def), row, col);
      }
      else {
         FreehandLayout freehand = def.getFreehandLayout();
         TableLens table = def.getTable();

         // Without a layout there are no bound spans to remove.
         if(freehand == null) {
            return;
         }

         syncLayout(freehand, def);

         // Span anchors are tested in region coordinates, using the cell's row inside its region.
         RegionIndex ridx = getRegionIndex(freehand, table, row);

         if(ridx == null) {
            throw new RuntimeException("Unable to set span in layout: " +
                                       row + ", " + col);
         }

         // clear the spans covering the cell
         for(int r = 0; r < ridx.getRegion().getRowCount(); r++) {
            for(int c = 0; c < freehand.getColCount(); c++) {
               Dimension span = ridx.getRegion().getSpan(r, c);

               if(span == null) {
                  continue;
               }

               // A span is removed when it starts at or above-left of the cell and reaches past
               // it; a span at region row 0, col 1 sized 2 rows by 3 columns covers row 1, col 2
               // and is cleared.
               if(r <= ridx.getRow() && c <= col &&
                  r + span.height > ridx.getRow() &&
                  c + span.width > col)
               {
                  ridx.getRegion().setSpan(r, c, null);
               }
            }
         }

         // update the layout type in case the table is not split as before
         updateLayoutType(def, table, freehand, row);
      }
   }

   /**
    * Clear cell spans.
    */
   private static void clearSpan(DefaultTableLens table, int row, int col) {
      // Each cell is checked, so every span covering (row, col) is removed, not just one anchored
      // there.
      for(int r = 0; table.moreRows(r); r++) {
         for(int c = 0; c < table.getColCount(); c++) {
            Dimension span = (table.getSpan(r, c));

            if(span == null) {
               continue;
            }

            // Covering test: the anchor lies at or above-left of the cell and its height and width
            // reach past it.
            if(r <= row && c <= col && r + span.height > row &&
               c + span.width > col)
            {
               table.setSpan(r, c, null);
            }
         }
      }
   }

   /**
    * Get cell span.
    */
   public static Rectangle getCellSpan(TableElementDef def, int row, int col) {
      // Unbound tables are searched in the visible table; the first covering span in row-major
      // order is returned.
      if(isFixedTable(def)) {
         TableLens table = def.getVisibleTable();

         for(int r = 0; table.moreRows(r); r++) {
            for(int c = 0; c < table.getColCount(); c++) {
               Dimension span = table.getSpan(r, c);

               if(span != null &&
                  r <= row && c <= col &&
                  r + span.height > row &&
                  c + span.width > col) {
                  // The rectangle is (x = column, y = row, width, height) in table coordinates.
                  return new Rectangle(c, r, span.width, span.height);
               }
            }
         }
      }
      else {
         FreehandLayout freehand = def.getFreehandLayout();
         TableLens table = def.getTable();

         // Without a layout, bound tables have no spans.
         if(freehand == null) {
            return null;
         }

         RegionIndex ridx = getRegionIndex(freehand, table, row);

         // Unlike the editing methods, an unmapped row is logged as a warning and gives null
         // instead of throwing.
         if(ridx == null) {
            ReportLog.print("Unable to get span in layout: " +
                                       row + ", " + col, ReportLog.WARNING);
            return null;
         }

         for(int r = 0; r < ridx.getRegion().getRowCount(); r++) {
            for(int c = 0; c < freehand.getColCount(); c++) {
               Dimension span = ridx.getRegion().getSpan(r, c);

               if(span == null) {
                  continue;
               }

               if(r <= ridx.getRow() && c <= col &&
                  r + span.height > ridx.getRow() &&
                  c + span.width > col) {
                  // The region row is turned back into a table row: if table row 10 is region row
                  // 1 and the span starts at region row 0, y is 9.
                  return new Rectangle(c, row - ridx.getRow() + r,
                                       span.width, span.height);
               }
            }
         }
      }

      return null;
   }

   /**
    * Get cell binding at the specified location.
    * @return the cell binding.
    */
   public static FreehandLayout.CellBinding getCellBinding(TableElement tableLens,
                                                           int row, int col,
                                                           boolean createFreehand)
   {
      // For unbound tables the binding is built from the calc cell: a formula wins, a String value
      // becomes text, and any other value gives null.
      if(isFixedTable(tableLens)) {
         CalcTableLens table = getCalcTableLens(tableLens);
         String formula = table.getFormula(row, col);
         Object obj = table.getData(row, col);

         if(formula != null) {
            return new FreehandLayout.CellBinding(FreehandLayout.BIND_FORMULA, formula);
         }
         else if(obj instanceof String) {
            return new FreehandLayout.CellBinding(FreehandLayout.BIND_TEXT, obj.toString());
         }
      }
      else {
         FreehandLayout freehand = tableLens.getFreehandLayout();

         // create a matching freehand layout if requested
         if(freehand == null && createFreehand) {
            // The new layout is built from the visible table and stored on the element before it
            // is used.
            freehand = new FreehandLayout(((TableElementDef) tableLens).getVisibleTable());
            tableLens.setFreehandLayout(freehand);
         }

         if(freehand != null) {
            // The element is cast to TableElementDef, so other implementations fail here with a
            // ClassCastException.
            syncLayout(freehand, (TableElementDef) tableLens);
            RegionIndex ridx = getRegionIndex(freehand, tableLens.getTable(), row);

            if(ridx != null) {
               // The binding is read at the row inside the region, so every repeat of the region
               // reports the same binding.
               return ridx.getRegion().getCellBinding(ridx.getRow(), col);
            }
         }
      }

      return null;
   }

   /**
    * Get a region tag at the specified row.
    */
   public static int getRowBinding(TableElement tableLens, int row) {
      // Returns the row binding stored on the region row, which is a header row index for header
      // rows appended by the five-argument syncLayout.
      FreehandLayout freehand = tableLens.getFreehandLayout();

      if(freehand != null) {
         syncLayout(freehand, (TableElementDef) tableLens);
         RegionIndex ridx = getRegionIndex(freehand, tableLens.getTable(), row);

         if(ridx != null) {
            return ridx.getRegion().getRowBinding(ridx.getRow());
         }
      }

      // -1 means no layout, or the row maps to no region.
      return -1;
   }

   /**
    * Set the cell binding at the specified location.
    * @param binding the cell binding, or null to clear the cell.
    */
   public static void setCellBinding(TableElement tableLens, int row, int col,
                                     FreehandLayout.CellBinding binding)
   {
      // On unbound tables the binding is turned into a calc value or formula; binding types other
      // than formula and text change nothing there.
      if(isFixedTable(tableLens)) {
         CalcTableLens table = getCalcTableLens(tableLens);

         if(binding == null) {
            table.setObject(row, col, null);
         }
         else if(binding.getType() == FreehandLayout.BIND_FORMULA) {
            table.setFormula(row, col, binding.getValue());
         }
         else if(binding.getType() == FreehandLayout.BIND_TEXT) {
            table.setObject(row, col, binding.getValue());
         }
      }
      else {
         FreehandLayout freehand = tableLens.getFreehandLayout();

         // Clearing a cell of a table with no layout leaves nothing to do.
         if(freehand == null) {
            if(binding == null) {
               return;
            }

            // The layout is built here but only stored on the element by updateLayoutType below.
            TableLens table = ((TableElementDef) tableLens).getLayoutTable();

            // create a new freehand layout object
            freehand = new FreehandLayout(table);
         }
         else {
            syncLayout(freehand, (TableElementDef) tableLens);
         }

         // The data table resolves the row, as getCellBinding does, so reads and writes map rows
         // the same way.
         RegionIndex ridx = getRegionIndex(freehand, tableLens.getTable(), row);

         if(ridx == null) {
            throw new RuntimeException("Cell binding can't be set: " + binding);
         }

         // A null binding clears the cell in the region.
         ridx.getRegion().setCellBinding(ridx.getRow(), col, binding);

         // a formula cell forces the layout to a grid
         int ttype = binding != null && binding.getType() == FreehandLayout.BIND_FORMULA ? 3 : 0;

         // update the layout type in case the table is not split as before
         updateLayoutType((TableElementDef) tableLens,
                          tableLens.getTable(), freehand, row, ttype);

         // Passing true skips header localization and only localizes the layout's text bindings,
         // so a newly set text cell shows its catalog string.
         Catalog catalog = Catalog.getCatalog(null, Catalog.REPORT);
         localize((TableElementDef) tableLens, catalog, true);
      }
   }

   /**
    * Update layout type according to whether the table is split or not.
    */
   public static void updateLayoutType(TableElementDef tableLens,
                                       TableLens table, FreehandLayout freehand,
                                       int row) {
      // A zero ttype lets the row's position alone choose the layout type.
      updateLayoutType(tableLens, table, freehand, row, 0);
   }

   /**
    * Update layout type according to whether the table is split or not.
    */
   public static void updateLayoutType(TableElementDef tableLens,
                                       TableLens table, FreehandLayout freehand,
                                       int row, int ttype) {
      // A null layout or a LAYOUT_ALL layout is stored as it is, with no type check.
      if(freehand == null || freehand.getType() == FreehandLayout.LAYOUT_ALL) {
         tableLens.setFreehandLayout(freehand);
         return;
      }

      // The row's data path is read from the given table's descriptor.
      TableDataDescriptor desc = table.getDescriptor();
      TableDataPath path = desc.getRowDataPath(row);
      int type;
      Object[][] data = null;

      // A descriptor of type 16 gives type 2 whatever the row or ttype.
      if(desc.getType() == 16) {
         type = 2;
      }
      // a row in the header or the first summary row?
      else if(ttype == 0 && (row < table.getHeaderRowCount() ||
         path != null && path.getType() == TableDataPath.HEADER &&
         path.getLevel() == -1))
      {
         // With ttype 0, a row inside the header rows, or a header path at level -1, gives type 2.
         type = 2;
      }
      else {
         // Any other row, and any row at all when ttype is non-zero, gives type 3; for example
         // ttype 3 on header row 0 gives 3.
         type = 3;
      }

      // layout type changed? previous layout might not match the type and
      // need to be reset
      if(type != freehand.getType()) {
         // Only formats, hyperlinks and highlights are taken, since content is false, from the
         // whole table before the type changes.
         data = copy(tableLens, new Rectangle(0, 0, table.getColCount(),
                                               table.getRowCount()), false);
         freehand.setType(type);
      }

      // The layout is stored in either case so the definition sees the edits made before this
      // call.
      tableLens.setFreehandLayout(freehand);

      // paste ends with its own updateLayoutType call for row rcount - 1 with ttype 0, so the type
      // can be checked again; a check that matches the stored type copies nothing.
      if(data != null) {
         // repaste the original copied values once type is reset
         paste(tableLens, 0, 0, data, -1, -1, false);
      }
   }

   /**
    * Check if the layout for the table is missing a region for some row.
    */
   public static boolean isRegionMissing(FreehandLayout frehand, TableLens table) {
      // No layout means there are no regions to miss.
      if(frehand == null) {
         return false;
      }

      // Rows are grouped by (level, type) only, matching how regions are keyed.
      Set<TableDataPath> regions = new HashSet<>();
      TableDataDescriptor desc = table.getDescriptor();

      for(int r = 0; table.moreRows(r); r++) {
         TableDataPath path = desc.getRowDataPath(r);

         if(path == null) {
            continue;
         }

         // don't match the exact path since region is for a combined path,
         // that includes the value
         regions.add(new TableDataPath(path.getLevel(), path.getType()));
      }

      // Counts are compared, not paths: rows with three distinct pairs against a layout of two
      // regions returns true.
      return frehand.getRegionCount() < regions.size();
   }

   /**
    * Get a copy of the specified range.
    */
   public static Object[][] copy(TableElement tableLens, Rectangle range) {
      // The public copy always includes cell content; only internal callers take formats alone.
      return copy(tableLens, range, true);
   }

   /**
    * Get a copy of the content of region range.
    */
   private static Object[][] copy(TableElement tableLens, Rectangle range,
                                  boolean copycontent)
   {
      // Any TableElement passed in must be a TableElementDef or the cast throws.
      TableElementDef table = (TableElementDef) tableLens;

      // One CellInfo per cell, indexed from the range's top-left corner as [row][column].
      CellInfo[][] data = new CellInfo[range.height][range.width];
      // if the range covers all columns, copy the row format
      boolean isrow = (range.x == 0 &&
         range.width == table.getLayoutTable().getColCount());
      // if the range covers all rows from the top, copy the column format
      boolean iscol = (range.y == 0 &&
         !table.getLayoutTable().moreRows(range.height)); // more than range

      // r and c walk table coordinates while r2 and c2 index the result array.
      for(int r = range.y, r2 = 0; r < range.y + range.height; r++, r2++) {
         for(int c = range.x, c2 = 0; c < range.x + range.width; c++, c2++) {
            // Each CellInfo reads its content and attributes at construction, so later table edits
            // do not change the snapshot.
            data[r2][c2] = new CellInfo(table, r, c, copycontent);

            // Row-level attributes are recorded once per row, on its first cell.
            if(isrow && c2 == 0) {
               data[r2][c2].copyRow(table);
            }

            // Column-level attributes are recorded once per column, on its top cell; this happens
            // only when the range starts at row 0 and reaches the last row.
            if(iscol && r2 == 0) {
               data[r2][c2].copyColumn(table);
            }
         }
      }

      return data;
   }

   /**
    * Clear content of region range.
    */
   public static void clear(TableElement tableLens, Rectangle range) {
      // Any TableElement passed in must be a TableElementDef or the cast throws.
      TableElementDef table = (TableElementDef) tableLens;

      // if the range covers all columns, clear the row format
      boolean isrow = (range.x == 0 &&
         range.width == table.getLayoutTable().getColCount());
      // if the range covers all rows from the top, clear the column format
      boolean iscol = (range.y == 0 &&
         !table.getLayoutTable().moreRows(range.height)); // more than range

      for (int r = range.y; r < range.y + range.height; r++) {
         for(int c = range.x; c < range.x + range.width; c++) {
            // Content and cell-level attributes are cleared one cell at a time.
            CellInfo.clear(table, r, c);

            // Row attributes are cleared once per row, when the range spans the full width.
            if(isrow && r == range.y) {
               CellInfo.clearRow(table, r);
            }

            // Column attributes are cleared once per column, when the range covers every row from
            // the top.
            if(iscol && c == range.x) {
               CellInfo.clearColumn(table, c);
            }
         }
      }

      table.setFreehandLayout(table.getFreehandLayout()); // mark dirty
   }

   /**
    * Paste content at the specified cell.
    * @param content, 2D array of CellInfo object.
    */
   public static void paste(TableElement tableLens, int row, int col,
                            Object[][] content) {
      // Pastes content and attributes, filling until the table or the content runs out.
      paste(tableLens, row, col, content, -1, -1, true);
   }

   /**
    * Paste content at the specified cell.
    * @param content, 2D array of CellInfo object.
    */
   public static void paste(TableElement tableLens, int row, int col,
                            Object[][] content, int rows, int cols) {
      // Pastes content and attributes with explicit row and column counts; content repeats to fill
      // them.
      paste(tableLens, row, col, content, rows, cols, true);
   }

   /**
    * Paste content at the specified cell.
    * @param content, 2D array of CellInfo object.
    * @param rows, number of rows to paste, -1 to fill until end of table.
    * @param cols, number of columns to paste, -1 to fill until end of table.
    */
   private static void paste(TableElement tableLens, int row, int col,
                             Object[][] content, int rows, int cols,
                             boolean pastecontent) {
      // The table's getTable lens sets the row and column limits for the paste.
      TableElementDef table = (TableElementDef) tableLens;
      TableLens ltable = table.getTable();

      // if a table unbinds, layout may not already exist
      if(!isFixedTable(tableLens) && tableLens.getFreehandLayout() == null) {
         // CellInfo.set writes bound cells into the layout, so a bound table gets a layout from
         // its layout table first.
         tableLens.setFreehandLayout(new FreehandLayout(table.getLayoutTable()));
      }

      // Loads every row so the row count used for the limit is complete.
      ltable.moreRows(Integer.MAX_VALUE);
      // With rows = -1 the paste stops at the smaller of the content height and the rows left: 3
      // content rows at row 8 of a 10-row table paste 2 rows.
      int rcount = rows >= 0 ? rows : Math.min(content.length, ltable.getRowCount() - row);
      int ccount, cr, cc;

      // paste to rcount rows
      for(int r = 0; r < rcount; r++) {
         // paste to all row cols
         ccount = cols >= 0 ? cols :
            Math.min(content[r % content.length].length, ltable.getColCount() - col);

         // With cols = -1 each row stops at the smaller of its content width and the columns left
         // from col.
         for(int c = 0; c < ccount; c++) {
            cr = r % content.length; // continue rows if count < rcount
            // Content repeats in both directions: 2 content rows pasted into 5 rows use content
            // rows 0, 1, 0, 1, 0.
            Object strct = content[cr][c % content[cr].length];

            // skip entries that are not cell info
            if(!(strct instanceof CellInfo)) {
               // Entries that are not CellInfo, including nulls, leave the target cell unchanged.
               continue;
            }

            CellInfo ct = (CellInfo) strct;
            // Each cell is written relative to (row, col); a moved formula is shifted to keep its
            // relative references.
            ct.set(table, r + row, c + col, pastecontent);
         }
      }

      // The layout type is checked for rcount - 1, the pasted row count less one, not for an
      // absolute table row.
      updateLayoutType(table, table.getTable(),
                       table.getFreehandLayout(), rcount - 1);
   }

   /**
    * Set the height of a row.
    */
   public static void setRowHeight(TableElementDef def, int row, int height) {
      // Unbound tables store the height on the calc lens row.
      if(isFixedTable(def)) {
         getCalcTableLens(def).setRowHeight(row, height);
      }
      else {
         FreehandLayout freehand = def.getFreehandLayout();
         TableLens table = def.getTable();

         // A bound table with no layout gets one from the layout table, stored by updateLayoutType
         // below.
         if(freehand == null) {
            // create the layout from the layout table
            freehand = new FreehandLayout(def.getLayoutTable());
         }
         else {
            syncLayout(freehand, def);
         }

         // The height is stored on the region row, so it applies to every repeat of that region.
         RegionIndex ridx = getRegionIndex(freehand, table, row);

         // An unmapped row is ignored here, while clearRowHeights throws for one.
         if(ridx != null) {
            ridx.getRegion().setRowHeight(ridx.getRow(), height);

            // update the layout type in case the table is not split as before
            updateLayoutType(def, table, freehand, row);
         }
      }
   }

   /**
    * Clear row heights.
    */
   public static void clearRowHeights(TableElementDef def,
                                      int row, int row2) {
      // Both ends of the range are inclusive, and -1 marks a row with no explicit height.
      if(isFixedTable(def)) {
         CalcTableLens ctable = getCalcTableLens(def);

         for(int r = row; r <= row2; r++) {
            ctable.setRowHeight(r, -1);
         }
      }
      else {
         FreehandLayout freehand = def.getFreehandLayout();
         TableLens table = def.getTable();

         // Without a layout no bound heights exist to clear.
         if(freehand == null) {
            return;
         }

         syncLayout(freehand, def);

         // Each table row is resolved on its own; rows in one repeating region reset the same
         // region row more than once.
         for(int r = row; r <= row2; r++) {
            RegionIndex ridx = getRegionIndex(freehand, table, r);

            if(ridx == null) {
               // Unlike setRowHeight, an unmapped row stops the whole operation with an exception.
               throw new RuntimeException("Unable to clear height in layout: " + r);
            }

            ridx.getRegion().setRowHeight(ridx.getRow(), -1);
         }

         // The layout is stored back without a type check, since heights do not affect the type.
         def.setFreehandLayout(freehand);
      }
   }

   /**
    * Check whether the specified rows have row heights set.
    */
   public static boolean hasRowHeights(TableElementDef def, int row, int row2) {
      // A height of 0 or more counts as set; -1 counts as unset.
      if(isFixedTable(def)) {
         TableLens table = def.getVisibleTable();

         for(int r = row; r <= row2; r++) {
            if(table.getRowHeight(r) >= 0) {
               return true;
            }
         }
      }
      else {
         FreehandLayout freehand = def.getFreehandLayout();
         TableLens table = def.getTable();

         if(freehand == null) {
            return false;
         }

         syncLayout(freehand, def);

         for(int r = row; r <= row2; r++) {
            RegionIndex ridx = getRegionIndex(freehand, table, r);

            // The first unmapped row ends the scan with false, even if later rows have heights.
            if(ridx == null) {
               return false;
            }

            if(ridx.getRegion().getRowHeight(ridx.getRow()) >= 0) {
               return true;
            }
         }
      }

      return false;
   }


   // check if the layout is absent or of the identical type
   public static boolean isIdentical(FreehandLayout frehand) {
      // Together with isFixedTable this picks the calc grid path in the editing methods.
      return frehand == null || frehand.getType() == FreehandLayout.LAYOUT_IDENTICAL;
   }

   /**
    * Synchronize binding layout with new data table.
    */
   public static FreehandLayout syncLayout(TableElementDef def,
                                           FreehandLayout frehand,
                                           BindingAttr bindingAttr,
                                           TableLens table, boolean rebind) {
      // Null means no layout should be carried over; identical or absent layouts have nothing to
      // sync.
      if(isIdentical(frehand)) {
         return null;
      }

      // The visible table is compared with the given one: did describes the given table and didx
      // the visible one.
      TableLens otable = def.getVisibleTable();
      TableDataDescriptor did = table.getDescriptor();
      TableDataDescriptor didx = otable.getDescriptor();

      // If exactly one of the two descriptors is type 16, the layout is not carried over.
      if((did.getType() == 16 && didx.getType() != 16) ||
         (did.getType() != 16 && didx.getType() == 16))
      {
         return null;
      }

      BindingAttr attr = def.getBindingAttr();

      // Null here only when rebind is set, both binding attrs exist, their source attrs differ,
      // and both the source and the column selection differ.
      if((bindingAttr != null && attr == null ||
         bindingAttr == null && attr != null ||
         bindingAttr != null && !bindingAttr.getSourceAttr().equals(attr.getSourceAttr())) &&
          rebind && bindingAttr != null && attr != null &&
         (!bindingAttr.getSourceAttr().getSource().equals(
            attr.getSourceAttr().getSource()) &&
         !bindingAttr.getColumnSelectionAttr().equals(
            attr.getColumnSelectionAttr()))) {
         return null;
      }

      // When the visible table's descriptor is type 16, only the header region is synced, by
      // header row count.
      if(didx.getType() == 16) {
         // data has changed, need to re-import the cross-tab stuff
         if(did.getType() != didx.getType()) {
            // Regions are rebuilt from the visible table when the descriptor types differ.
            frehand.updateRegions(otable);
         }

         // sync the header rows with the new table
         FreehandLayout.Region region = frehand.getRegion(
            new TableDataPath(-1, TableDataPath.HEADER));

         if(region != null) {
            // More header rows in the visible table: region rows are appended and bound to the
            // extra indices, so going from 1 to 3 adds rows bound to 1 and 2.
            if(otable.getHeaderRowCount() > table.getHeaderRowCount()) {
               int base = table.getHeaderRowCount();
               int diff = otable.getHeaderRowCount() - base;

               for(int i = 0; i < diff; i++) {
                  int idx = i + base;

                  region.insertRow(region.getRowCount());
                  region.setRowBinding(region.getRowCount() - 1, idx);
               }
            }
            else if(otable.getHeaderRowCount() < table.getHeaderRowCount()) {
               // Fewer header rows: region rows bound at or past the visible count are removed,
               // walking backwards so removals do not shift rows not yet checked.
               for(int j = region.getRowCount() - 1; j >= 0; j--) {
                  if(region.getRowBinding(j) >= otable.getHeaderRowCount()) {
                     region.removeRow(j);
                  }
               }
            }

            frehand.setType(FreehandLayout.LAYOUT_HEADER); // keep column
         }

         return frehand;
      }

      // oldcols holds row 0 names of the visible table and cols those of the given table; row 0 is
      // read as column names.
      Vector oldcols = new Vector();
      Vector cols = new Vector();
      // Column names already bound anywhere in the layout, so they are not added again.
      Set oldMetaSet = new HashSet();

      // keep the columns already bound in the layout so they are not
      // added again
      table.moreRows(0);

      // Every region and cell is scanned for column bindings.
      for(Enumeration e = frehand.getRegions(); e.hasMoreElements();) {
         FreehandLayout.Region region = (FreehandLayout.Region) e.nextElement();

         for(int i = 0; i < region.getRowCount(); i++) {
            for(int j = 0; j < frehand.getColCount(); j++) {
               FreehandLayout.CellBinding binding = region.
                  getCellBinding(i, j);

               if(binding != null && binding.getType() == FreehandLayout.BIND_COLUMN) {
                  oldMetaSet.add(binding.getValue());
               }
            }
         }
      }

      // Null header cells are skipped, so unnamed columns take no part in the comparison.
      for(int i = 0; i < table.getColCount(); i++) {
         Object name = table.getObject(0, i);

         if(name != null) {
            cols.add(name.toString());
         }
      }

      // The visible table's first row must be loaded before it is read.
      otable.moreRows(0);

      for(int i = 0; i < otable.getColCount(); i++) {
         Object name = otable.getObject(0, i);

         if(name != null) {
            oldcols.add(name.toString());
         }
      }

      // Sets compare names without order or duplicates, so reordered columns count as the same.
      HashSet setCols = new HashSet(cols);
      HashSet oldsetCols = new HashSet(oldcols);

      // same columns, check data type
      if(setCols.equals(oldsetCols)) {
         // Same names but a different descriptor type still needs the region boundaries rebuilt.
         if(did.getType() != didx.getType()) {
            frehand.updateRegions(otable);
         }

         return frehand;
      }

      // New columns are appended after the layout's current last column.
      int cnt = frehand.getColCount();

      // column is added?
      for(int i = 0; i < oldcols.size(); i++) {
         String nname = (String) oldcols.get(i);

         // A name is added only if the given table lacks it and no layout cell binds it yet.
         if(!setCols.contains(nname) && !oldMetaSet.contains(nname)) {
            frehand.insertColumn(cnt++);
            // Adding a column moves the layout to LAYOUT_ALL, which updateLayoutType then leaves
            // unchanged.
            frehand.setType(FreehandLayout.LAYOUT_ALL);
            // set binding
            Enumeration regions = frehand.getRegions();

            // The new column is bound in the last row of each region.
            while(regions.hasMoreElements()) {
               FreehandLayout.Region region = (FreehandLayout.Region) regions.nextElement();
               FreehandLayout.CellBinding binding = new FreehandLayout.CellBinding(FreehandLayout.BIND_COLUMN, nname);
               region.setCellBinding(region.getRowCount() - 1, cnt - 1, binding);
            }
         }
      }

      // column is removed?
      for(int i = 0; i < cols.size(); i++) {
         String oname = (String) cols.get(i);

         // Names that the visible table still has are kept.
         if(oldsetCols.contains(oname)) {
            continue;
         }

         // remove binding columns
         Enumeration e = frehand.getRegions();
         // bindings gathers layout columns that bind the name; bindings2 gathers columns holding
         // other column bindings, spans or formulas.
         HashSet bindings = new HashSet();
         HashSet bindings2 = new HashSet();

         while(e.hasMoreElements()) {
            FreehandLayout.Region region = (FreehandLayout.Region) e.nextElement();
            Object bname = null;
            // The column count is read for each region, while the layout is not being changed.
            int cnt2 = frehand.getColCount();

            for(int r = 0; r < region.getRowCount(); r++) {
               for(int c = 0; c < cnt2; c++) {
                  FreehandLayout.CellBinding binding =
                     region.getCellBinding(r, c);

                  if(binding != null && binding.getType() == FreehandLayout.BIND_COLUMN) {
                     if(oname.equals(binding.getValue())) {
                        // With rebind the matching bindings are kept, and only the column removal
                        // below can change the layout.
                        if(!rebind) {
                           // clear all bindings with the same value
                           region.setCellBinding(r, c, null);
                        }

                        bindings.add(new Integer(c));
                     }
                     else {
                        bindings2.add(new Integer(c));
                     }
                  }
                  // separate group/value, just keep them them (default behavior)
                  else if(region.findSpan(r, c) != null) {
                     // A cell covered by a span marks its column as in use.
                     bindings2.add(new Integer(c));
                  }
                  else if(binding != null && binding.getType() == FreehandLayout.BIND_FORMULA) {
                     // A formula cell marks its column as in use too.
                     bindings2.add(new Integer(c));
                  }
               }
            }
         }

         // make sure the column is not only being used as a spanner,
         // in which case it's not safe to remove it
         if(bindings.size() == 1) {
            // The column is removed only if the name sits in exactly one layout column and nothing
            // else uses it; a name bound in column 2 of two regions gives the set {2}, unless
            // column 2 also holds a formula.
            Integer col = (Integer) bindings.iterator().next();

            if(!bindings2.contains(col)) {
               frehand.removeColumn(col.intValue());
               frehand.setType(FreehandLayout.LAYOUT_ALL);
            }
         }
      }

      // adjust regions boundaries
      if(did.getType() != didx.getType()) {
         // Region boundaries are rebuilt when the descriptor types differ.
         frehand.updateRegions(otable);
      }

      return frehand;
   }

   /**
    * Check if the table is fixed or bound to a query.
    */
   public static boolean isFixedTable(TableElement tableLens) {
      // A table counts as fixed whenever Util.isBound reports it unbound.
      return !Util.isBound(tableLens);
   }

   /**
    * Get the index of a column in a table by name.
    */
   public static int getCol(TableLens table, String col) {
      // A null table has no columns, so -1 is returned.
      if(table == null) {
         return -1;
      }

      // Header matches are tried first, through each column's data path and the filter chain below
      // it.
      for(int i = 0; i < table.getColCount(); i++) {
         if(getCol(table, i, col)) {
            return i;
         }
      }

      // if still not found, parse the 'Column[' or 'Cell[' colname format
      try {
         // Fallback for generated names: "Column [3]" gives 3, and "Cell [2,5]" gives 5, the
         // number after the comma.
         if(col.startsWith("Column [")) {
            return Integer.parseInt(col.substring(col.indexOf('[') + 1,
                                                  col.indexOf(']')));
         }
         else if(col.startsWith("Cell [")) {
            return Integer.parseInt(col.substring(col.indexOf(',') + 1,
                                                  col.indexOf(']')));
         }
      }
      catch(Exception ex) {
         // A name that is neither found nor parseable is logged at trace level and gives -1.
         ReportLog.print(ex, ReportLog.TRACE);
      }

      return -1;
   }

   /**
    * Check if the table column header at the specified index
    * matches the specified column header name.
    */
   private static boolean getCol(TableLens table, int col, String header) {
      // The column is followed down the filter chain, mapping its index at each level, until a
      // level's header matches.
      int col2 = -1;

      while(col != -1) {
         if((col2 = getCol0(table, col, header)) >= 0) {
            break;
         }

         // A filter maps the index to its base table and the check repeats there; a -1 index stops
         // the loop.
         if(table instanceof TableFilter) {
            // check the base table
            col = ((TableFilter) table).getBaseColIndex(col);
            table = ((TableFilter) table).getTable();
            continue;
         }

         // A lens that is not a filter ends the search without a match.
         break;
      }

      return col2 != -1;
   }

   private static int getCol0(TableLens table, int col, String header) {
      if(table == null) {
         return -1;
      }

      TableDataDescriptor desc = table.getDescriptor();

      // An index past this table's columns cannot match.
      if(col >= table.getColCount()) {
         return -1;
      }

      TableDataPath path = desc.getColDataPath(col);
      String[] paths = (path != null) ? path.getPath() : new String[0];

      // Only the first element of the column data path is compared with the header name.
      if(paths.length > 0 && header.equals(paths[0])) {
         return col;
      }

      return -1;
   }

   /**
    * Get the base index of a row.
    */
   public static int getBaseRowIndex(TableLens table, TableLens base, int row) {
      table.getDescriptor();

      // Tables are compared by reference; a chain that reaches a non-filter before base gives -1.
      while(table != base) {
         if(!(table instanceof TableFilter)) {
            return -1;
         }

         TableFilter filter = (TableFilter) table;
         // Each filter maps the row one level down.
         row = filter.getBaseRowIndex(row);
         table = filter.getTable();
         table.getDescriptor();
      }

      return row;
   }

   /**
    * Get the base index of a column.
    */
   public static int getBaseColIndex(TableLens table, TableLens base, int col) {
      // The walk stops at the base table, at a -1 index, or at a lens that is not a filter.
      while(table != base && col != -1) {
         if(table instanceof TableFilter) {
            TableFilter filter = (TableFilter) table;
            // A FreehandTableLens keeps the column index as it is; other filters map it to their
            // base.
            col = filter instanceof FreehandTableLens ? col :
               filter.getBaseColIndex(col);
            table = filter.getTable();
         }
         else {
            return -1;
         }
      }

      return col;
   }

   /**
    * Sync the layout with new source data table.
    */
   public static void syncLayout(FreehandLayout freehand, TableElementDef table) {
      // Only header and identical layouts follow the visible table; other types are left alone.
      if(freehand.getType() != FreehandLayout.LAYOUT_HEADER && freehand.getType() != FreehandLayout.LAYOUT_IDENTICAL) {
         return;
      }

      TableLens ttable = table.getVisibleTable();
      int cnt = ttable.getColCount();

      // The layout grows to the visible column count but never shrinks here.
      if(freehand.getColCount() < cnt) {
         freehand.setColCount(cnt);
      }

      // Regions are rebuilt from the visible table only while the layout has at most one region.
      if(freehand.getRegionCount() <= 1) {
         freehand.updateRegions(ttable);
      }
   }

   /**
    * Get localizable string in the table.
    * @return the localizable strings.
    */
   public static String[] getLocalizableStrings(TableElementDef table) {
      // Collects text to offer for translation: header names or cross-tab labels, then text cell
      // bindings.
      FreehandLayout freehand = table.getFreehandLayout();
      Vector strings = new Vector();

      // isIdentical is tested first, so getType is never called on a null layout.
      if(isIdentical(freehand) || freehand.getType() == FreehandLayout.LAYOUT_HEADER) {
         BindingAttr binding = table.getBindingAttr();
         TableLens olens = table.getVisibleTable();

         // cross-tab layout?
         if(binding != null && binding.getSummaryAttr() instanceof
            CrosstabAttr) {
            if(binding.getSummaryAttr() instanceof CrosstabAttr &&
               binding.getBindingOption() instanceof CrosstabOption) {
               // The grand total key is listed for any cross-tab binding with cross-tab options.
               strings.add("#GrandTotal");

               // Row header names are listed only when column headers are kept.
               if(((CrosstabOption) binding.getBindingOption()).isKeepColHeader()) {
                  CrosstabAttr attr = (CrosstabAttr) binding.getSummaryAttr();

                  for(int i = 0; i < attr.getRowHeaderCount(); i++) {
                     Object value = attr.getRowHeader(i);
                     strings.add(value.toString());
                  }
               }

               if(((CrosstabOption) binding.getBindingOption()).isShowSummaryHeaders()) {
                  // find the cross tab filter
                  while(!(olens instanceof CrossTabFilter) && olens instanceof TableFilter) {
                     olens = ((TableFilter) olens).getTable();
                  }

                  // Summary headers come from the first CrossTabFilter found down the filter
                  // chain; none found adds nothing.
                  if(olens instanceof CrossTabFilter) {
                     CrossTabFilter crossTabNode = (CrossTabFilter) olens;
                     Object[] values = crossTabNode.getHeaders();

                     for(int i = 0; i < values.length; i++) {
                        Object value = values[i];

                        if(value != null) {
                           strings.add(value.toString());
                        }
                     }
                  }
               }
            }
         }
         else {
            // Bound non-cross-tab tables also offer the summary and grand total keys.
            if(binding != null) {
               strings.add("#Summary");
               strings.add("#GrandTotal");
            }

            // Each column name from row 0 is listed; a null name is listed as "Column" and its
            // index, such as "Column2".
            for(int j = 0; j < olens.getColCount(); j++) {
               Object col = olens.getObject(0, j);

               if(col == null) {
                  strings.add("Column" + j);
               }
               else {
                  strings.add(col.toString());
               }
            }
         }
      }

      // Text bindings are added once each; the entries added above are not checked for duplicates.
      if(freehand != null) {
         Enumeration ii = freehand.getRegions();
         int cnt = freehand.getColCount();

         while(ii.hasMoreElements()) {
            FreehandLayout.Region region =
               (FreehandLayout.Region) ii.nextElement();

            for(int i = 0; i < region.getRowCount(); i++) {
               for(int j = 0; j < cnt; j++) {
                  FreehandLayout.CellBinding binding =
                     region.getCellBinding(i, j);

                  if(binding != null &&
                     binding.getType() == FreehandLayout.BIND_TEXT &&
                     binding.getValue() != null && binding.getValue().length() > 0)
                  {
                     if(!strings.contains(binding.getValue())) {
                        strings.add(binding.getValue());
                     }
                  }
               }
            }
         }
      }

      // The Vector is raw, so the typed array passed to toArray fixes the result type.
      return (String[]) strings.toArray(new String[strings.size()]);
   }

   /**
    * Localize the table.
    */
   public static void localize(TableElementDef table, Catalog catalog) {
      // false runs both the header pass and the layout text pass.
      localize(table, catalog, false);
   }

   /**
    * Localize the table.
    */
   public static void localize(TableElementDef table, Catalog catalog,
                               boolean updateFreehandTable) {
      FreehandLayout freehand = table.getFreehandLayout();

      // With updateFreehandTable set, header localization is skipped and only layout cells are
      // processed.
      if(!updateFreehandTable &&
         (isIdentical(freehand) || freehand.getType() == FreehandLayout.LAYOUT_HEADER))
      {
         Object ids = null;
         ReportSheet report = table.getReport();
         // The report mode is switched to 1 only while the visible table is read, and the finally
         // block restores it even if that read throws.
         int mode = report.getReportMode();
         TableLens otable;

         try {
            report.setReportMode(1, false);
            otable = table.getVisibleTable();
         }
         finally {
            report.setReportMode(mode, false);
         }

         BindingAttr binding = table.getBindingAttr();
         boolean partitioned = false;

         if(binding != null) {
            SourceAttr attr = binding.getSourceAttr();
            // Model sources count as partitioned; normal sources are checked through their query
            // below.
            partitioned = attr.getType() == SourceAttr.MODEL;

            if (attr.getType() == SourceAttr.NORMAL) {
               try {
                  String qname = attr.getSource();
                  XQuery query = QueryRegistry.getRegistry().getQuery(qname);

                  if (query == null) {
                     // A missing query is thrown, then caught and logged below, leaving
                     // partitioned false.
                     throw new RuntimeException(Catalog.getCatalog().getString(
                             "common.composition.queryNotFound", qname));
                  }

                  // A query with a partition makes catalog lookups try dotted keys segment by
                  // segment.
                  partitioned = query.getPartition() != null;
               }
               catch (Exception ex) {
                  ReportLog.print(ex, ReportLog.ERROR);
               }
            }
         }

         // Table headers are localized for a table with neither layout nor binding, and for a
         // bound table that is not a cross-tab.
         if((freehand == null && binding == null) ||
            (binding != null && !(binding.getSummaryAttr() instanceof CrosstabAttr)))
         {
            TableFormatAttr finfo = table.getFormatAttr();
            // clear the format attr to make sure the header can be bind correctly.
            if(finfo != null) {
               finfo.clear(true);
            }

            // localize headers
            for(int i = 0; i < otable.getHeaderRowCount(); i++) {
               // Each header row is loaded before its cells are read.
               otable.moreRows(i);

               for(int j = 0; j < otable.getColCount(); j++) {
                  Object obj = otable.getObject(i, j);

                  if(obj == null || obj.equals("")) {
                     continue;
                  }

                  // A header's text id replaces the text as catalog key when one is set; otherwise
                  // the text itself is the key.
                  String id = table.getTextID(obj.toString());

                  if(id == null || id.equals("")) {
                     id = obj.toString();
                  }

                  // The lookup may split dotted partitioned keys, as in getCatalogString.
                  String ntext = getCatalogString(catalog, id, partitioned);

                  // Headers whose catalog text equals their key are left unchanged.
                  if(ntext != null && !ntext.equals(id)) {
                     table.setHeader(obj.toString(), ntext, false);
                  }
               }
            }

            // localize default labels
            if(binding != null) {
               // The summary label is replaced only when the id and its catalog entry both exist;
               // the option is cast to TableOption without a check.
               Object id = table.getTextID("#Summary");
               ids = catalog.getIDString((String) id);

               if(id != null && ids != null) {
                  ((TableOption) binding.getBindingOption()).setSummaryLabel((String) ids);
               }

               // The grand total label is handled the same way.
               id = table.getTextID("#GrandTotal");
               ids = catalog.getIDString((String) id);

               if(id != null && ids != null) {
                  ((TableOption)binding.getBindingOption()).setGrandLabel((String) ids);
               }
            }
         }
         else if(binding.getSummaryAttr() instanceof CrosstabAttr &&
            binding.getBindingOption() instanceof CrosstabOption) {
            // localize default labels
            Object id = table.getTextID("#GrandTotal");
            // For cross-tabs the grand total text becomes the total label.
            ids = catalog.getIDString((String) id);

            if(id != null && ids != null) {
               ((CrosstabOption) binding.getBindingOption()).setTotalLabel((String) ids);
            }

            // localize binding headers
            CrosstabAttr attr;
            // The runtime binding is used for headers when it exists, so headers are set where the
            // table is produced.
            BindingAttr baseBinding = binding.getRuntimeBindingAttr() == null ?
               binding : binding.getRuntimeBindingAttr();

            attr = (CrosstabAttr) baseBinding.getSummaryAttr();
            // Earlier header texts are cleared first, so only current translations remain.
            attr.clearHeader();

            if(((CrosstabOption) baseBinding.getBindingOption()).isKeepColHeader()) {
               for(int i = 0; i < attr.getRowHeaderCount(); i++) {
                  Object obj = attr.getRowHeader(i);
                  String id2 = obj.toString();
                  String id3 = table.getTextID(id2);

                  if(id3 == null || id3.equals("")) {
                     id3 = id2;
                  }

                  // Row header names go through the same id and catalog fallback as table headers.
                  String ntext = getCatalogString(catalog, id3, partitioned);

                  if(ntext != null && !ntext.equals(id3)) {
                     attr.setHeader(id2, ntext);
                  }
               }
            }

            // localize header values
            if(((CrosstabOption) baseBinding.getBindingOption()).isShowSummaryHeaders()) {
               // find the cross tab filter
               while(!(otable instanceof CrossTabFilter) && otable instanceof TableFilter) {
                  // The filter chain is walked to the first CrossTabFilter; if none exists, no
                  // summary headers are localized.
                  otable = ((TableFilter)otable).getTable();
               }

               if(otable instanceof CrossTabFilter) {
                  CrossTabFilter crossTabNode = (CrossTabFilter) otable;
                  Object[] values = crossTabNode.getHeaders();

                  for (int i = 0; i < values.length; i++) {
                     Object obj = values[i];
                     String id2;
                     String id3;

                     if(obj != null && !obj.equals("")) {
                        id2 = obj.toString();
                        id3 = table.getTextID(id2);

                        if(id3 == null || id3.equals("")) {
                           id3 = id2;
                        }

                        String ntext = getCatalogString(catalog, id3, partitioned);

                        if(ntext != null && !ntext.equals(id3)) {
                           // Summary header values are stored as headers on the cross-tab
                           // attribute, keyed by their original text.
                           attr.setHeader(id2, ntext);
                        }
                     }
                  }
               }
            }
         }
      }

      if(freehand != null) {
         // This enumeration is created here but only read by the constants loop further down.
         Enumeration ii = freehand.getRegions();
         int cnt = freehand.getColCount();
         // Formats are cleared before new MessageFormat specs are added, so old specs do not
         // linger.
         TableFormatAttr finfo = table.getFormatAttr();

         // clear the format attr to make sure the freehand table
         // layout can bind values correctly.
         if(finfo != null) {
            finfo.clear(true);
         }

         // Header formats are keyed by data path in the data table's descriptor.
         TableDataDescriptor desc = table.getTable().getDescriptor();
         // localize header format

         for(Enumeration ee = freehand.getRegionDataPaths();
             ee.hasMoreElements(); ) {
            TableDataPath path = (TableDataPath) ee.nextElement();

            // Only header regions are processed; the loop ends after the first one.
            if(path.getType() != TableDataPath.HEADER) {
               continue;
            }

            FreehandLayout.Region region = freehand.getRegion(path);

            // A missing region for the path skips the loop.
            for(int r = 0; region != null && r < region.getRowCount(); r++) {
               for(int c = 0; c < cnt; c++) {
                  FreehandLayout.CellBinding binding =
                     region.getCellBinding(0, c);

                  if(binding != null && binding.getType() == FreehandLayout.BIND_COLUMN &&
                     binding.getValue() != null)
                  {
                     // Column-bound header cells are keyed by the path of table row 0.
                     TableDataPath hpath = desc.getCellDataPath(0, c);
                     TableFormat info = finfo.getFormat(hpath);
                     // Header column names are looked up without the partition fallback.
                     String ntext = getCatalogString(catalog, binding.getValue(), false);
                     TableFormat info2;

                     // The format is cloned, or a new one is made, so the stored format is not
                     // changed in place.
                     if(info == null) {
                        info2 = new TableFormat();
                     }
                     else {
                        info2 = (TableFormat) info.clone();
                     }

                     // No catalog entry clears the format; a different text becomes a
                     // MessageFormat spec; the same text leaves the clone as it was.
                     if(ntext == null) {
                        info2.format = null;
                     }
                     else if(!ntext.equals(binding.getValue())) {
                        info2.format = "MessageFormat";
                        info2.format_spec = ntext;
                     }

                     // The format is stored with the runtime flag set.
                     finfo.setFormat(hpath, info2, true);
                  }
               }
            }

            // only the first header region is handled
            break;
         }

         // localize constants
         while(ii.hasMoreElements()) {
            // Each region's text cells are checked for a catalog entry under their text id.
            FreehandLayout.Region region =
               (FreehandLayout.Region) ii.nextElement();

            for(int i = 0; i < region.getRowCount(); i++) {
               for(int j = 0; j < cnt; j++) {
                  FreehandLayout.CellBinding binding =
                     region.getCellBinding(i, j);

                  if(binding != null && binding.getType() == FreehandLayout.BIND_TEXT &&
                     binding.getValue() != null && binding.getValue().length() > 0)
                  {
                     Object id = table.getTextID(binding.getValue());
                     String ids = catalog.getIDString((String) id);

                     if(id != null && ids != null) {
                        // The binding value is replaced in place, so the layout itself now holds
                        // the localized text.
                        binding.setValue(ids);
                     }
                  }
               }
            }
         }
      }

      // clear filter so new text (catalog) is captured
      table.resetFilter(9);
   }

   /**
    * Check report catalog for a message id in partitioned report
    */
   private static String getCatalogString(Catalog catalog, String text, boolean partitioned) {
      // A direct catalog hit is returned as it is; the fallback runs only for partitioned keys
      // containing a dot.
      String ntext = catalog.getIDString(text);

      // Example "sales.region.3" with no direct entry: the numeric last part is kept and
      // "sales.region" is resolved recursively, then ".3" is appended.
      if(ntext == null && partitioned && (text.lastIndexOf(".") > -1)) {
         String id1 = text.substring(text.lastIndexOf(".") + 1);

         if(id1.matches("[0-9]+$")) {
            String id2 = text.substring(0, text.lastIndexOf("."));

            return getCatalogString(catalog, id2,  partitioned) + "." + id1;
         }

         // For "sales.region" the prefix "sales" and the last part "region" are looked up
         // separately; if only "sales" has an entry, say "Ventes", the result is "Ventes.region".
         String id2 = catalog.getIDString(text.substring(0, text.lastIndexOf(".")));
         id2 = (id2 == null) ? "" : id2 + ".";
         String id3 = catalog.getIDString(id1);
         id1 = (id3 == null) ? id1 : id3;

         ntext = id2 + id1;
      }

      return ntext;
   }

   /**
    * Update index region.
    */
   private static void adjustIndexRegion(CalcTableLens table,
                                         int rmove, int cmove,
                                         int row, int col, int rcnt, int ccnt) {
      // The block is limited to rows that exist; each formula in it is treated as moving by
      // (rmove, cmove), and (row, col) is passed on as the edit point for ranges.
      for(int r = row; r < row + rcnt && table.moreRows(r); r++) {
         for(int c = col; c < col + ccnt; c++) {
            String formula = table.getFormula(r, c);

            if(formula != null) {
               formula = adjustIndexCell(formula, r, c,
                                         r + rmove, c + cmove, row, col);
               // The formula is written back even if nothing changed in it.
               table.setFormula(r, c, formula);
            }
         }
      }
   }

   /**
    * Adjust the formula based on the specified row, column movement.
    */
   private static String adjustIndexCell(String formula, int row, int col,
                                         int row2, int col2, int rowg, int colg) {
      // Each "field[" occurrence is handled; fidx points at its opening bracket, five characters
      // after the match.
      for(int midx = 0; (midx = formula.indexOf("field[", midx)) >= 0; midx++) {
         int fidx = midx + 5;
         int fidx2 = formula.indexOf("]", fidx);

         if(fidx2 <= 0) {
            continue;
         }

         // The second bracket pair is the next "[" after the first "]", so text between the two
         // pairs is allowed.
         int midx2 = formula.indexOf("[", fidx2);

         if(midx2 <= 0) {
            continue;
         }

         int fidx3 = formula.indexOf("]", midx2);

         // check for [a][b] format
         if(fidx3 > 0) {
            // Both indices are shifted by the move: "field[2][3]" moved from (4, 1) to (5, 1)
            // becomes "field[3][3]".
            String rowsr = formula.substring(fidx + 1, fidx2).trim();
            String colsr =
               formula.substring(midx2 + 1, fidx3).trim();

            try {
               int rowd = Integer.parseInt(rowsr);
               int cold = Integer.parseInt(colsr);
               rowd += row2 - row;
               cold += col2 - col;

               formula = formula.substring(0, fidx) + "[" + rowd +
                  "][" + cold + formula.substring(fidx3);

               // The scan continues after the rewritten indices so the same reference is not
               // shifted twice.
               midx = fidx3;
            }
            catch(Exception ex) {
               // ignore exception since formula may not be consistent
            }
         }
      }

      int midx = 0;

      // fix cell range references
      while((midx = formula.indexOf("]:[", midx)) >= 0) {
         // A range is read from the "[" before "]:[" to the "]" after it, such as "[a]:[b]".
         int fidx1 = formula.lastIndexOf("[", midx);
         int fidx2 = formula.indexOf("]", midx + 3);
         midx += 3;

         if(fidx1 > 0 && fidx2 > 0) {
            try {
               CellRange range = CellRange.parse(formula.substring(fidx1,
                                                          fidx2 + 1));
               // CellRange adjusts its ends relative to the edit point; the -1 values passed from
               // CellInfo.set carry the move to CellRange with no edit point.
               range.adjustIndex(rowg, colg, row2 - row, col2 - col);
               formula = formula.substring(0, fidx1) + range.toString() +
                  formula.substring(fidx2 +1);
               // The scan continues after the rewritten range, whose length may differ from the
               // old text.
               midx = fidx1 + range.toString().length();
            }
            catch(Exception e) {
               // ignore exception since formula may not be consistent
            }
         }
      }

      return formula;
   }

   /**
    * Make sure a bound table has an up to date freehand layout.
    */
   public static void prepareLayout(TableElementDef tableLens) {
      // Unbound tables are left without a layout.
      FreehandLayout ftable = tableLens.getFreehandLayout();

      if(!isFixedTable(tableLens)) {
         TableLens lens = tableLens.getLayoutTable();

         if(ftable == null) {
            ftable = new FreehandLayout(lens);
         }
         else {
            // sync new columns if necessary
            syncLayout(ftable, tableLens);
         }

         // The layout is stored even when unchanged, so the definition always holds the synced
         // one.
         tableLens.setFreehandLayout(ftable);
      }
   }

   /**
    * Fit a row index into a specific region.
    */
   public static RegionIndex getRegionIndex(FreehandLayout ftable,
                                            TableLens table, int row) {
      // A missing row throws when above zero; for row 0 it gives null, so an empty table does not
      // fail.
      if(!table.moreRows(row)) {
         if(row > 0) {
            throw new RuntimeException("Referencing nonexistent row: " + row);
         }

         return null;
      }

      // The row's data path picks the region, and rows sharing its level and type form repeats of
      // it.
      TableDataDescriptor desc = table.getDescriptor();
      TableDataPath spath = desc.getRowDataPath(row);

      // special case of crosstab
      if(desc.getType() == 16 && ftable.getType() == FreehandLayout.LAYOUT_HEADER) {
         // always use the header region of the crosstab table
         FreehandLayout.Region region =
            ftable.getRegion(new TableDataPath(-1, TableDataPath.HEADER));

         // For a type 16 descriptor with a header layout, the table row is used directly as the
         // header region row; rows past the region give null.
         if(region != null && row < region.getRowCount()) {
            return new RegionIndex(region, row);
         }

         return null;
      }

      if(spath != null) {
         // fetch the data path region
         FreehandLayout.Region region = ftable.getRegion(spath);

         // No region for the row's path means the row cannot be mapped.
         if(region == null) {
            return null;
         }

         // The rows above with the same level and type are counted: with row 0 a header and rows 1
         // to 6 detail, row 5 gives a delta of 4.
         int prow = row - 1;
         int rdelta = 0;

         // The values are dropped from the path so rows of one group compare equal.
         spath = new TableDataPath(spath.getLevel(), spath.getType());

         while(prow >= 0) {
            TableDataPath tpath = desc.getRowDataPath(prow);
            TableDataPath tpath2 =
               new TableDataPath(tpath.getLevel(), tpath.getType());

            // if not in the same region, break
            if(!spath.equals(tpath2)) {
               break;
            }

            rdelta++;
            prow--;
         }

         // The constructor wraps the delta into the region: a delta of 4 in a 2-row region becomes
         // row 0 with adjustment 4.
         return new RegionIndex(region, rdelta);
      }

      return null;
   }

   /**
    * Get the embedded CalcTableLens.
    */
   public static CalcTableLens getCalcTableLens(TableElement tableLens) {
      // Any TableElement passed in must be a TableElementDef or the cast throws.
      TableElementDef table = (TableElementDef) tableLens;
      BindingAttr binding = table.getBindingAttr();
      CalcTableLens calc = null;
      TableLens ltable = table.getVisibleTable();

      // A runtime wrapper is unwrapped so edits reach its CalcTableLens.
      if(ltable instanceof RuntimeCalcTableLens) {
         ltable = ((RuntimeCalcTableLens) ltable).getCalcTableLens();
      }

      // Unbound or blank tables are wrapped in a CalcTableLens if needed, and the wrapper becomes
      // the element's table.
      if(binding == null || binding.isBlank()) {
         if(!(ltable instanceof CalcTableLens)) {
            ltable = new CalcTableLens(ltable);
            tableLens.setTable(ltable);
         }

         calc = (CalcTableLens) ltable;
      }
      else if(ltable instanceof CalcTableLens) {
         // A bound table yields its lens only if it already is a CalcTableLens; otherwise null is
         // returned.
         calc = (CalcTableLens) ltable;
      }

      return calc;
   }

   /**
    * Tells whether two table rows map to the same layout region, compared by reference; no layout,
    * or either row missing, counts as the same region.
    */
   public static boolean isSameRegion(TableElementDef table, int row, int row2) {
      FreehandLayout ftable = table.getFreehandLayout();

      if(ftable != null) {
         TableLens lens = table.getTable();
         TableDataDescriptor desc = lens.getDescriptor();

         if(lens.moreRows(row) && lens.moreRows(row2)) {
            TableDataPath path1 = desc.getRowDataPath(row);
            TableDataPath path2 = desc.getRowDataPath(row2);

            return ftable.getRegion(path1) == ftable.getRegion(path2);
         }
         else {
            return true;
         }
      }
      else {
         return true;
      }
   }

   /**
    * Row position within a freehand layout region.
    */
   public static class RegionIndex {
      /**
       * Row indices past the region wrap around: row 7 in a 3-row region becomes row 1 with
       * adjustment 6; a region with no rows makes the modulo throw ArithmeticException.
       */
      public RegionIndex(FreehandLayout.Region region, int row) {
         this.region = region;
         this.row = row;

         if(row >= region.getRowCount()) {
            this.row = row % region.getRowCount();
            rowAdj = row - this.row;
         }
      }

      public FreehandLayout.Region getRegion() {
         return region;
      }

      /**
       * The row inside the region, always below its row count once wrapped.
       */
      public int getRow() {
         return row;
      }

      /**
       * The number of rows dropped by the wrap, which is 0 when no wrap happened.
       */
      public int getRowAdjustment() {
         return rowAdj;
      }

      /**
       * The region holding the row.
       */
      private FreehandLayout.Region region;
      /**
       * Rows removed by the wrap; subtracting it from a table row gives the same position in the
       * first repeat.
       */
      private int rowAdj;
      /**
       * Row inside the region after the wrap.
       */
      private int row;
   }

   /**
    * Cell info.
    */
   public static class CellInfo {
      /**
       * Takes content as well as attributes.
       */
      public CellInfo(TableElementDef table, int row, int col) {
         this(table, row, col, true);
      }

      /**
       * With copycontent false only formats, hyperlinks and highlights are read, which is enough
       * when the calc lens has already moved its values.
       */
      public CellInfo(TableElementDef table, int row, int col, boolean copycontent) {
         this.row = row;
         this.col = col;
         TableLens lens = table.getTable();

         if(copycontent) {
            TableLens olens = table.getVisibleTable();
            BindingAttr bindingAttr = table.getBindingAttr();

            // The same test as in set and clear chooses where content comes from: the calc lens
            // for unbound tables, the layout otherwise.
            if((bindingAttr == null || bindingAttr.isBlank()) &&
               olens instanceof CalcTableLens)
            {
               CalcTableLens calc = (CalcTableLens) olens;

               // Rows past the calc lens leave value, formula and span null.
               if(calc.moreRows(row)) {
                  this.value = calc.getObject(row, col);
                  this.formula = calc.getFormula(row, col);
                  this.span = calc.getSpan(row, col);
                  // Per-cell calc attributes are saved so they can be restored at the target.
                  calcAttr = new CalcAttr(calc, row, col);
               }
            }
            else {
               // get the binding and span from the freehand layout
               FreehandLayout freehand = table.getFreehandLayout();

               // The temporary layout is only read here and is not stored on the definition.
               if(freehand == null) {
                  // create the layout from the layout table
                  freehand = new FreehandLayout(table.getLayoutTable());
               }

               RegionIndex idx = getRegionIndex(freehand, lens, row);

               if(idx != null) {
                  binding = idx.getRegion().getCellBinding(idx.getRow(), col);
                  Dimension span = idx.getRegion().getSpan(idx.getRow(), col);
                  // The span is cloned so later edits to the region do not change the snapshot.
                  this.span = span == null ? null : (Dimension) span.clone();
               }
            }
         }

         // Cell-level attributes are keyed by the data path of the source cell.
         TableDataPath path = lens.getDescriptor().getCellDataPath(row, col);

         if(path != null) {
            format = table.getFormatAttr().getFormat(path);
            // The runtime flag is kept so the format is restored with the same flag.
            runtime = table.getFormatAttr().isRuntimeFormat(path);
            hyperlink = table.getHyperlinkAttr().getHyperlink(path);
            highlight = table.getHighlightAttr().getHighlight(path);

            // keep copies so the attributes are not shared
            if(format != null) {
               format = (TableFormat) format.clone();
            }

            if(hyperlink != null) {
               hyperlink = (Hyperlink) hyperlink.clone();
            }

            if(highlight != null) {
               highlight = (HighlightGroup) highlight.clone();
            }
         }
      }

      /**
       * Marks the snapshot to carry row-level attributes, stored as returned without the cloning
       * used for cell attributes.
       */
      public void copyRow(TableElementDef table) {
         TableLens lens = table.getTable();
         TableDataPath path = lens.getDescriptor().getRowDataPath(row);

         // The flag is set even with no path, so set later writes whatever was captured, possibly
         // null, to the target row's path.
         isRow = true;

         if(path != null) {
            rowFormat = table.getFormatAttr().getFormat(path);
            rowHyperlink = table.getHyperlinkAttr().getHyperlink(path);
            rowHighlight = table.getHighlightAttr().getHighlight(path);
         }
      }

      /**
       * The column counterpart of copyRow, keyed by the column data path.
       */
      public void copyColumn(TableElementDef table) {
         TableLens lens = table.getTable();
         TableDataPath path = lens.getDescriptor().getColDataPath(col);

         isCol = true;

         if(path != null) {
            colFormat = table.getFormatAttr().getFormat(path);
            colHyperlink = table.getHyperlinkAttr().getHyperlink(path);
            colHighlight = table.getHighlightAttr().getHighlight(path);
         }
      }

      /**
       * Set the value at the cell.
       */
      public void set(TableElementDef table, int row, int col) {
         set(table, row, col, true);
      }

      /**
       * Set the value at the cell.
       */
      public void set(TableElementDef table, int row, int col, boolean updatecontent) {
         // Regions and paths at the target are resolved against the layout table.
         TableLens lens = table.getLayoutTable();
         TableLens olens = table.getVisibleTable();

         if(updatecontent) {
            BindingAttr bindingAttr = table.getBindingAttr();

            // Bound tables, or tables without a calc lens, take content through the layout.
            if(bindingAttr != null && !bindingAttr.isBlank() ||
               !(olens instanceof CalcTableLens))
            {
               FreehandLayout freehand = table.getFreehandLayout();

               // A table with no layout takes no content on this path.
               if(freehand != null) {
                  RegionIndex idx = getRegionIndex(freehand, lens, row);

                  if(idx != null) {
                     // A null binding clears the target cell in its region.
                     idx.getRegion().setCellBinding(idx.getRow(), col, binding);

                     // A null span leaves any span already at the target.
                     if(span != null) {
                        idx.getRegion().setSpan(idx.getRow(), col, span);
                     }
                  }
               }
            }
            else {
               CalcTableLens calc = (CalcTableLens) olens;

               if(calc.moreRows(row)) {
                  // A formula takes precedence over the plain value at the target.
                  if(formula != null) {
                     // if cell is moved vertically or horizontally,
                     // adjust the formula to refer to the original relative
                     // cell before setting it to the new location
                     String nformula = formula;

                     // Moved formulas keep their relative references: a formula copied from (4, 1)
                     // to (6, 1) has field row indices raised by 2.
                     if(this.row != row || this.col != col) {
                        nformula = adjustIndexCell(formula, this.row, this.col,
                                                   row, col, -1, -1);
                     }

                     calc.setFormula(row, col, nformula);
                  }
                  else {
                     calc.setObject(row, col, value);
                  }

                  if(span != null) {
                     // Spans covering any cell of the new area are cleared first, so spans do not
                     // overlap.
                     for(int r = row; r < row + span.height; r++) {
                        for(int c = col; c < col + span.width; c++) {
                           clearSpan(calc, r, c);
                        }
                     }

                     calc.setSpan(row, col, span);

                     // if span can not be applied because row/col too big,
                     // do nothing
                     if(col + span.width > calc.getColCount() ||
                        row + span.height > calc.getRowCount()) {
                        calc.setSpan(row, col, null);
                     }
                  }

                  // Saved calc attributes are applied at the new location.
                  if(calcAttr != null) {
                     calcAttr.set(calc, row, col);
                  }
               }
            }
         }

         TableDataDescriptor desc = lens.getDescriptor();
         TableDataPath path = desc.getCellDataPath(row, col);

         if(path != null) {
            // Cell-level attributes are written even when null, so missing source attributes clear
            // those of the target.
            table.getFormatAttr().setFormat(path, format, runtime);
            table.getHyperlinkAttr().setHyperlink(path, hyperlink);
            table.getHighlightAttr().setHighlight(path, highlight);
         }

         path = desc.getRowDataPath(row);

         if(isRow && path != null) {
            // Row attributes are written without a runtime flag.
            table.getFormatAttr().setFormat(path, rowFormat);
            table.getHyperlinkAttr().setHyperlink(path, rowHyperlink);
            table.getHighlightAttr().setHighlight(path, rowHighlight);
         }

         path = desc.getColDataPath(col);

         if(isCol && path != null) {
            // Column attributes are written the same way.
            table.getFormatAttr().setFormat(path, colFormat);
            table.getHyperlinkAttr().setHyperlink(path, colHyperlink);
            table.getHighlightAttr().setHighlight(path, colHighlight);
         }

         // Highlights are updated with the report's variable table after every write.
         Util.replaceHighlightVariables(table,
            table.getReport().getVariableTable());
      }

      /**
       * Fill the cell with empty content.
       */
      public static void clear(TableElementDef table, int row, int col) {
         // Follows the same content choice as the constructor: layout for bound tables, calc lens
         // for unbound ones.
         TableLens lens = table.getLayoutTable();
         TableLens olens = table.getVisibleTable();
         BindingAttr binding = table.getBindingAttr();

         if(binding != null && !binding.isBlank() ||
            !(olens instanceof CalcTableLens))
         {
            FreehandLayout freehand = table.getFreehandLayout();

            // Columns past the layout's column count are skipped.
            if(freehand != null && col < freehand.getColCount()) {
               RegionIndex idx = getRegionIndex(freehand, lens, row);

               if(idx != null) {
                  // setting to a null binding produces an empty cell
                  idx.getRegion().setCellBinding(idx.getRow(), col, null);
                  // The cell's span is removed as well as its binding.
                  idx.getRegion().setSpan(idx.getRow(), col, null);
               }
            }
         }
         else {
            CalcTableLens calc = (CalcTableLens) olens;

            if(calc.moreRows(row)) {
               calc.setObject(row, col, null);
               calc.setSpan(row, col, null);
               // Calc attributes are cleared along with value and span.
               CalcAttr.clear(calc, row, col);
            }
         }

         // Attributes are cleared only for cells inside the layout table.
         if(!lens.moreRows(row) || col >= lens.getColCount()) {
            return;
         }

         TableDataPath path = lens.getDescriptor().getCellDataPath(row, col);

         if(path != null) {
            table.getFormatAttr().setFormat(path, null);
            table.getHyperlinkAttr().setHyperlink(path, null);
            table.getHighlightAttr().setHighlight(path, null);
         }
      }

      /**
       * Fill the row with empty content.
       */
      public static void clearRow(TableElementDef table, int row) {
         // Rows past the layout table have no row path to clear.
         TableLens lens = table.getLayoutTable();

         if(!lens.moreRows(row)) {
            return;
         }

         TableDataPath path = lens.getDescriptor().getRowDataPath(row);

         if(path != null) {
            table.getFormatAttr().setFormat(path, null);
            table.getHyperlinkAttr().setHyperlink(path, null);
            table.getHighlightAttr().setHighlight(path, null);
         }
      }

      /**
       * Fill the column with empty content.
       */
      public static void clearColumn(TableElementDef table, int col) {
         // Columns past the layout table have no column path to clear.
         TableLens lens = table.getLayoutTable();

         if(col >= lens.getColCount()) {
            return;
         }

         TableDataPath path = lens.getDescriptor().getColDataPath(col);

         if(path != null) {
            table.getFormatAttr().setFormat(path, null);
            table.getHyperlinkAttr().setHyperlink(path, null);
            table.getHighlightAttr().setHighlight(path, null);
         }
      }

      /**
       * Merge another cell in the current one.
       */
      public void merge(CellInfo cell) {
         // Content is taken as a whole, and only when this cell has no value, binding or formula,
         // so a formula is never mixed with another cell's value.
         if(value == null && binding == null && formula == null) {
            binding = cell.binding;
            value = cell.value;
            formula = cell.formula;
         }

         // The first span found in a covered cell is kept if the anchor has none.
         if(span == null) {
            span = cell.span;
         }

         if(format == null) {
            format = cell.format;
         }
         else if(cell.format != null) {
            // When both cells have a format they are combined with TableFormat.merge; otherwise
            // the other cell's format is taken.
            format.merge(cell.format);
         }

         if(hyperlink == null) {
            hyperlink = cell.hyperlink;
         }

         if(highlight == null) {
            highlight = cell.highlight;
         }

         // Calc attributes come from the other cell only when this one has none.
         if(calcAttr == null) {
            calcAttr = cell.calcAttr;
         }
      }

      /**
       * Copy format info to cell.
       */
      public void spreadFormat(TableElementDef table, int row, int col) {
         // Only the cell format is spread, using this cell's runtime flag; hyperlinks and
         // highlights are not copied.
         TableLens lens = table.getTable();
         TableDataDescriptor desc = lens.getDescriptor();
         TableDataPath path = desc.getCellDataPath(row, col);

         if(path != null) {
            TableFormatAttr attr = table.getFormatAttr();
            attr.setFormat(path, format, runtime);
         }
      }

      /**
       * Formula and value are filled only from a calc lens; binding only from a layout.
       */
      private String formula;
      private Object value;
      private FreehandLayout.CellBinding binding;
      /**
       * Span of the source cell, applied at the target on paste.
       */
      private Dimension span;

      /**
       * Cell-level format of the source path; row and column variants are filled only by copyRow
       * and copyColumn.
       */
      private TableFormat format;
      private TableFormat rowFormat;
      private TableFormat colFormat;
      private Hyperlink hyperlink;
      private Hyperlink rowHyperlink;
      private Hyperlink colHyperlink;
      private HighlightGroup highlight;
      private HighlightGroup rowHighlight;
      private HighlightGroup colHighlight;
      /**
       * Per-cell calc attributes of an unbound source cell.
       */
      private CalcAttr calcAttr;
      /**
       * Whether the cell format is a runtime format, kept when it is written back.
       */
      private boolean runtime;
      /**
       * Set by copyRow and copyColumn so that set also writes row and column attributes.
       */
      private boolean isRow, isCol;
      /**
       * Source position, used by set to shift moved formulas.
       */
      private int row, col;
   }
}
