package fendato.report;

import fendato.report.internal.BaseElement;
import fendato.report.internal.BeanElementDef;
import fendato.report.internal.GridPaintable;
import fendato.report.internal.ShapePaintable;
import fendato.report.internal.TableElementDef;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Vector;

/**
 * A tabular sheet lays its page out as a grid: rows of a least height and columns of a width
 * (points, a percentage of the page, or "*" for a share of the rest). Each cell is an area of
 * the page with its own elements; a cell spanning others takes their room. A row whose cells
 * have more contents than fit continues on the next page.
 */
public class TabularSheet extends ReportSheet {
   /**
    * A cell of the grid.
    */
   private static class Cell implements Serializable, Cloneable {
      @Override
      public Object clone() {
         try {
            Cell cell = (Cell) super.clone();

            cell.elements = new Vector();

            for(int i = 0; i < elements.size(); i++) {
               cell.elements.add(((BaseElement) elements.get(i)).clone());
            }

            cell.span = span == null ? null : new Rectangle(span);
            return cell;
         }
         catch(CloneNotSupportedException ex) {
            return null;
         }
      }

      Vector elements = new Vector();
      Rectangle span;
      Insets borders;
      Color borderColor;
      Object background;
      Dimension bgsize;
      int bglayout = 0;
      boolean repeat = false;
      boolean fitPage = false;
      transient int current = 0;
   }

   /**
    * Create a report of one cell.
    */
   public TabularSheet() {
      super();
      rowHeights.add(Integer.valueOf(0));
      rowOrients.add(null);
      rowMargins.add(null);
      colWidths.add("*");
      Vector row = new Vector();
      row.add(new Cell());
      cells.add(row);
   }

   private Cell cell(int r, int c) {
      return (Cell) ((Vector) cells.get(r)).get(c);
   }

   /**
    * Get the number of rows.
    */
   public int getRowCount() {
      return rowHeights.size();
   }

   /**
    * Get the number of columns.
    */
   public int getColCount() {
      return colWidths.size();
   }

   /**
    * Split a row into rows; the new rows take copies of nothing, the cells are empty.
    * @param row the row.
    * @param col a column of the row (rows split over all columns).
    * @param n the number of rows the row becomes.
    */
   public void splitRows(int row, int col, int n) {
      for(int i = 1; i < n; i++) {
         rowHeights.insertElementAt(rowHeights.get(row), row + 1);
         rowOrients.insertElementAt(null, row + 1);
         rowMargins.insertElementAt(null, row + 1);
         Vector nrow = new Vector();

         for(int c = 0; c < getColCount(); c++) {
            nrow.add(new Cell());
         }

         cells.insertElementAt(nrow, row + 1);
      }
   }

   /**
    * Split a column into columns (the grid gets the columns in every row).
    * @param row a row of the column.
    * @param col the column.
    * @param n the number of columns the column becomes.
    */
   public void splitCols(int row, int col, int n) {
      int cols = getColCount();

      // the grid already has the columns (a previous row was split the same way)
      if(cols >= col + n) {
         return;
      }

      for(int i = cols; i < col + n; i++) {
         colWidths.add("*");

         for(int r = 0; r < getRowCount(); r++) {
            ((Vector) cells.get(r)).add(new Cell());
         }
      }
   }

   /**
    * Insert empty rows before a row.
    * @param row the row the new rows go before.
    * @param n the number of rows.
    */
   public void insertRows(int row, int n) {
      for(int i = 0; i < n; i++) {
         rowHeights.insertElementAt(Integer.valueOf(0), row);
         rowOrients.insertElementAt(null, row);
         rowMargins.insertElementAt(null, row);
         Vector nrow = new Vector();

         for(int c = 0; c < getColCount(); c++) {
            nrow.add(new Cell());
         }

         cells.insertElementAt(nrow, row);
      }
   }

   /**
    * Insert empty columns before a column.
    * @param col the column the new columns go before.
    * @param n the number of columns.
    */
   public void insertCols(int col, int n) {
      for(int i = 0; i < n; i++) {
         colWidths.insertElementAt("*", col);

         for(int r = 0; r < getRowCount(); r++) {
            ((Vector) cells.get(r)).insertElementAt(new Cell(), col);
         }
      }
   }

   /**
    * Remove rows and their cells.
    * @param row the first row removed.
    * @param n the number of rows.
    */
   public void removeRows(int row, int n) {
      for(int i = 0; i < n && row < getRowCount(); i++) {
         rowHeights.removeElementAt(row);
         rowOrients.removeElementAt(row);
         rowMargins.removeElementAt(row);
         cells.removeElementAt(row);
      }
   }

   /**
    * Remove columns and their cells.
    * @param col the first column removed.
    * @param n the number of columns.
    */
   public void removeCols(int col, int n) {
      for(int i = 0; i < n && col < getColCount(); i++) {
         colWidths.removeElementAt(col);

         for(int r = 0; r < getRowCount(); r++) {
            ((Vector) cells.get(r)).removeElementAt(col);
         }
      }
   }

   /**
    * Merge a block of cells into its top left cell.
    */
   public void mergeCells(int row, int col, int nrows, int ncols) {
      setCellSpan(row, col, new Rectangle(0, 0, ncols, nrows));
   }

   /**
    * Get the span of a cell (width in columns, height in rows), or null.
    */
   public Rectangle getCellSpan(int r, int c) {
      return cell(r, c).span;
   }

   /**
    * Set the span of a cell.
    */
   public void setCellSpan(int r, int c, Rectangle span) {
      cell(r, c).span = span;
   }

   /**
    * Get the width of a column as set: points, a percentage or "*".
    */
   public String getColWidth(int col) {
      return (String) colWidths.get(col);
   }

   /**
    * Set the width of a column: points, a percentage ("25%") or "*".
    */
   public void setColWidth(int col, String width) {
      colWidths.set(col, width);
   }

   /**
    * Get the width of a column in points on the current page width.
    */
   public float getColWidthPoints(int col) {
      float[] ws = computeColWidths(pageW());
      return ws[col];
   }

   private int pageW() {
      Size size = getPageSize() == null ? DEFAULT_PAGE_SIZE : getPageSize();
      float w = getOrientation() == 0 ? size.height : size.width;
      Margin m = getMargin();

      return (int) ((w - m.left - m.right) * 72);
   }

   private float[] computeColWidths(float width) {
      int n = getColCount();
      float[] ws = new float[n];
      float rest = width;
      int stars = 0;

      for(int i = 0; i < n; i++) {
         String w = getColWidth(i).trim();

         if(w.equals("*") || w.length() == 0) {
            stars++;
            continue;
         }

         try {
            ws[i] = w.endsWith("%") ?
               width * Float.parseFloat(w.substring(0, w.length() - 1)) / 100 :
               Float.parseFloat(w);
         }
         catch(NumberFormatException ex) {
            stars++;
            ws[i] = -1;
            continue;
         }

         rest -= ws[i];
      }

      for(int i = 0; i < n; i++) {
         String w = getColWidth(i).trim();

         if(w.equals("*") || w.length() == 0 || ws[i] < 0) {
            ws[i] = Math.max(0, rest / stars);
         }
      }

      return ws;
   }

   /**
    * Get the least height of a row in points.
    */
   public int getRowHeight(int row) {
      return ((Integer) rowHeights.get(row)).intValue();
   }

   /**
    * Set the least height of a row in points.
    */
   public void setMinRowHeight(int row, int h) {
      rowHeights.set(row, Integer.valueOf(h));
   }

   /**
    * Get the orientation of the page a row starts, or null.
    */
   public Integer getRowOrientation(int row) {
      return (Integer) rowOrients.get(row);
   }

   /**
    * Set the orientation of the page a row starts.
    */
   public void setRowOrientation(int row, Integer orient) {
      rowOrients.set(row, orient);
   }

   /**
    * Get the margin of the page a row starts, or null.
    */
   public Margin getRowMargin(int row) {
      return (Margin) rowMargins.get(row);
   }

   /**
    * Set the margin of the page a row starts.
    */
   public void setRowMargin(int row, Margin margin) {
      rowMargins.set(row, margin);
   }

   /**
    * Get the border styles of a cell.
    */
   public Insets getCellBorders(int r, int c) {
      return cell(r, c).borders;
   }

   /**
    * Set the border styles of a cell.
    */
   public void setCellBorders(int r, int c, Insets borders) {
      cell(r, c).borders = borders;
   }

   /**
    * Get the border color of a cell.
    */
   public Color getCellBorderColor(int r, int c) {
      return cell(r, c).borderColor;
   }

   /**
    * Set the border color of a cell.
    */
   public void setCellBorderColor(int r, int c, Color color) {
      cell(r, c).borderColor = color;
   }

   /**
    * Get the background (color or image) of a cell.
    */
   public Object getCellBackground(int r, int c) {
      return cell(r, c).background;
   }

   /**
    * Set the background of a cell.
    */
   public void setCellBackground(int r, int c, Object bg) {
      cell(r, c).background = bg;
   }

   /**
    * Get the size of the background image of a cell.
    */
   public Dimension getCellBackgroundSize(int r, int c) {
      return cell(r, c).bgsize;
   }

   /**
    * Set the size of the background image of a cell.
    */
   public void setCellBackgroundSize(int r, int c, Dimension size) {
      cell(r, c).bgsize = size;
   }

   /**
    * Get the layout of the background image of a cell.
    */
   public int getCellBackgroundLayout(int r, int c) {
      return cell(r, c).bglayout;
   }

   /**
    * Set the layout of the background image of a cell.
    */
   public void setCellBackgroundLayout(int r, int c, int layout) {
      cell(r, c).bglayout = layout;
   }

   /**
    * Check if the contents of a cell are printed again on each page of its row.
    */
   public boolean isCellRepeat(int r, int c) {
      return cell(r, c).repeat;
   }

   /**
    * Set whether the contents of a cell are printed again on each page of its row.
    */
   public void setCellRepeat(int r, int c, boolean repeat) {
      cell(r, c).repeat = repeat;
   }

   /**
    * Check if a cell takes the rest of the page height.
    */
   public boolean isFitPage(int r, int c) {
      return cell(r, c).fitPage;
   }

   /**
    * Set whether a cell takes the rest of the page height.
    */
   public void setFitPage(int r, int c, boolean fit) {
      cell(r, c).fitPage = fit;
   }

   /**
    * Get the number of elements of a cell.
    */
   public int getElementCount(int r, int c) {
      return cell(r, c).elements.size();
   }

   /**
    * Get an element of a cell.
    */
   public ReportElement getElement(int r, int c, int idx) {
      return (ReportElement) cell(r, c).elements.get(idx);
   }

   /**
    * Add an element at the end of a cell.
    * @return the id of the element.
    */
   public String addElement(int r, int c, ReportElement elem) {
      insertElement(r, c, getElementCount(r, c), elem);
      return elem.getID();
   }

   /**
    * Insert an element into a cell.
    */
   public void insertElement(int r, int c, int idx, ReportElement elem) {
      if(elem.getID() == null) {
         elem.setID(getNextID(elem.getType()));
      }

      if(elem instanceof BaseElement) {
         ((BaseElement) elem).setReport(this);
      }

      cell(r, c).elements.insertElementAt(elem, idx);
   }

   /**
    * Get the index of an element in a cell, -1 if the cell doesn't hold it.
    */
   public int getElementIndex(int r, int c, BaseElement elem) {
      return cell(r, c).elements.indexOf(elem);
   }

   /**
    * Remove every element of a cell.
    */
   public void removeAllElements(int r, int c) {
      cell(r, c).elements.removeAllElements();
   }

   /**
    * Add a shape drawn on the first page (page coordinates, points).
    */
   public void addShape(PageLayout.Shape shape) {
      shapes.add(shape);
   }

   /**
    * Get the number of shapes.
    */
   public int getShapeCount() {
      return shapes.size();
   }

   /**
    * Get a shape.
    */
   public PageLayout.Shape getShape(int idx) {
      return (PageLayout.Shape) shapes.get(idx);
   }

   /**
    * Add an element to the first cell.
    * @return the id of the element.
    */
   public String addElement(ReportElement elem) {
      return addElement(0, 0, elem);
   }

   /**
    * Add a table to a cell.
    */
   public String addTable(int r, int c, TableLens table) {
      return addElement(r, c, new TableElementDef(this, table));
   }

   /**
    * Add a bean (a report of the library) to a cell.
    */
   public String addBean(int r, int c, String name) {
      return addElement(r, c, new BeanElementDef(this, name));
   }

   /**
    * Get the cell of an element (x the column, y the row), or null.
    */
   public Point getElementCell(ReportElement elem) {
      for(int r = 0; r < getRowCount(); r++) {
         for(int c = 0; c < getColCount(); c++) {
            if(cell(r, c).elements.contains(elem)) {
               return new Point(c, r);
            }
         }
      }

      return null;
   }

   @Override
   public Vector getAllElements() {
      Vector all = new Vector();

      for(int r = 0; r < getRowCount(); r++) {
         for(int c = 0; c < getColCount(); c++) {
            all.addAll(cell(r, c).elements);
         }
      }

      return all;
   }

   @Override
   protected void replaceElement(String id, ReportElement nelem) {
      for(int r = 0; r < getRowCount(); r++) {
         for(int c = 0; c < getColCount(); c++) {
            Vector elems = cell(r, c).elements;

            for(int i = 0; i < elems.size(); i++) {
               if(id.equals(((ReportElement) elems.get(i)).getID())) {
                  nelem.setID(id);

                  if(nelem instanceof BaseElement) {
                     ((BaseElement) nelem).setReport(this);
                  }

                  elems.set(i, nelem);
                  return;
               }
            }
         }
      }

      replaceHeaderFooterElement(getElement(id), nelem);
   }

   @Override
   protected void removeContents() {
      for(int r = 0; r < getRowCount(); r++) {
         for(int c = 0; c < getColCount(); c++) {
            cell(r, c).elements.removeAllElements();
         }
      }
   }

   @Override
   public void removeElement(String id) {
      ReportElement elem = getElement(id);
      Point pos = elem == null ? null : getElementCell(elem);

      if(pos != null) {
         cell(pos.y, pos.x).elements.remove(elem);
      }
      else if(elem != null) {
         removeHeaderFooterElement(elem);
      }

      removeElementHeaderFooter(id);
   }

   @Override
   public void moveElement(String id, int direction) {
      ReportElement elem = getElement(id);
      Point pos = elem == null ? null : getElementCell(elem);

      if(pos == null) {
         if(elem != null) {
            moveHeaderFooterElement(elem, direction);
         }

         return;
      }

      Vector elems = cell(pos.y, pos.x).elements;
      int idx = elems.indexOf(elem);
      int nidx = direction == UP ? idx - 1 : idx + 1;

      if(nidx >= 0 && nidx < elems.size()) {
         elems.remove(idx);
         elems.insertElementAt(elem, nidx);
      }
   }

   @Override
   protected void resetContents() {
      for(int r = 0; r < getRowCount(); r++) {
         for(int c = 0; c < getColCount(); c++) {
            Cell cell = cell(r, c);

            cell.current = 0;

            for(int i = 0; i < cell.elements.size(); i++) {
               ((BaseElement) cell.elements.get(i)).reset();
            }
         }
      }

      row = 0;
   }

   /**
    * Check if a cell is covered by the span of another cell.
    */
   private boolean isCovered(int r, int c) {
      for(int i = 0; i <= r; i++) {
         for(int j = 0; j <= c; j++) {
            Rectangle span = (i == r && j == c) ? null : cell(i, j).span;

            if(span != null && i + span.height > r && j + span.width > c) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Print the next page: the rows from the first row not yet finished, as many as fit.
    * @return true if there are more pages.
    */
   @Override
   public synchronized boolean printNext(StylePage page) {
      Dimension pd = page.getPageDimension();
      Margin m = cmargin == null ? getMargin() : cmargin;
      Margin pm = pmargin == null ? new Margin(0, 0, 0, 0) : pmargin;

      page.setBackground(getBackground());
      page.setBackgroundLayout(getBackgroundLayout());
      page.setBackgroundSize(getBackgroundSize());
      pageBox = new Rectangle((int) ((m.left - pm.left) * 72), (int) ((m.top - pm.top) * 72),
                              pd.width - (int) ((m.left + m.right) * 72),
                              pd.height - (int) ((m.top + m.bottom) * 72));

      float[] ws = computeColWidths(pageBox.width);
      int y = pageBox.y;
      int bottom = pageBox.y + pageBox.height;
      int top = row;
      Vector heights = new Vector();
      npframes = null;

      while(row < getRowCount()) {
         int minH = getRowHeight(row);
         int rowH = minH;
         boolean more = false;
         int x = pageBox.x;

         // a row that doesn't fit under other rows goes to the next page
         if(y > pageBox.y && y + minH > bottom) {
            break;
         }

         for(int c = 0; c < getColCount(); c++) {
            Cell cell = cell(row, c);
            int w = (int) ws[c];

            if(isCovered(row, c)) {
               x += w;
               continue;
            }

            if(cell.span != null) {
               for(int j = 1; j < cell.span.width && c + j < getColCount(); j++) {
                  w += (int) ws[c + j];
               }
            }

            printBox = new Rectangle(x, y, w, bottom - y);
            frames = new Rectangle[] {printBox};
            currFrame = 0;
            printHead = new Position(0, 0);
            current = cell.current;

            if(printNextArea(page, cell.elements, true)) {
               more = true;
            }

            cell.current = current;
            rowH = Math.max(rowH, (int) Math.ceil(printHead.y));
            x += (int) ws[c];
         }

         y += rowH;
         heights.add(Integer.valueOf(rowH));

         if(more) {
            break;
         }

         row++;
      }

      // the grid of the rows on the page goes under their contents
      int[] cws = new int[ws.length];
      int[] rhs = new int[heights.size()];

      for(int i = 0; i < cws.length; i++) {
         cws[i] = (int) ws[i];
      }

      for(int i = 0; i < rhs.length; i++) {
         rhs[i] = ((Integer) heights.get(i)).intValue();
      }

      // the shapes are drawn over the first page
      for(int i = 0; top == 0 && i < shapes.size(); i++) {
         page.addPaintable(new ShapePaintable(getShape(i)));
      }

      if(rhs.length > 0) {
         page.insertPaintable(0, new GridPaintable(this, top, rhs.length, pageBox.x, pageBox.y,
                                                   cws, rhs));
      }

      current = 0;
      boolean more = row < getRowCount();
      firePageBreakEvent(page, !more);
      return more;
   }

   /**
    * Print the contents into the area the report was given (as a subreport).
    */
   @Override
   public synchronized boolean printNextPage(StylePage page) {
      if(printBox == null) {
         return printNext(page);
      }

      Cell cell = cell(0, 0);

      current = cell.current;
      boolean more = printNextArea(page, getAllElements(), true);
      cell.current = current;
      return more;
   }

   /**
    * Copy the report and its grid into another tabular sheet.
    * @param sheet the copy.
    * @param elemFlag true to mark the copied elements as coming from a meta template.
    */
   protected void copyTabularSheet(TabularSheet sheet, boolean elemFlag) {
      copyReportSheet(sheet, true);
      sheet.rowHeights = (Vector) rowHeights.clone();
      sheet.rowOrients = (Vector) rowOrients.clone();
      sheet.rowMargins = (Vector) rowMargins.clone();
      sheet.colWidths = (Vector) colWidths.clone();
      sheet.cells = new Vector();
      sheet.shapes = new Vector();

      for(int i = 0; i < shapes.size(); i++) {
         sheet.shapes.add(getShape(i).clone());
      }

      for(int r = 0; r < getRowCount(); r++) {
         Vector nrow = new Vector();

         for(int c = 0; c < getColCount(); c++) {
            Cell ncell = (Cell) cell(r, c).clone();

            for(int i = 0; i < ncell.elements.size(); i++) {
               BaseElement elem = (BaseElement) ncell.elements.get(i);

               elem.setReport(sheet);

               if(elemFlag) {
                  elem.setFromMetaTemplate(true);
               }
            }

            nrow.add(ncell);
         }

         sheet.cells.add(nrow);
      }

      sheet.row = 0;
   }

   /**
    * Create a copy of the report with copies of its cells' elements.
    * @param all passed on to the copy of the report sheet.
    */
   @Override
   public Object clone(boolean all) {
      TabularSheet sheet = (TabularSheet) super.clone(all);

      copyTabularSheet(sheet, false);
      return sheet;
   }

   @Override
   public String toString() {
      return "TabularSheet[" + getRowCount() + "x" + getColCount() + "]";
   }

   private Vector rowHeights = new Vector();
   private Vector rowOrients = new Vector();
   private Vector rowMargins = new Vector();
   private Vector colWidths = new Vector();
   private Vector cells = new Vector();
   private Vector shapes = new Vector();
   private transient int row = 0;
}
