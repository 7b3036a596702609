package fendato.report.internal;

import fendato.report.Hyperlink;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StyleConstants;
import fendato.report.TableDataPath;
import fendato.report.TableLens;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.table.SpanMap;
import fendato.report.internal.table.TableTarget;
import fendato.report.lens.DefaultTableLens;
import fendato.report.StyleFont;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.text.Format;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The paintable of a table element on a page: the header rows and columns
 * of the table, and the region of its body rows and columns that fits the
 * page. A table that goes on over pages (or over the width of a page) gives
 * one paintable per part, each with its own region. Cells that span rows or
 * columns are painted once, from their first cell on the page.
 */
public class TablePaintable extends BasePaintable implements MultiHyperlinksPaintable {
   /**
    * Create an empty paintable, to be read from XML.
    */
   public TablePaintable() {
   }

   /**
    * Create the paintable of a part of a table.
    * @param x the x position of the table on the page.
    * @param y the y position of the table on the page.
    * @param region the body rows (y, height) and columns (x, width) of the
    * table on this page; the header rows and columns come before them.
    * @param colWidths the width of each column, from the first column to the
    * last column of the region (0 for a hidden column).
    * @param rowHeights the height of each row, from the first row to the last
    * row of the region (0 for a hidden row).
    * @param table the table (with its style and attributes).
    * @param elem the table element.
    */
   public TablePaintable(float x, float y, Rectangle region, float[] colWidths,
                         float[] rowHeights, TableLens table, ReportElement elem) {
      super(elem);

      this.x = x;
      this.y = y;
      this.region = new Rectangle(region);
      this.colWidths = colWidths.clone();
      this.rowHeights = rowHeights.clone();
      this.table = table;

      createSpanMap();
   }

   /**
    * Get the name of a row data path of a table: its type, with the group
    * level for group rows (Header, Detail, Group Header 1, Summary 2, Grand
    * Total, Trailer).
    */
   public static String toString(TableDataPath path) {
      if(path == null) {
         return "Detail";
      }

      switch(path.getType()) {
      case TableDataPath.HEADER:
         return "Header";
      case TableDataPath.GROUP_HEADER:
         return "Group Header " + path.getLevel();
      case TableDataPath.SUMMARY:
         return "Summary " + path.getLevel();
      case TableDataPath.GRAND_TOTAL:
         return "Grand Total";
      case TableDataPath.TRAILER:
         return "Trailer";
      default:
         return "Detail";
      }
   }

   /**
    * Get the table.
    */
   public TableLens getTable() {
      return table;
   }

   /**
    * Get the body rows and columns of the table on this page.
    */
   public Rectangle getTableRegion() {
      return new Rectangle(region);
   }

   /**
    * Get the region of this page in the rows of the base table, the table of
    * the element: this paintable holds its rows, so it is the table region.
    */
   public Rectangle getBaseTableRegion() {
      return getTableRegion();
   }

   /**
    * Get the row of the base table (the table of the element, whose group
    * rows the grouping TOC finds from it) a row of this paintable is: the
    * paintable holds the rows of that table, so it is the row itself.
    */
   public int getBaseRowIndex(int row) {
      return row;
   }

   /**
    * Get the width of a column, 0 if it is hidden or not on this page.
    */
   public float getColWidth(int c) {
      return isVisibleCol(c) && c < colWidths.length ? colWidths[c] : 0;
   }

   /**
    * Get the height of a row, 0 if it is hidden or not on this page.
    */
   public float getRowHeight(int r) {
      return isVisibleRow(r) && r < rowHeights.length ? rowHeights[r] : 0;
   }

   /**
    * Get the spans of the cells on this page: for each cell of a span, the
    * offset (0 or less) of its first cell and the size of the span.
    */
   public SpanMap getSpanMap() {
      return spanmap;
   }

   /**
    * Get the border style below a cell, row -1 for the top edge.
    */
   public int getRowBorder(int r, int c) {
      return table.getRowBorder(r, c);
   }

   /**
    * Get the border style right of a cell, column -1 for the left edge.
    */
   public int getColBorder(int r, int c) {
      return table.getColBorder(r, c);
   }

   /**
    * Get the alignment of a cell: the table's, else numbers to the right
    * and other values to the left.
    */
   public int getAlignment(int r, int c) {
      int align = table.getAlignment(r, c);

      if((align & (StyleConstants.H_LEFT | StyleConstants.H_CENTER | StyleConstants.H_RIGHT |
         0x80)) == 0)
      {
         align |= table.getObject(r, c) instanceof Number ?
            StyleConstants.H_RIGHT : StyleConstants.H_LEFT;
      }

      return align;
   }

   /**
    * Get the value of a cell.
    */
   public Object getValue(int r, int c) {
      return table.getObject(r, c);
   }

   /**
    * Get the format of the values of a type, null if none.
    */
   public Format getFormat(Class type) {
      ReportSheet report = elem instanceof BaseElement ?
         ((BaseElement) elem).getReport() : null;

      return report == null || type == null ? null : report.getFormat(type);
   }

   /**
    * Format a value with the format of its type; a value without a format
    * is returned as it is.
    */
   public Object formatObject(Object obj) {
      Format fmt = obj == null ? null : getFormat(obj.getClass());

      if(fmt != null) {
         try {
            return fmt.format(obj);
         }
         catch(Exception ex) {
            // not a value of the format
         }
      }

      return obj;
   }

   /**
    * Get the space between the cell borders and the cell contents.
    */
   public Insets getPadding() {
      return padding;
   }

   /**
    * Set the space between the cell borders and the cell contents.
    */
   public void setPadding(Insets padding) {
      this.padding = padding;
   }

   /**
    * Check if the header cells are sort buttons.
    */
   public boolean isSortOnHeader() {
      return sortOnHeader;
   }

   /**
    * Set if the header cells are sort buttons.
    */
   public void setSortOnHeader(boolean sortOnHeader) {
      this.sortOnHeader = sortOnHeader;
   }

   /**
    * Get the rows of the table that are entries of the table of contents.
    */
   public TableTarget[] getTableTargets() {
      return targets;
   }

   /**
    * Set the rows of the table that are entries of the table of contents.
    */
   public void setTableTargets(TableTarget[] targets) {
      this.targets = targets;
   }

   /**
    * Set the hyperlink of a cell.
    */
   public void setHyperlink(int r, int c, Hyperlink.Ref link) {
      setHyperlinks(r, c, link == null ? null : new Hyperlink.Ref[] {link});
   }

   /**
    * Set the hyperlinks (a hyperlink and drill hyperlinks) of a cell.
    */
   public void setHyperlinks(int r, int c, Hyperlink.Ref[] links) {
      Point key = new Point(c, r);

      if(links == null) {
         linkmap.remove(key);
      }
      else {
         linkmap.put(key, links);
      }
   }

   /**
    * Get the hyperlink of a cell, null if none.
    */
   public Hyperlink.Ref getHyperlink(int r, int c) {
      Hyperlink.Ref[] links = getHyperlinks(r, c);
      return links.length == 0 ? null : links[0];
   }

   /**
    * Get the hyperlinks of a cell, an empty array if none.
    */
   public Hyperlink.Ref[] getHyperlinks(int r, int c) {
      Hyperlink.Ref[] links = (Hyperlink.Ref[]) linkmap.get(new Point(c, r));
      return links == null ? new Hyperlink.Ref[0] : links;
   }

   /**
    * Get the hyperlinks of all cells.
    */
   @Override
   public Enumeration getHyperlinkEnumeration() {
      Vector all = new Vector();
      Enumeration e = linkmap.elements();

      while(e.hasMoreElements()) {
         Hyperlink.Ref[] links = (Hyperlink.Ref[]) e.nextElement();

         for(int i = 0; i < links.length; i++) {
            all.addElement(links[i]);
         }
      }

      return all.elements();
   }

   /**
    * Find the cell at a point of the page.
    * @return the cell (x the column, y the row), null if the point is not on
    * a cell.
    */
   public Point locate(int px, int py) {
      int row = -1, col = -1;
      float yy = y;

      for(int r = 0; r < rowHeights.length && row < 0; r++) {
         float h = getRowHeight(r);

         if(h > 0 && py >= yy && py < yy + h) {
            row = r;
         }

         yy += h;
      }

      float xx = x;

      for(int c = 0; c < colWidths.length && col < 0; c++) {
         float w = getColWidth(c);

         if(w > 0 && px >= xx && px < xx + w) {
            col = c;
         }

         xx += w;
      }

      if(row < 0 || col < 0) {
         return null;
      }

      // a covered cell belongs to the first cell of its span
      Rectangle span = spanmap.get(row, col);

      if(span != null) {
         row = Math.max(row + span.y, isVisibleRow(row + span.y) ? 0 : region.y);
         col = Math.max(col + span.x, isVisibleCol(col + span.x) ? 0 : region.x);
      }

      return new Point(col, row);
   }

   /**
    * Get the bounds of a cell on this page: the part of its span that is on
    * the page, empty for a cell covered by a span painted from another cell.
    * @param cell true for the cell alone, without its span.
    */
   public Bounds getPrintBounds(int r, int c, boolean cell) {
      if(!isVisibleRow(r) || !isVisibleCol(c)) {
         return new Bounds(0, 0, 0, 0);
      }

      Rectangle span = cell ? null : spanmap.get(r, c);

      if(span != null && !isSpanStart(r, c, span)) {
         return new Bounds(getX(c), getY(r), 0, 0);
      }

      int nrows = span == null ? 1 : span.height + span.y;
      int ncols = span == null ? 1 : span.width + span.x;
      float w = 0, h = 0;

      for(int i = 0; i < ncols; i++) {
         w += getColWidth(c + i);
      }

      for(int i = 0; i < nrows; i++) {
         h += getRowHeight(r + i);
      }

      return new Bounds(getX(c), getY(r), w, h);
   }

   /**
    * Get the bounds of a whole cell span (or of a cell), including the rows
    * and columns of the span that are not on this page.
    * @param cell true for the cell alone, without its span.
    */
   public Bounds getCellBounds(int r, int c, boolean cell) {
      Rectangle span = cell ? null : spanmap.get(r, c);
      int r0 = span == null ? r : r + span.y;
      int c0 = span == null ? c : c + span.x;
      int nrows = span == null ? 1 : span.height;
      int ncols = span == null ? 1 : span.width;
      float w = 0, h = 0;

      for(int i = 0; i < ncols; i++) {
         w += getSize(colWidths, c0 + i);
      }

      for(int i = 0; i < nrows; i++) {
         h += getSize(rowHeights, r0 + i);
      }

      return new Bounds(getX(c0), getY(r0), w, h);
   }

   /**
    * Get the part of a span's bounds that is on this page.
    * @param span the span of the cell (see getSpanMap), null for none.
    * @param bounds the bounds of the whole span.
    * @param xs the scale of x.
    * @param ys the scale of y.
    * @param cell true to clip to the cell alone.
    */
   public Bounds getCellClip(int r, int c, Rectangle span, Bounds bounds, float xs, float ys,
                             boolean cell) {
      Bounds print = getPrintBounds(r, c, cell);

      // a covered cell is clipped to the part of its span on the page
      if(span != null && print.width == 0 && print.height == 0) {
         int r0 = Math.max(r + span.y, isVisibleRow(r + span.y) ? 0 : region.y);
         int c0 = Math.max(c + span.x, isVisibleCol(c + span.x) ? 0 : region.x);

         print = getPrintBounds(r0, c0, cell);
      }

      float x1 = Math.max(bounds.x, print.x);
      float y1 = Math.max(bounds.y, print.y);
      float x2 = Math.min(bounds.x + bounds.width, print.x + print.width);
      float y2 = Math.min(bounds.y + bounds.height, print.y + print.height);

      return new Bounds(x1 * xs, y1 * ys, Math.max(0, x2 - x1) * xs, Math.max(0, y2 - y1) * ys);
   }

   /**
    * Get the part of a span's bounds that is on this page, in whole pixels.
    */
   public Rectangle getCellClip(int r, int c, Rectangle span, Bounds bounds, int xs, int ys,
                                boolean cell) {
      return getCellClip(r, c, span, bounds, (float) xs, (float) ys, cell).getRectangle();
   }

   /**
    * Get the text of a cell broken into the lines it is painted in.
    * @param value the value of the cell.
    * @param bounds the area of the text.
    * @param align the alignment.
    * @param wrap true to wrap the lines at the width of the area.
    * @param font the font.
    * @param fm the font metrics, null to get them from the font.
    * @param span the span of the cell, null for none.
    * @param clip the part of the area that is on the page, null for all.
    * @param xs the scale of x.
    * @param ys the scale of y.
    * @return the text, null for a cell without a value.
    */
   public CellText getCellText(int r, int c, Object value, Bounds bounds, int align,
                               boolean wrap, Font font, FontMetrics fm, Rectangle span,
                               Bounds clip, float xs, float ys) {
      if(value == null) {
         return null;
      }

      String str = Tool.toString(formatObject(value));

      if(font == null) {
         font = elem != null && elem.getFont() != null ? elem.getFont() : Util.DEFAULT_FONT;
      }

      if((font.getStyle() & 0x600) != 0) {
         str = str.toUpperCase();
      }

      Bounds area = new Bounds(bounds.x * xs, bounds.y * ys, bounds.width * xs,
                               bounds.height * ys);
      Bounds tbounds = new Bounds();
      Vector offsets = new Vector();
      Vector ranges = Common.processText(str, area, align, wrap, font, tbounds, offsets, 0, fm);
      Vector lines = new Vector();

      for(int i = 0; i < ranges.size(); i++) {
         int[] range = (int[]) ranges.elementAt(i);
         lines.addElement(str.substring(range[0], range[1]));
      }

      return new CellText(lines, offsets, tbounds, area, clip, font, align);
   }

   /**
    * Get the text of a cell broken into lines, in whole pixels.
    */
   public CellText getCellText(int r, int c, Object value, Bounds bounds, int align,
                               boolean wrap, Font font, FontMetrics fm, Rectangle span,
                               Rectangle clip, int xs, int ys) {
      return getCellText(r, c, value, bounds, align, wrap, font, fm, span,
                         clip == null ? null : new Bounds(clip), (float) xs, (float) ys);
   }

   /**
    * Get the bounds on the page.
    */
   @Override
   public Rectangle getBounds() {
      float w = 0, h = 0;

      for(int c = 0; c < colWidths.length; c++) {
         w += getColWidth(c);
      }

      for(int r = 0; r < rowHeights.length; r++) {
         h += getRowHeight(r);
      }

      return new Bounds(x, y, w, h).getRectangle();
   }

   /**
    * Get the binding of the table element, or null if the table is not
    * bound.
    */
   public BindingAttr getBindingAttr() {
      return elem instanceof BindableElement ? ((BindableElement) elem).getBindingAttr() : null;
   }

   /**
    * Move the table on the page.
    */
   @Override
   public void setLocation(Point loc) {
      x = loc.x;
      y = loc.y;
   }

   /**
    * Paint the cells: backgrounds and contents, then borders.
    */
   @Override
   public void paint(Graphics g) {
      Shape oclip = g.getClip();
      Color ocolor = g.getColor();
      Font ofont = g.getFont();

      for(int r = 0; r < rowHeights.length; r++) {
         for(int c = 0; c < colWidths.length; c++) {
            Bounds b = getPrintBounds(r, c, false);

            if(b.width > 0 && b.height > 0) {
               paintCell(g, r, c, b, oclip);
            }
         }
      }

      g.setClip(oclip);

      for(int r = 0; r < rowHeights.length; r++) {
         for(int c = 0; c < colWidths.length; c++) {
            Bounds b = getPrintBounds(r, c, false);

            if(b.width > 0 && b.height > 0) {
               paintBorders(g, r, c, b);
            }
         }
      }

      g.setColor(ocolor);
      g.setFont(ofont);
   }

   /**
    * Paint the background and the value of a cell.
    * @param clip the clip of the table, which the cell's clip is cut from.
    */
   private void paintCell(Graphics g, int r, int c, Bounds b, Shape clip) {
      Color bg = table.getBackground(r, c);

      if(bg == null && elem != null) {
         bg = elem.getBackground();
      }

      g.setClip(clip);

      if(bg != null) {
         g.setColor(bg);
         Common.fillRect(g, b.x, b.y, b.width, b.height);
      }

      Rectangle span = spanmap.get(r, c);
      // a span continued from another page shows the value of its first cell
      Object value = span == null ? getValue(r, c) : getValue(r + span.y, c + span.x);

      if(value == null) {
         return;
      }

      Bounds cb = new Bounds(b);
      Insets insets = table.getInsets(r, c);

      if(insets == null) {
         insets = padding;
      }

      if(insets != null) {
         cb.x += insets.left;
         cb.y += insets.top;
         cb.width -= insets.left + insets.right;
         cb.height -= insets.top + insets.bottom;
      }

      Rectangle rect = cb.getRectangle();
      Font font = table.getFont(r, c);
      Color fg = table.getForeground(r, c);

      g.clipRect((int) b.x, (int) b.y, (int) Math.ceil(b.width), (int) Math.ceil(b.height));
      g.setColor(fg != null ? fg : elem != null && elem.getForeground() != null ?
         elem.getForeground() : Color.black);

      if(value instanceof Painter || value instanceof Image || value instanceof Component) {
         ObjectInfo info = new ObjectInfo(rect, value, new Size(rect.width, rect.height));
         fire(info, "start");

         if(value instanceof Painter) {
            Painter painter = (Painter) value;
            Dimension psize = painter.isScalable() ? rect.getSize() :
               painter.getPreferredSize();

            painter.paint(g, rect.x, rect.y, psize.width, psize.height);
         }
         else if(value instanceof Image) {
            g.drawImage((Image) value, rect.x, rect.y, null);
         }
         else if(value instanceof Component) {
            Component comp = (Component) value;
            Graphics g2 = g.create();

            g2.translate(rect.x, rect.y);
            comp.setSize(rect.getSize());
            comp.printAll(g2);

            if(g2 != g) {
               g2.dispose();
            }
         }

         fire(info, "end");
         return;
      }

      CellText text = getCellText(r, c, value, cb, getAlignment(r, c), table.isLineWrap(r, c),
                                  font, null, null, null, 1f, 1f);

      if(text != null) {
         text.paint(g);
      }
   }

   /**
    * Tell the listener that a cell object is painted.
    */
   private void fire(ObjectInfo info, String cmd) {
      if(listener != null) {
         listener.actionPerformed(new ActionEvent(info, ActionEvent.ACTION_PERFORMED, cmd));
      }
   }

   /**
    * Paint the borders of a cell: the bottom and right borders, and the top
    * and left ones of the first row and column on the page.
    */
   private void paintBorders(Graphics g, int r, int c, Bounds b) {
      Rectangle span = spanmap.get(r, c);
      int lastr = span == null ? r : r + span.y + span.height - 1;
      int lastc = span == null ? c : c + span.x + span.width - 1;
      float x2 = b.x + b.width;
      float y2 = b.y + b.height;

      if(r == firstVisibleRow()) {
         int style = table.getRowBorder(r - 1, c);

         if(style != StyleConstants.NO_BORDER) {
            g.setColor(borderColor(table.getRowBorderColor(r - 1, c)));
            Common.drawHLine(g, b.y, b.x, x2, style, 0, 0);
         }
      }

      if(c == firstVisibleCol()) {
         int style = table.getColBorder(r, c - 1);

         if(style != StyleConstants.NO_BORDER) {
            g.setColor(borderColor(table.getColBorderColor(r, c - 1)));
            Common.drawVLine(g, b.x, b.y, y2, style, 0, 0);
         }
      }

      int bstyle = table.getRowBorder(lastr, c);

      if(bstyle != StyleConstants.NO_BORDER) {
         float lw = Common.getLineWidth(bstyle);

         g.setColor(borderColor(table.getRowBorderColor(lastr, c)));
         Common.drawHLine(g, y2 - Math.min(lw, b.height), b.x, x2, bstyle, 0, 0);
      }

      int rstyle = table.getColBorder(r, lastc);

      if(rstyle != StyleConstants.NO_BORDER) {
         float lw = Common.getLineWidth(rstyle);

         g.setColor(borderColor(table.getColBorderColor(r, lastc)));
         Common.drawVLine(g, x2 - Math.min(lw, b.width), b.y, y2, rstyle, 0, 0);
      }
   }

   private static Color borderColor(Color color) {
      return color == null ? Color.black : color;
   }

   /**
    * Check if a row is on this page: a header row or a row of the region.
    */
   private boolean isVisibleRow(int r) {
      return r >= 0 && (r < table.getHeaderRowCount() ||
                        r >= region.y && r < region.y + region.height);
   }

   /**
    * Check if a column is on this page: a header column or a column of the
    * region.
    */
   private boolean isVisibleCol(int c) {
      return c >= 0 && (c < table.getHeaderColCount() ||
                        c >= region.x && c < region.x + region.width);
   }

   private int firstVisibleRow() {
      return table.getHeaderRowCount() > 0 ? 0 : region.y;
   }

   private int firstVisibleCol() {
      return table.getHeaderColCount() > 0 ? 0 : region.x;
   }

   /**
    * Check if a cell of a span is painted: the first cell of the span, or
    * the first cell on the page of a span that starts on another page or
    * column range.
    */
   private boolean isSpanStart(int r, int c, Rectangle span) {
      boolean rowStart = span.y == 0 || r == region.y && !isVisibleRow(r + span.y);
      boolean colStart = span.x == 0 || c == region.x && !isVisibleCol(c + span.x);

      return rowStart && colStart;
   }

   /**
    * Get the size of a row or column, the last size known for one after the
    * region.
    */
   private static float getSize(float[] sizes, int i) {
      if(i < 0 || sizes.length == 0) {
         return 0;
      }

      return i < sizes.length ? sizes[i] : sizes[sizes.length - 1];
   }

   /**
    * Get the x position of a column on the page; a column left of the page's
    * columns is placed left of the first column of the region.
    */
   private float getX(int c) {
      float xx = x;

      if(!isVisibleCol(c) && c >= 0 && c < region.x) {
         xx = getX(region.x);

         for(int i = c; i < region.x; i++) {
            xx -= getSize(colWidths, i);
         }

         return xx;
      }

      for(int i = 0; i < c; i++) {
         xx += getColWidth(i);
      }

      return xx;
   }

   /**
    * Get the y position of a row on the page; a row above the page's rows
    * (on an earlier page) is placed above the first row of the region.
    */
   private float getY(int r) {
      float yy = y;

      if(!isVisibleRow(r) && r >= 0 && r < region.y) {
         yy = getY(region.y);

         for(int i = r; i < region.y; i++) {
            yy -= getSize(rowHeights, i);
         }

         return yy;
      }

      for(int i = 0; i < r; i++) {
         yy += getRowHeight(i);
      }

      return yy;
   }

   /**
    * Find the spans of the table that reach the cells on this page.
    */
   private void createSpanMap() {
      spanmap = new SpanMap();
      int nrows = region.y + region.height;
      int ncols = region.x + region.width;

      for(int r = 0; r < nrows; r++) {
         for(int c = 0; c < ncols; c++) {
            Dimension span = table.getSpan(r, c);

            if(span == null || span.width <= 1 && span.height <= 1) {
               continue;
            }

            spanmap.add(r, c, span.width, span.height);
         }
      }
   }

   /**
    * Write the part of the table on this page: its area, the sizes of its
    * rows and columns, and the text and look of each cell on the page, as
    * the page archives keep it.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<TableElement X=\"" + x + "\" Y=\"" + y + "\" Region=\"" + region.x + "," +
                   region.y + "," + region.width + "," + region.height + "\" HeaderRows=\"" +
                   table.getHeaderRowCount() + "\" HeaderCols=\"" + table.getHeaderColCount() +
                   "\" ColWidths=\"" + Tool.arrayToString(colWidths) + "\" RowHeights=\"" +
                   Tool.arrayToString(rowHeights) + "\" ");
      writeAttributes(writer);
      writeProperties(writer);
      int r0 = firstVisibleRow(), c0 = firstVisibleCol();

      for(int r = 0; r < rowHeights.length; r++) {
         for(int c = 0; c < colWidths.length; c++) {
            if(!isVisibleRow(r) || !isVisibleCol(c)) {
               continue;
            }

            writer.print("<Cell R=\"" + r + "\" C=\"" + c + "\" A=\"" + getAlignment(r, c) +
               "\" RB=\"" + table.getRowBorder(r, c) + "\" CB=\"" + table.getColBorder(r, c) +
               "\" W=\"" + table.isLineWrap(r, c) + "\"");
            writeColor(writer, "RBC", table.getRowBorderColor(r, c));
            writeColor(writer, "CBC", table.getColBorderColor(r, c));
            writeColor(writer, "FG", table.getForeground(r, c));
            writeColor(writer, "BG", table.getBackground(r, c));

            if(r == r0) {
               writer.print(" TB=\"" + table.getRowBorder(r - 1, c) + "\"");
               writeColor(writer, "TBC", table.getRowBorderColor(r - 1, c));
            }

            if(c == c0) {
               writer.print(" LB=\"" + table.getColBorder(r, c - 1) + "\"");
               writeColor(writer, "LBC", table.getColBorderColor(r, c - 1));
            }

            Font font = table.getFont(r, c);
            Dimension span = table.getSpan(r, c);
            Insets insets = table.getInsets(r, c);

            if(font != null) {
               writer.print(" F=\"" + StyleFont.toString(font) + "\"");
            }

            if(span != null) {
               writer.print(" S=\"" + span.width + "," + span.height + "\"");
            }

            if(insets != null) {
               writer.print(" I=\"" + insets.top + "," + insets.left + "," + insets.bottom + "," +
                            insets.right + "\"");
            }

            Object val = getValue(r, c);
            val = val instanceof Painter || val instanceof Image || val instanceof Component ?
               null : formatObject(val);
            writer.println(val == null ? "/>" :
               "><![CDATA[" + cdata(Tool.toString(val)) +
               "]]></Cell>");
         }
      }

      writer.println("</TableElement>");
   }

   private static void writeColor(PrintWriter writer, String name, Color color) {
      if(color != null) {
         writer.print(" " + name + "=\"" + color.getRGB() + "\"");
      }
   }

   /**
    * Read the part of the table written by writeXML.
    */
   @Override
   public void parseXML(Element tag) throws Exception {
      elem = new TableElementDef();
      parseAttributes(tag);
      x = Float.parseFloat(Tool.getAttribute(tag, "X"));
      y = Float.parseFloat(Tool.getAttribute(tag, "Y"));
      int[] reg = ints(Tool.getAttribute(tag, "Region"));
      region = new Rectangle(reg[0], reg[1], reg[2], reg[3]);
      colWidths = floats(Tool.getAttribute(tag, "ColWidths"));
      rowHeights = floats(Tool.getAttribute(tag, "RowHeights"));
      DefaultTableLens lens = new DefaultTableLens(
         Math.max(rowHeights.length, region.y + region.height),
         Math.max(colWidths.length, region.x + region.width));
      lens.setHeaderRowCount(Integer.parseInt(Tool.getAttribute(tag, "HeaderRows")));
      lens.setHeaderColCount(Integer.parseInt(Tool.getAttribute(tag, "HeaderCols")));
      NodeList cells = Tool.getChildNodesByTagName(tag, "Cell");

      for(int i = 0; i < cells.getLength(); i++) {
         Element cell = (Element) cells.item(i);
         int r = Integer.parseInt(Tool.getAttribute(cell, "R"));
         int c = Integer.parseInt(Tool.getAttribute(cell, "C"));
         String str;

         lens.setObject(r, c, Tool.getValue(cell));
         lens.setAlignment(r, c, Integer.parseInt(Tool.getAttribute(cell, "A")));
         lens.setRowBorder(r, c, Integer.parseInt(Tool.getAttribute(cell, "RB")));
         lens.setColBorder(r, c, Integer.parseInt(Tool.getAttribute(cell, "CB")));
         lens.setLineWrap(r, c, "true".equals(Tool.getAttribute(cell, "W")));
         lens.setRowBorderColor(r, c, color(cell, "RBC"));
         lens.setColBorderColor(r, c, color(cell, "CBC"));
         lens.setForeground(r, c, color(cell, "FG"));
         lens.setBackground(r, c, color(cell, "BG"));

         if((str = Tool.getAttribute(cell, "TB")) != null) {
            lens.setRowBorder(r - 1, c, Integer.parseInt(str));
            lens.setRowBorderColor(r - 1, c, color(cell, "TBC"));
         }

         if((str = Tool.getAttribute(cell, "LB")) != null) {
            lens.setColBorder(r, c - 1, Integer.parseInt(str));
            lens.setColBorderColor(r, c - 1, color(cell, "LBC"));
         }

         if((str = Tool.getAttribute(cell, "F")) != null) {
            lens.setFont(r, c, StyleFont.decode(str));
         }

         if((str = Tool.getAttribute(cell, "S")) != null) {
            int[] span = ints(str);
            lens.setSpan(r, c, new Dimension(span[0], span[1]));
         }

         if((str = Tool.getAttribute(cell, "I")) != null) {
            int[] in = ints(str);
            lens.setInsets(r, c, new Insets(in[0], in[1], in[2], in[3]));
         }
      }

      table = lens;
      createSpanMap();
   }

   private static Color color(Element tag, String name) {
      String str = Tool.getAttribute(tag, name);
      return str == null ? null : new Color(Integer.parseInt(str), true);
   }

   private static int[] ints(String str) {
      String[] strs = Tool.split(str, ',');
      int[] arr = new int[strs.length];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = Integer.parseInt(strs[i]);
      }

      return arr;
   }

   private static float[] floats(String str) {
      String[] strs = str == null || str.length() == 0 ? new String[0] : Tool.split(str, ',');
      float[] arr = new float[strs.length];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = Float.parseFloat(strs[i]);
      }

      return arr;
   }

   /**
    * The text of a cell broken into lines.
    */
   public static class CellText implements java.io.Serializable {
      /**
       * Create the text of a cell.
       */
      CellText(Vector lines, Vector offsets, Bounds bounds, Bounds area, Bounds clip,
               Font font, int align) {
         this.lines = lines;
         this.offsets = offsets;
         this.bounds = bounds;
         this.area = area;
         this.clip = clip;
         this.font = font;
         this.align = align;
      }

      /**
       * Get the lines (String).
       */
      public Vector getLines() {
         return lines;
      }

      /**
       * Get the area the lines take.
       */
      public Bounds getBounds() {
         return bounds;
      }

      /**
       * Get the text of the lines joined by a separator.
       * @param sep the separator.
       * @param width the width each line is clipped to, 0 for no clipping.
       * @param height the height the lines must fit in, 0 for all lines.
       * @param font the font of the text.
       */
      public String getText(String sep, double width, double height, Font font) {
         StringBuilder buf = new StringBuilder();
         float lh = Common.getHeight(font, null);
         float sum = 0;

         for(int i = 0; i < lines.size(); i++) {
            sum += lh;

            if(height > 0 && i > 0 && sum > height) {
               break;
            }

            String line = (String) lines.elementAt(i);

            if(width > 0) {
               line = Util.clipString(line, (int) width, font, null, null);
            }

            if(i > 0) {
               buf.append(sep);
            }

            buf.append(line);
         }

         return buf.toString();
      }

      /**
       * Paint the lines in the font and color of the graphics.
       */
      public void paint(Graphics g) {
         FontMetrics fm = Common.getFontMetrics(font);
         float lh = Common.getHeight(font, fm);
         float yy = bounds.y + fm.getAscent();

         g.setFont(font);

         for(int i = 0; i < lines.size(); i++) {
            float xx = ((Float) offsets.elementAt(i)).floatValue();

            if(clip == null || yy - fm.getAscent() < clip.y + clip.height) {
               Common.drawString(g, (String) lines.elementAt(i), xx, yy);
            }

            yy += lh;
         }
      }

      private Vector lines;
      private Vector offsets;
      private Bounds bounds;
      private Bounds area;
      private Bounds clip;
      private Font font;
      private int align;
   }

   /**
    * A cell object that is not text (a painter, image or component) told to the listener while the table paints: its bounds on
    * the page, the object, and its size (obj2).
    */
   public static class ObjectInfo {
      ObjectInfo(Rectangle bounds, Object obj, Object obj2) {
         this.bounds = bounds;
         this.obj = obj;
         this.obj2 = obj2;
      }

      /**
       * The bounds of the object on the page.
       */
      public Rectangle bounds;
      /**
       * The object.
       */
      public Object obj;
      /**
       * The size of the object (a Size).
       */
      public Object obj2;
   }

   private void readObject(ObjectInputStream in)
      throws ClassNotFoundException, IOException
   {
      in.defaultReadObject();
      // a minimal element, as TabPaintable restores it: its id, type, font and colors
      elem = new BaseElement();
      ((BaseElement) elem).readObjectMin(in);
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      (elem instanceof BaseElement ? (BaseElement) elem : new BaseElement()).writeObjectMin(out);
   }

   /**
    * Told "start" before and "end" after each cell object that is not text
    * is painted (the event source is an ObjectInfo); writers that turn the
    * painting into other output draw such objects themselves.
    */
   public transient ActionListener listener;

   private float x, y;
   private Rectangle region;
   private float[] colWidths;
   private float[] rowHeights;
   private TableLens table;
   private SpanMap spanmap;
   private Insets padding;
   private boolean sortOnHeader;
   private TableTarget[] targets;
   private Hashtable linkmap = new Hashtable();
}
