package fendato.report.internal;

import fendato.report.CubeElement;
import fendato.report.FreehandLayout;
import fendato.report.Presenter;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.TableElement;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.filter.GroupedTable;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.TableElementInfo;
import fendato.report.internal.table.RuntimeCalcTableLens;
import fendato.report.internal.table.TableFormatAttr;
import fendato.report.internal.table.TableHighlightAttr;
import fendato.report.internal.table.TableHyperlinkAttr;
import fendato.report.internal.table.TableTarget;
import fendato.report.lens.CalcTableLens;
import fendato.report.lens.DefaultTableLens;
import fendato.report.style.TableStyle;
import fendato.util.Tool;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.text.Format;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A table element prints a table lens. The columns take the width of their contents, the width
 * of the area or equal widths, as the layout says; the rows are printed in parts that fit the
 * areas of the pages, the header rows repeated at the top of each part.
 */
public class TableElementDef extends BindableTabularElementDef
   implements TableElement, TableGroupable, NonScalar
{
   /**
    * Create an empty table element.
    */
   public TableElementDef() {
      super();
   }

   /**
    * Create a table element of a report with an empty table.
    */
   public TableElementDef(ReportSheet report) {
      this(report, new DefaultTableLens(1, 1));
   }

   /**
    * Create a table element of a table lens.
    */
   public TableElementDef(ReportSheet report, TableLens table) {
      super(report);
      setTable(table);

      if(report != null) {
         setLayout(report.getCurrentTableLayout());
         setPadding(report.getCurrentCellPadding());
         tableW = report.getCurrentTableWidth();
         tableadv = report.getCurrentTableAdvance();
         setOrphanControl(report.isCurrentTableOrphanControl());
      }
   }

   /**
    * Get the table of the element: the filtered table with the style applied.
    */
   @Override
   public TableLens getTable() {
      TableLens table = super.getTable();

      // A calc table shows the values of its formula cells.
      if(table instanceof CalcTableLens) {
         if(calcBase != table) {
            calc = new RuntimeCalcTableLens((CalcTableLens) table, this);
            calcBase = table;
         }

         table = calc;
      }

      TableStyle style = getStyle();

      if(table != null && style != null) {
         if(styled == null || styledBase != table) {
            styled = (TableStyle) style.clone();
            styled.setTable(table);
            styledBase = table;
         }

         return styled;
      }

      return table;
   }

   /**
    * Drop the derived tables and the layout.
    */
   @Override
   public void resetFilter() {
      super.resetFilter();
      styled = null;
      styledBase = null;
      colWidths = null;
   }

   /**
    * Bring the layout back in line with the table: the derived tables and the computed layout
    * are made again when the element is next printed.
    */
   public void sync() {
      resetFilter();
      layoutTable = null;
      rowHeights = new Vector();
      nextRow = -1;
   }

   /**
    * Drop the derived tables of the filters from a level on (all of them).
    */
   public void resetFilter(int level) {
      resetFilter();
   }

   /**
    * Set the filtered table (a viewer's grouped data).
    */
   @Override
   public void setFilterTable(TableLens table) {
      setTable(table);
   }

   /**
    * Get the summary of the binding, or null.
    */
   public fendato.report.internal.binding.SummaryAttr getSummaryAttr() {
      return getBindingAttr() == null ? null : getBindingAttr().getSummaryAttr();
   }

   /**
    * Get the table style, or null.
    */
   public TableStyle getStyle() {
      return ((TableElementInfo) einfo).getStyle();
   }

   /**
    * Set the table style.
    */
   public void setStyle(TableStyle style) {
      ((TableElementInfo) einfo).setStyle(style);
      styled = null;
   }

   /**
    * Get the table layout, one of the TABLE_ options of the report sheet.
    */
   public int getLayout() {
      return ((TableElementInfo) einfo).getLayout();
   }

   /**
    * Set the table layout.
    */
   public void setLayout(int layout) {
      ((TableElementInfo) einfo).setLayout(layout);
   }

   /**
    * Get the cell padding.
    */
   public Insets getPadding() {
      return ((TableElementInfo) einfo).getPadding();
   }

   /**
    * Set the cell padding.
    */
   public void setPadding(Insets padding) {
      ((TableElementInfo) einfo).setPadding(padding);
   }

   /**
    * Get the fixed column widths (points), or null.
    */
   public int[] getFixedWidths() {
      return fixedWidths;
   }

   /**
    * Set the fixed column widths (points); null to compute them.
    */
   public void setFixedWidths(int[] widths) {
      this.fixedWidths = widths;
   }

   /**
    * Get the table width in inches, 0 for the width of the area.
    */
   public double getTableWidth() {
      return tableW;
   }

   /**
    * Set the table width in inches.
    */
   public void setTableWidth(double tableW) {
      this.tableW = tableW;
   }

   /**
    * Get the space below the table (points).
    */
   public int getTableAdvance() {
      return tableadv;
   }

   /**
    * Set the space below the table (points).
    */
   public void setTableAdvance(int tableadv) {
      this.tableadv = tableadv;
   }

   /**
    * Check if a last row is kept from printing alone on a page.
    */
   public boolean isOrphanControl() {
      return ((TableElementInfo) einfo).isOrphanControl();
   }

   /**
    * Set whether a last row is kept from printing alone on a page.
    */
   public void setOrphanControl(boolean orphan) {
      ((TableElementInfo) einfo).setOrphanControl(orphan);
   }

   /**
    * Get the matching of the table's columns to its data columns, or null.
    */
   public fendato.report.ColumnMatching getColumnMatching() {
      return ((TableElementInfo) einfo).getColumnMatching();
   }

   /**
    * Set the matching of the table's columns to its data columns.
    */
   public void setColumnMatching(fendato.report.ColumnMatching matching) {
      ((TableElementInfo) einfo).setColumnMatching(matching);
   }

   @Override
   public void addFormat(Class type, Format format) {
      formats.put(type, format);
   }

   /**
    * Get the format of a class of cell values, or null.
    */
   public Format getFormat(Class type) {
      return type == null ? null : (Format) formats.get(type);
   }

   @Override
   public void addPresenter(Class type, Presenter presenter) {
      presenters.put(type, presenter);
   }

   /**
    * Get the presenter of a class of cell values, or null.
    */
   public Presenter getPresenter(Class type) {
      return type == null ? null : (Presenter) presenters.get(type);
   }

   @Override
   public FreehandLayout getFreehandLayout() {
      return ((TableElementInfo) einfo).getFreehandLayout();
   }

   @Override
   public void setFreehandLayout(FreehandLayout layout) {
      ((TableElementInfo) einfo).setFreehandLayout(layout);
   }

   /**
    * Check if the element may be changed in a viewer.
    */
   @Override
   public boolean isAdhocEnabled() {
      return ((TableElementInfo) einfo).isAdhocEnabled();
   }

   /**
    * Set whether the element may be changed in a viewer.
    */
   public void setAdhocEnabled(boolean adhoc) {
      ((TableElementInfo) einfo).setAdhocEnabled(adhoc);
   }

   /**
    * Create the element info of a table.
    */
   @Override
   protected ElementInfo createElementInfo() {
      return new TableElementInfo();
   }

   /**
    * Get the element information, with the binding of the table.
    */
   @Override
   public ElementInfo getElementInfo() {
      TableElementInfo info = (TableElementInfo) super.getElementInfo();
      info.setBindingAttr(getBindingAttr());
      return info;
   }

   /**
    * Set the element information; its binding becomes the table's.
    */
   @Override
   public void setElementInfo(ElementInfo info) {
      super.setElementInfo(info);
      setBindingAttr(((TableElementInfo) info).getBindingAttr());
   }

   /**
    * Get the formats of the table's cells.
    */
   public TableFormatAttr getFormatAttr() {
      return ((TableElementInfo) einfo).getFormatAttr();
   }

   /**
    * Set the formats of the table's cells.
    */
   public void setFormatAttr(TableFormatAttr attr) {
      ((TableElementInfo) einfo).setFormatAttr(attr);
   }

   /**
    * Get the highlights of the table's cells.
    */
   public TableHighlightAttr getHighlightAttr() {
      return ((TableElementInfo) einfo).getHighlightAttr();
   }

   /**
    * Set the highlights of the table's cells.
    */
   public void setHighlightAttr(TableHighlightAttr attr) {
      ((TableElementInfo) einfo).setHighlightAttr(attr);
   }

   /**
    * Get the hyperlinks of the table's cells.
    */
   public TableHyperlinkAttr getHyperlinkAttr() {
      return ((TableElementInfo) einfo).getHyperlinkAttr();
   }

   /**
    * Set the hyperlinks of the table's cells.
    */
   public void setHyperlinkAttr(TableHyperlinkAttr attr) {
      ((TableElementInfo) einfo).setHyperlinkAttr(attr);
   }

   /**
    * Get the data view of the table.
    */
   public DataViewAttr getDataViewAttr() {
      return ((TableElementInfo) einfo).getDataViewAttr();
   }

   /**
    * Set the data view of the table.
    */
   public void setDataViewAttr(DataViewAttr attr) {
      ((TableElementInfo) einfo).setDataViewAttr(attr);
   }

   /**
    * Get the number of columns the table is printed in side by side.
    */
   public int getMultiColumn() {
      return ((TableElementInfo) einfo).getMultiColumn();
   }

   /**
    * Set the number of columns the table is printed in side by side.
    */
   public void setMultiColumn(int count) {
      ((TableElementInfo) einfo).setMultiColumn(count);
   }

   /**
    * Set the data options of the table.
    */
   public void setDataAttr(fendato.report.internal.table.TableDataAttr attr) {
      ((TableElementInfo) einfo).setDataAttr(attr);
   }

   /**
    * Set if the column widths are kept in the template.
    */
   public void setEmbedWidth(Boolean embed) {
      ((TableElementInfo) einfo).setEmbedWidth(embed != null && embed.booleanValue());
   }

   /**
    * Set if the rows of a span are kept on one page.
    */
   public void setKeepSpanTogether(boolean keep) {
      ((TableElementInfo) einfo).setKeepSpanTogether(keep);
   }

   /**
    * Set if the rows of a group are kept on one page.
    */
   public void setKeepGroupTogether(boolean keep) {
      ((TableElementInfo) einfo).setKeepGroupTogether(keep);
   }

   /**
    * Set if the table fills the rest of the page.
    */
   public void setFillPage(boolean fill) {
      ((TableElementInfo) einfo).setFillPage(fill);
   }

   /**
    * Get the widest a column is made, in inches (0 for no limit).
    */
   public float getMaxColWidth() {
      return maxColWidth;
   }

   /**
    * Set the widest a column is made, in inches.
    */
   public void setMaxColWidth(float width) {
      this.maxColWidth = width;
   }

   /**
    * Get the cell ranges a click on the table reacts to, or null.
    */
   public ClickRangeAttr[] getClickRangeAttr() {
      return clickRanges;
   }

   /**
    * Set the cell ranges a click on the table reacts to.
    */
   public void setClickRangeAttr(ClickRangeAttr[] ranges) {
      this.clickRanges = ranges;
   }

   /**
    * A cell range of the table a click reacts to: a row (a row name such as
    * __HEADER_ROW__ or __ALL CELLS__) and a column (a header).
    */
   public static class ClickRangeAttr implements java.io.Serializable {
      /**
       * Create a range of a row and a column.
       */
      public ClickRangeAttr(String row, String col) {
         this.row = row;
         this.col = col;
      }

      /**
       * Get the row of the range.
       */
      public String getRow() {
         return row;
      }

      /**
       * Get the column of the range.
       */
      public String getCol() {
         return col;
      }

      private String row;
      private String col;
   }

   /**
    * Get the text id of a cell text (the key its translation is found under), or null.
    */
   public String getTextID(String text) {
      return text == null ? null : (String) textIDs.get(text);
   }

   /**
    * Set the text id of a cell text.
    */
   public void setTextID(String text, String id) {
      if(id == null) {
         textIDs.remove(text);
      }
      else {
         textIDs.put(text, id);
      }
   }

   /**
    * Get the keys of the texts of the table (the headers) looked up in the catalog.
    */
   public String[] getTextIDs() {
      Vector ids = new Vector();

      for(Object id : textIDs.values()) {
         if(!ids.contains(id)) {
            ids.add(id);
         }
      }

      return (String[]) ids.toArray(new String[ids.size()]);
   }

   /**
    * Show a header cell of the table with another text (the header cells of the table are set).
    * @param header the text of the header in the table.
    * @param text the text to show.
    * @param keep false to keep the key of the text the header had (so that a localized header
    * is looked up again under its original key), true to make the new text its own key.
    */
   public void setHeader(String header, String text, boolean keep) {
      TableLens table = getTable();

      for(int r = 0; table != null && r < table.getHeaderRowCount() && table.moreRows(r); r++) {
         for(int c = 0; c < table.getColCount(); c++) {
            Object obj = table.getObject(r, c);

            if(obj != null && obj.toString().equals(header)) {
               table.setObject(r, c, text);
            }
         }
      }

      if(!keep) {
         String id = getTextID(header);

         setTextID(text, id == null ? header : id);
      }
   }

   /**
    * Get the cells (x the column, y the row) whose click runs the onClick script, or null.
    */
   @Override
   public java.awt.Point[] getOnClickRange() {
      return onClickRange;
   }

   /**
    * Set the cells (x the column, y the row) whose click runs the onClick script.
    */
   public void setOnClickRange(java.awt.Point[] range) {
      this.onClickRange = range;
   }

   /**
    * Get the width (points) of a column of the laid out table, 0 before the layout.
    */
   public float getColWidth(int c) {
      return colWidths == null || c >= colWidths.length ? 0 : colWidths[c];
   }

   /**
    * Get the text of a cell as printed.
    */
   public String getCellText(TableLens table, int r, int c) {
      Object obj = table.getObject(r, c);

      if(obj == null) {
         return "";
      }

      Format fmt = getFormat(obj.getClass());

      if(fmt == null && getReport() != null) {
         fmt = getReport().getFormat(obj.getClass());
      }

      try {
         return fmt == null ? obj.toString() : fmt.format(obj);
      }
      catch(Exception ex) {
         return obj.toString();
      }
   }

   /**
    * Lay the table out in the print area: the column widths are computed and the part to print
    * starts at the first row after the header rows.
    * @param page the page.
    * @param report the report.
    * @param table the table to lay out, null for the element's table.
    */
   public void validate(StylePage page, ReportSheet report, TableLens table) {
      TableLens lens = table == null ? getTable() : table;

      if(lens == null) {
         lens = new DefaultTableLens(0, 0);
      }

      if(lens != layoutTable || colWidths == null) {
         layoutTable = lens;
         colWidths = computeColWidths(lens, report.printBox.width);
         rowHeights = new Vector();

         if(nextRow < 0) {
            nextRow = Math.min(lens.getHeaderRowCount(), rowCount(lens));
         }
      }
   }

   /**
    * Get the table the layout is computed for.
    */
   public TableLens getLayoutTable() {
      return layoutTable;
   }

   /**
    * Get the number of rows of a table, reading an unknown count to the end.
    */
   private static int rowCount(TableLens lens) {
      int n = lens.getRowCount();

      if(n < 0) {
         n = 0;

         while(lens.moreRows(n)) {
            n++;
         }
      }

      return n;
   }

   /**
    * Compute the column widths (points) of a table for an area width.
    */
   protected float[] computeColWidths(TableLens lens, float areaW) {
      int ncol = lens.getColCount();
      float[] ws = new float[ncol];
      float width = tableW > 0 ? (float) tableW * 72 : areaW;

      if(fixedWidths != null && fixedWidths.length >= ncol) {
         for(int i = 0; i < ncol; i++) {
            ws[i] = fixedWidths[i];
         }

         return ws;
      }

      int layout = getLayout();

      if(layout == ReportSheet.TABLE_EQUAL_WIDTH) {
         for(int i = 0; i < ncol; i++) {
            ws[i] = ncol == 0 ? 0 : width / ncol;
         }

         return ws;
      }

      int nrow = rowCount(lens);
      float total = 0;

      for(int c = 0; c < ncol; c++) {
         if(lens.getColWidth(c) > 0) {
            ws[c] = lens.getColWidth(c);
         }
         else {
            for(int r = 0; r < nrow; r++) {
               Font font = lens.getFont(r, c);
               font = font == null ? getFont() : font;
               ws[c] = Math.max(ws[c], Common.stringWidth(getCellText(lens, r, c), font) +
                                cellInsetsW(lens, r, c));
            }
         }

         total += ws[c];
      }

      // fit the page, or shrink content wider than the area
      if(total > 0 && (layout == ReportSheet.TABLE_FIT_PAGE ||
                       layout == ReportSheet.TABLE_FIT_CONTENT_PAGE && total > width ||
                       total > width && layout != ReportSheet.TABLE_FIT_CONTENT &&
                       layout != ReportSheet.TABLE_FIT_CONTENT_1PP))
      {
         float ratio = width / total;

         for(int c = 0; c < ncol; c++) {
            ws[c] *= ratio;
         }
      }

      return ws;
   }

   /**
    * Compute the widths (inches) of the columns of a table: for each column
    * its smallest width (its widest word) and its preferred width (its
    * widest cell), the preferred width at most a width.
    * @param maxw the widest a column is made (points), 0 for no limit.
    * @param lens the table.
    * @return for each column, the smallest and the preferred width.
    */
   public float[][] calcColWidth(float maxw, TableLens lens) {
      int ncol = lens.getColCount();
      int nrow = rowCount(lens);
      float[][] ws = new float[ncol][2];

      for(int c = 0; c < ncol; c++) {
         float min = 0;
         float pref = 0;

         for(int r = 0; r < nrow; r++) {
            Font font = lens.getFont(r, c);
            font = font == null ? getFont() : font;
            String text = getCellText(lens, r, c);
            float insets = cellInsetsW(lens, r, c);
            pref = Math.max(pref, Common.stringWidth(text, font) + insets);
            String[] words = text.split("\\s+");

            for(int i = 0; i < words.length; i++) {
               min = Math.max(min, Common.stringWidth(words[i], font) + insets);
            }
         }

         pref = maxw > 0 ? Math.min(pref, maxw) : pref;
         ws[c][0] = Math.min(min, pref) / 72;
         ws[c][1] = pref / 72;
      }

      return ws;
   }

   private float cellInsetsW(TableLens lens, int r, int c) {
      Insets in = lens.getInsets(r, c);
      Insets padding = getPadding();
      float w = padding == null ? 0 : padding.left + padding.right;

      return in == null ? w : w + in.left + in.right;
   }

   /**
    * Get the height (points) of a row of the layout table.
    */
   public float getRowHeight(int r) {
      while(rowHeights.size() <= r) {
         rowHeights.addElement(Float.valueOf(computeRowHeight(rowHeights.size())));
      }

      return ((Float) rowHeights.elementAt(r)).floatValue();
   }

   private float computeRowHeight(int r) {
      TableLens lens = layoutTable;

      if(lens.getRowHeight(r) > 0) {
         return lens.getRowHeight(r);
      }

      float h = 0;

      for(int c = 0; c < lens.getColCount(); c++) {
         Font font = lens.getFont(r, c);
         font = font == null ? getFont() : font;
         FontMetrics fm = Common.getFontMetrics(font);
         float lineH = Common.getHeight(font, fm);
         int lines = 1;

         // a wrapped cell takes a line for each part of its text that fits the column
         if(lens.isLineWrap(r, c) && colWidths != null && c < colWidths.length) {
            String str = getCellText(lens, r, c);
            int cw = (int) Math.max(colWidths[c] - cellInsetsW(lens, r, c), 1);
            int idx;

            while(str.length() > 0 && (idx = Util.breakLine(str, cw, font, true)) > 0) {
               lines++;
               str = str.substring(idx);
            }
         }

         Insets in = lens.getInsets(r, c);
         Insets padding = getPadding();
         float pad = (padding == null ? 0 : padding.top + padding.bottom) +
            (in == null ? 0 : in.top + in.bottom);
         h = Math.max(h, lines * lineH + pad);
      }

      return h;
   }

   /**
    * Count the body rows that fit a height after the header rows.
    * @param height the height left in the area.
    * @return the number of rows, or -1 if the header rows and one row don't fit.
    */
   public int fitNext(float height) {
      TableLens lens = layoutTable;
      int nrow = rowCount(lens);
      int hrows = Math.min(lens.getHeaderRowCount(), nrow);
      float h = 0;

      for(int r = 0; r < hrows; r++) {
         h += getRowHeight(r);
      }

      int cnt = 0;
      // before the first part, the rows start after the header rows, as print starts them
      int start = nextRow < 0 ? hrows : nextRow;

      for(int r = start; r < nrow; r++) {
         h += getRowHeight(r);

         if(h > height) {
            break;
         }

         cnt++;
      }

      // keep a last row from printing alone in the next area
      if(isOrphanControl() && cnt > 1 && start + cnt == nrow - 1) {
         cnt--;
      }

      if(cnt == 0 && (start < nrow || h > height)) {
         return -1;
      }

      fitRows = cnt;
      return cnt;
   }

   /**
    * Get the number of parts of the table printed so far.
    */
   public int getNextRegion() {
      return region;
   }

   /**
    * The table takes a whole line.
    */
   @Override
   public boolean isBlock() {
      return true;
   }

   /**
    * Get the size of the whole table in points.
    */
   @Override
   public Size getPreferredSize() {
      TableLens lens = getTable();

      if(lens == null) {
         return new Size(0, 0);
      }

      float[] ws = computeColWidths(lens, report == null || report.printBox == null ?
         (float) (7.5 * 72) : report.printBox.width);
      float w = 0;

      for(int i = 0; i < ws.length; i++) {
         w += ws[i];
      }

      TableLens olayout = layoutTable;
      float[] ows = colWidths;
      Vector oheights = rowHeights;
      layoutTable = lens;
      colWidths = ws;
      rowHeights = new Vector();
      float h = 0;

      for(int r = 0; r < rowCount(lens); r++) {
         h += getRowHeight(r);
      }

      layoutTable = olayout;
      colWidths = ows;
      rowHeights = oheights;
      return new Size(w, h);
   }

   /**
    * Reset the print state.
    */
   @Override
   public void resetPrint() {
      super.resetPrint();
      nextRow = -1;
      region = 0;
      fitRows = -1;
      colWidths = null;
      layoutTable = null;
   }

   /**
    * Print the header rows and the body rows that fit in the area.
    * @return true if rows remain for the next area.
    */
   @Override
   public boolean print(StylePage page, ReportSheet report) {
      super.print(page, report);

      if(!checkVisible()) {
         return false;
      }

      if(layoutTable == null || colWidths == null) {
         validate(page, report, null);
      }

      TableLens lens = layoutTable;
      int nrow = rowCount(lens);

      if(nextRow < 0) {
         nextRow = Math.min(lens.getHeaderRowCount(), nrow);
      }

      int cnt = fitRows >= 0 ? fitRows : fitNext(report.printBox.height - report.printHead.y);

      // at the top of an area at least one row prints
      if(cnt <= 0) {
         cnt = Math.min(1, nrow - nextRow);
      }

      int hrows = Math.min(lens.getHeaderRowCount(), nrow);
      int ncol = colWidths.length;
      int hcols = Math.min(lens.getHeaderColCount(), ncol);
      // the heights are by table row: the header rows, then the rows of this part
      float[] heights = new float[nextRow + cnt];
      float h = 0;

      for(int r = 0; r < heights.length; r++) {
         if(r < hrows || r >= nextRow) {
            heights[r] = getRowHeight(r);
            h += heights[r];
         }
      }

      float w = 0;

      for(int i = 0; i < colWidths.length; i++) {
         w += colWidths[i];
      }

      float x = report.printBox.x + report.printHead.x;

      if((getAlignment() & H_CENTER) != 0) {
         x += Math.max(0, (report.printBox.width - w) / 2);
      }
      else if((getAlignment() & H_RIGHT) != 0) {
         x += Math.max(0, report.printBox.width - w);
      }

      Rectangle part = new Rectangle(hcols, nextRow, ncol - hcols, cnt);

      TablePaintable paint = createPaintable(x, report.printBox.y + report.printHead.y, part,
                                             colWidths, heights, lens);
      paint.setTableTargets(getTableTargets(lens, nextRow, cnt));
      page.addPaintable(paint);

      nextRow += cnt;
      region++;
      fitRows = -1;
      report.printHead.y += h;

      if(nextRow < nrow) {
         setContinuation(true);
         return true;
      }

      report.printHead.y += tableadv;
      return false;
   }

   /**
    * Get the group header rows of a part of a table: the group value, its group level (1 for the
    * outermost group) and the row, one target per group that starts on the row.
    */
   private static TableTarget[] getTableTargets(TableLens lens, int row, int cnt) {
      GroupedTable group = (GroupedTable) Util.getNestedTable(lens, GroupedTable.class);
      Vector targets = new Vector();

      for(int r = row; group != null && r < row + cnt; r++) {
         int brow = r;

         for(TableLens table = lens; table != group && brow >= 0;
             table = ((TableFilter) table).getTable())
         {
            brow = ((TableFilter) table).getBaseRowIndex(brow);
         }

         for(int c = 0, level = -1; brow >= 0 && c < group.getColCount(); c++) {
            if(group.getGroupColLevel(c) > level && group.isGroupHeaderCell(brow, c)) {
               level = group.getGroupColLevel(c);
               targets.addElement(new TableTarget(Tool.toString(group.getObject(brow, c)),
                                                  (short) (level + 1), r));
            }
         }
      }

      TableTarget[] arr = new TableTarget[targets.size()];
      targets.copyInto(arr);
      return arr;
   }

   /**
    * Create the paintable of a part of the table.
    * @param x left of the table on the page.
    * @param y top of the part on the page.
    * @param region the body rows (y, height) and columns (x, width) of the part; the header
    * rows and columns print before them.
    * @param colWidths the column widths.
    * @param rowHeights the row heights, by table row (0 for rows not in the part).
    * @param lens the table.
    */
   protected TablePaintable createPaintable(float x, float y, Rectangle region,
                                            float[] colWidths, float[] rowHeights,
                                            TableLens lens)
   {
      return new TablePaintable(x, y, region, colWidths, rowHeights, lens, this);
   }

   /**
    * Create a copy of the element.
    */
   @Override
   public Object clone() {
      TableElementDef elem = (TableElementDef) super.clone();

      elem.formats = (Hashtable) formats.clone();
      elem.presenters = (Hashtable) presenters.clone();
      elem.textIDs = (Hashtable) textIDs.clone();
      elem.styled = null;
      elem.styledBase = null;
      elem.calc = null;
      elem.calcBase = null;
      elem.layoutTable = null;
      elem.colWidths = null;
      return elem;
   }

   @Override
   public String getType() {
      return "Table";
   }

   /**
    * Get the element ID. Inside a CubeElement the cube's ID is the table's, as a chart's.
    */
   @Override
   public String getID() {
      return getParent() instanceof CubeElement ? ((CubeElement) getParent()).getID() :
         super.getID();
   }

   private int[] fixedWidths;
   private double tableW = 0;
   private int tableadv = 5;
   private Hashtable formats = new Hashtable();
   private Hashtable presenters = new Hashtable();
   private Hashtable textIDs = new Hashtable();
   private java.awt.Point[] onClickRange;
   private transient TableStyle styled;
   private transient TableLens styledBase;
   private transient RuntimeCalcTableLens calc;
   private transient TableLens calcBase;
   private transient TableLens layoutTable;
   private transient float[] colWidths;
   private transient Vector rowHeights = new Vector();
   private transient int nextRow = -1;
   private transient int fitRows = -1;
   private transient int region = 0;
   private float maxColWidth = 0;
   private ClickRangeAttr[] clickRanges;
}
