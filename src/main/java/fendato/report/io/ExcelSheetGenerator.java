package fendato.report.io;

import fendato.report.Paintable;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.filter.GroupedTable;
import fendato.report.filter.TableSummaryFilter;
import fendato.report.internal.Bounds;
import fendato.report.internal.GridPaintable;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.ReportGenerator;
import fendato.report.internal.SectionPaintable;
import fendato.report.internal.SeparatorPaintable;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextPaintable;
import fendato.report.io.excel.CellPaintableInfo;
import fendato.report.io.excel.ExcelBuilder;
import fendato.report.io.excel.ExcelUtil;
import fendato.report.io.excel.FormulaHandler;
import fendato.report.io.excel.PaintableContainer;
import fendato.report.io.excel.PaintableInfo;
import fendato.report.io.excel.SectionPaintableInfo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Writes the pages of a report on one sheet of an Excel file, one below the
 * other: the edges of the paintables become the grid lines of the sheet,
 * each table cell a cell (merged over its span), texts merged cells over
 * their bounds, and pictures floating objects.
 */
public class ExcelSheetGenerator extends ExcelGenerator {
   /**
    * Create a generator writing to a stream.
    * @param output the stream.
    * @param name the type of the generator (EXCEL2000, EXCEL_SHEET).
    */
   protected ExcelSheetGenerator(OutputStream output, String name) {
      super(output, name);
   }

   /**
    * Lay the report out and write its pages.
    */
   @Override
   public void generate(ReportSheet sheet) throws IOException {
      generate(sheet, ReportGenerator.generateAll(sheet));
   }

   /**
    * Write the pages of a report. If the pages are null, the report is laid
    * out first.
    */
   @Override
   public void generate(ReportSheet sheet, Enumeration pages) throws IOException {
      if(pages == null) {
         generate(sheet);
         return;
      }

      IndexedEnumeration cache = toIndexed(pages);
      HashMap formulaMap = new HashMap();
      PaintableContainer container = createPaintableContainer(cache, null);
      Dimension pagesize = null;
      int baseH = 0;

      container.startPass1();

      for(int p = 0; p < cache.size(); p++) {
         StylePage page = (StylePage) cache.get(p);
         fireProgressEvent(p);

         for(int i = 0; i < page.getPaintableCount(); i++) {
            addPaintable(container, cache, p, i, page.getPaintable(i), baseH,
                         formulaMap);
         }

         pagesize = page.getPageDimension();
         baseH += pagesize.height;
         container.addPageBreak(baseH);
      }

      container.complete();
      container.adjust();

      ExcelBuilder builder = ExcelBuilder.createExcelBuilder(container);
      builder.setSupportPageBreak("EXCEL2000".equals(getName()));
      builder.setFormulaMap(formulaMap);

      if(pagesize != null) {
         builder.setLandscape(pagesize.width > pagesize.height);
         builder.setPageSize(pagesize);
      }

      builder.build(getOutput());
   }

   /**
    * Add a paintable of a page to the container: a table cell by cell, a
    * section band by band, the others whole.
    */
   private void addPaintable(PaintableContainer container,
                             IndexedEnumeration cache, int p, int i,
                             Paintable pt, int baseH, Map formulaMap)
   {
      Rectangle b = pt.getBounds();

      if(b == null || pt instanceof GridPaintable) {
         return;
      }

      ReportElement elem = pt.getElement();

      if(elem != null) {
         container.addColor(elem.getForeground());
         container.addColor(elem.getBackground());
      }

      if(pt instanceof TablePaintable) {
         addToContainer(container, pt, b.x, b.y + baseH, b.width, b.height);
         addTable(container, cache, p, i, (TablePaintable) pt, baseH, formulaMap);
      }
      else if(pt instanceof SectionPaintable) {
         SectionPaintable spt = (SectionPaintable) pt;
         addToContainer(container, pt, b.x, b.y + baseH, b.width, b.height);

         for(int k = 0; k < spt.getSectionBandCount(); k++) {
            Rectangle bb = spt.getSectionBandBounds(k);
            container.addY(bb.y + baseH);
            container.addY(bb.y + bb.height + baseH);
            container.addColor(spt.getTopBorderColor(k));
            container.addColor(spt.getBottomBorderColor(k));
            container.addColor(spt.getLeftBorderColor(k));
            container.addColor(spt.getRightBorderColor(k));
            container.addPaintable(new SectionPaintableInfo(cache, p, i, k,
               baseH + bb.y - b.y));
         }
      }
      else if(b.width > 0 && b.height > 0 || pt instanceof SeparatorPaintable) {
         if(pt instanceof TextPaintable) {
            container.addColor(((TextPaintable) pt).getForeground());
            container.addColor(((TextPaintable) pt).getBackground());
         }
         else if(pt instanceof PainterPaintable) {
            container.addColor(((PainterPaintable) pt).getForeground());
            container.addColor(((PainterPaintable) pt).getBackground());
         }

         addToContainer(container, pt, b.x, b.y + baseH, b.width, b.height);
         container.addPaintable(pt instanceof SeparatorPaintable ?
            new SeperatorPaintableInfo(cache, p, i, baseH) :
            new PaintableInfo(cache, p, i, baseH));
      }
   }

   /**
    * Add the cells of a table paintable shown on its page.
    */
   private void addTable(PaintableContainer container, IndexedEnumeration cache,
                         int p, int i, TablePaintable tp, int baseH,
                         Map formulaMap)
   {
      TableLens table = tp.getTable();
      int ncol = table.getColCount();
      ReportElement elem = tp.getElement();

      if(elem != null && !formulaMap.containsKey(elem.getFullName())) {
         TableLens filter = ExcelUtil.getTableFilter(table);

         if(filter instanceof GroupedTable || filter instanceof TableSummaryFilter) {
            formulaMap.put(elem.getFullName(), new FormulaHandler(filter));
         }
      }

      for(int r = 0; table.moreRows(r); r++) {
         for(int c = 0; c < ncol; c++) {
            Bounds cb = tp.getPrintBounds(r, c, false);

            if(cb.width <= 0 || cb.height <= 0) {
               continue;
            }

            int x1 = Math.round(cb.x), x2 = Math.round(cb.x + cb.width);
            int y1 = Math.round(cb.y) + baseH, y2 = Math.round(cb.y + cb.height) + baseH;
            int loc = (r < table.getHeaderRowCount() ? CellPaintableInfo.HEADROW : 0) |
               (c < table.getHeaderColCount() ? CellPaintableInfo.HEADCOL : 0) |
               (c == ncol - 1 ? CellPaintableInfo.TAILCOL : 0);

            container.addX(x1);
            container.addX(x2);
            container.addY(y1);
            container.addY(y2);
            container.addColor(table.getForeground(r, c));
            container.addColor(table.getBackground(r, c));
            container.addColor(table.getRowBorderColor(r, c));
            container.addColor(table.getColBorderColor(r, c));
            container.addPaintable(new CellPaintableInfo(cache, p, i, baseH, r, c, loc));
         }
      }
   }

   /**
    * Create the container of the paintables.
    * @param paintables the pages.
    * @param outerMergeMap the merged ranges of an enclosing sheet, or null.
    */
   PaintableContainer createPaintableContainer(IndexedEnumeration paintables,
                                               Map outerMergeMap)
   {
      return createPaintableContainer0(paintables, outerMergeMap);
   }

   /**
    * Create a new container of the paintables.
    */
   PaintableContainer createPaintableContainer0(IndexedEnumeration paintables,
                                                Map outerMergeMap)
   {
      return new PaintableContainer(paintables, outerMergeMap);
   }

   /**
    * Add the edges of a paintable to the grid of the sheet.
    * @return the bounds the paintable takes on the grid.
    */
   Rectangle addToContainer(PaintableContainer container, Paintable p,
                            int x, int y, int width, int height)
   {
      container.addX(x);
      container.addX(x + width);
      container.addY(y);
      container.addY(y + height);
      return new Rectangle(x, y, width, height);
   }

   /**
    * Keep the pages in an indexed enumeration.
    */
   private static IndexedEnumeration toIndexed(Enumeration pages) {
      if(pages instanceof IndexedEnumeration) {
         return (IndexedEnumeration) pages;
      }

      final Vector list = new Vector();

      while(pages.hasMoreElements()) {
         list.addElement(pages.nextElement());
      }

      return new IndexedEnumeration() {
         @Override
         public Object get(int idx) {
            return list.elementAt(idx);
         }

         @Override
         public int size() {
            return list.size();
         }

         @Override
         public void reset() {
            pos = 0;
         }

         @Override
         public void dispose() {
         }

         @Override
         public boolean hasMoreElements() {
            return pos < list.size();
         }

         @Override
         public Object nextElement() {
            return list.elementAt(pos++);
         }

         private int pos = 0;
      };
   }
}
