/*
 * Lays out report paintables on a spreadsheet grid. Callers register pixel x/y coordinates, page
 * breaks, colors and paintables, in one or two passes. adjust() first fills the color palette and
 * adds one extra column and row past the largest coordinates. It then merges pixel coordinates
 * that sit too close together into one grid line, and maps each paintable's edges and each page
 * break onto the grid indexes. Paintables live in paged, sorted lists, and complete() merges the
 * two pass lists into one ordered list. Section paintables are split into one-cell pieces that
 * later paintables claim, and row references in grouped table formulas are rewritten to final grid
 * rows.
 */
package fendato.report.io.excel;

import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.TableElement;
import fendato.report.TableFilter;
import fendato.report.filter.GroupedTable;
import fendato.report.filter.TableSummaryFilter;
import fendato.report.internal.BaseElement;
import fendato.report.internal.BasePaintable;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.TablePaintable;
import fendato.util.IteratorEnumeration;
import fendato.util.PagedSeqList;
import fendato.util.SortedVector;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PaintableContainer {
   /**
    * Each excel.* property, when set, overrides the matching pixel default declared below; a
    * non-numeric value makes Integer.parseInt throw NumberFormatException. Both axes start with
    * coordinate 0 so the grid always has an origin. The pass-one list is created here, but
    * paintables stays unset until startPass1 or startPass2 is called.
    */
   public PaintableContainer(IndexedEnumeration cache, Map formulaMap) {
      String closefactor = ReportEnv.getProperty("excel.close.factor");

      if(closefactor != null) {
         tooCloseFactor = Integer.parseInt(closefactor);
      }

      String highfactor = ReportEnv.getProperty("excel.rowheight.max");

      if(highfactor != null) {
         tooHighRowFactor = Integer.parseInt(highfactor);
      }

      String widefactor = ReportEnv.getProperty("excel.colwidth.max");

      if(widefactor != null) {
         tooWideColFactor = Integer.parseInt(widefactor);
      }

      String normalrh = ReportEnv.getProperty("excel.rowheight.normal");

      if(normalrh != null) {
         normalRowHeight = Integer.parseInt(normalrh);
      }

      String normalcw = ReportEnv.getProperty("excel.colwidth.normal");

      if(normalcw != null) {
         normalColWidth = Integer.parseInt(normalcw);
      }

      this.formulaMap = formulaMap;
      this.cache = cache;
      xVector = new HashMap();
      yVector = new HashMap();
      hPages = new HashMap();
      colors = new HashMap();
      chartColors = new HashMap();
      paintablesPass1 = new PagedSeqList2();
      addX(0);
      addY(0);
   }

   public void addPaintable(PaintableInfo info) {
      // Adds to whichever pass list the last startPass1 or startPass2 call selected; before either
      // call paintables is null.
      paintables.add(info);
   }

   public void startPass1() {
      // Reuses an existing pass-one list, so calling this again keeps earlier additions.
      if(paintablesPass1 == null) {
         paintablesPass1 = new PagedSeqList2();
      }

      paintables = paintablesPass1;
   }

   public void startPass2() {
      if(paintablesPass2 == null) {
         paintablesPass2 = new PagedSeqList2();
      }

      paintables = paintablesPass2;
   }

   public void addX(int x) {
      // Coordinates go into a map keyed by the CoordInfo itself, so duplicates collapse according
      // to CoordInfo's equality; maxX feeds the trailing column that adjustXY() adds.
      CoordInfo xc = new CoordInfo(x);
      xVector.put(xc, xc);
      maxX = Math.max(x, maxX);
   }

   public void addY(int y) {
      CoordInfo yc = new CoordInfo(y);
      yVector.put(yc, yc);
      maxY = Math.max(y, maxY);
   }

   public void addPageBreak(int y) {
      // Page breaks are kept apart from the row grid; adjustV later gives each one the row index
      // of the grid line at or before it.
      CoordInfo yc = new CoordInfo(y);
      hPages.put(yc, yc);
   }

   public void addColor(Color color, boolean chartColor) {
      // Null colors are ignored. Keying by the color value means the same color added twice keeps
      // only the last ColorElem. Chart colors wait in their own map until adjustColor folds them
      // into the palette.
      if(color != null) {
         ColorElem elem = new ColorElem(color, 0);

         if(chartColor) {
            chartColors.put(new Integer(elem.getColorValue()), elem);
         }
         else {
            colors.put(new Integer(elem.getColorValue()), elem);
         }
      }
   }

   public void addColor(Color color) {
      addColor(color, false);
   }

   public CoordInfo[] getXVector() {
      // Null until adjust() has run, and null again after resetXYArray(); otherwise sorted
      // ascending by coordComparer.
      return xarray;
   }

   public CoordInfo[] getYVector() {
      return yarray;
   }

   public int getPaintableCount() {
      return paintables.size();
   }

   public Iterator iterator() {
      return paintables.iterator();
   }

   public CoordInfo[] getHPages() {
      // Returns a fresh sorted array; after adjust() each entry carries the row index set by
      // adjustV.
      CoordInfo[] x = (CoordInfo[]) hPages.values().
         toArray(new CoordInfo[0]);

      Tool.qsort(x, 0, x.length - 1, true, coordComparer);
      return x;
   }

   public Vector getColors() {
      // Only the palette map is listed; chart colors appear here only after adjustColor has merged
      // them.
      ColorElem[] x = (ColorElem[]) colors.values().
         toArray(new ColorElem[0]);

      Tool.qsort(x, 0, x.length - 1, true, new ColorElemComparer());

      return ExcelUtil.copyArrayToVector(x);
   }

   protected void resetXVector() {
      // Re-adds coordinate 0 so the grid keeps its origin after a reset.
      xVector = new HashMap();
      addX(0);
   }

   protected void resetYVector() {
      yVector = new HashMap();
      addY(0);
   }

   protected void resetXYArray() {
      xarray = null;
      yarray = null;
   }

   protected void resetPaintableVector() {
      // Disposes both pass lists; pass two goes back to null so complete() treats it as absent.
      paintablesPass1.dispose();
      paintablesPass1 = new PagedSeqList2();

      if(paintablesPass2 != null) {
         paintablesPass2.dispose();
         paintablesPass2 = null;
      }
   }

   protected void resetHPages() {
      hPages = new HashMap();
   }

   protected void resetColors() {
      colors = new HashMap();
      chartColors = new HashMap();
   }

   public void adjust() {
      // Order matters. The trailing column and row from adjustXY() must exist before coordinates
      // are merged. adjustP() needs the merged coordinates with their Excel indexes, and adjustV()
      // then reuses the row indexes for page breaks.
      adjustColor();
      adjustXY();
      xVector = adjustXY(xVector, false);
      yVector = adjustXY(yVector, true);
      adjustP();
      adjustV();
   }

   public void complete() {
      // Both lists are completed before being read; when pass two is absent or empty, pass one is
      // used as is.
      if(paintablesPass2 != null) {
         paintablesPass2.complete();
      }

      paintablesPass1.complete();

      if(paintablesPass2 == null || paintablesPass2.size() == 0) {
         paintables = paintablesPass1;
         return;
      }

      PagedSeqList2 newlist = new PagedSeqList2();
      Iterator it1, it2;

      // it1 walks the longer list and it2 the shorter one; both are sorted by
      // PaintableInfoComparer, so a two-way merge keeps that order.
      if(paintablesPass1.size() > paintablesPass2.size()) {
         it1 = paintablesPass1.iterator();
         it2 = paintablesPass2.iterator();
      }
      else {
         it2 = paintablesPass1.iterator();
         it1 = paintablesPass2.iterator();
      }

      Object obj1 = null;
      Object obj2 = null;
      Comparator c= new PaintableInfoComparer();

      // obj1 and obj2 hold each list's current head, read but not yet written; on equal comparison
      // obj1 goes first. Example: [1,4,6] and [2,5] give 1,2,4,5 and then 6. The break leaves the
      // loop once it2 is drained, possibly with obj1 still held.
      OUT: while(it1.hasNext()) {
         if(obj1 == null) {
            obj1 = it1.next();
         }

         while(obj2 != null || it2.hasNext()) {
            if(obj2 == null) {
               obj2 = it2.next();
            }

            if(c.compare(obj1, obj2) > 0) {
               newlist.append(obj2);
               obj2 = null;
            }
            else {
               newlist.append(obj1);
               obj1 = null;
               continue OUT;
            }
         }

         break;
      }

      // At most one head is still held here; it is written before the remaining tail of its own
      // iterator, and only one iterator can have items left.
      if(obj1 != null) {
         newlist.append(obj1);
      }

      if(obj2 != null) {
         newlist.append(obj2);
      }

      while(it1.hasNext()) {
         newlist.append(it1.next());
      }

      while(it2.hasNext()) {
         newlist.append(it2.next());
      }

      paintablesPass1.dispose();
      paintablesPass2.dispose();
      paintablesPass2 = null;
      paintables = newlist;
   }

   protected void adjustColor() {
      // Chart colors are added only while the palette holds 55 or fewer entries. The fixed list
      // below then tops it up toward 55, counting only new values, because put returns null only
      // for a new key.
      Iterator iter = chartColors.keySet().iterator();

      while(iter.hasNext() && colors.size() <= 55) {
         Integer val = (Integer) iter.next();
         ColorElem celem = (ColorElem) chartColors.get(val);
         colors.put(new Integer(celem.getColorValue()), celem);
      }

      if(colors.size() < 55) {
         int[] cs = { 0x0, 0xFFFFFF, 0xFF, 0xFF00, 0xFF0000, 0xFFFF,
                      0xFF00FF, 0xFFFF00, 0x80, 0x8000, 0x800000, 0x8080,
                      0x800080, 0x808000, 0xC0C0C0, 0x808080, 0xFF9999, 0x663399,
                      0xCCFFFF, 0xFFFFCC, 0x660066, 0x8080FF, 0xCC6600, 0xFFCCCC,
                      0x800000, 0xFF00FF, 0xFFFF, 0xFFFF00, 0x800080, 0x80,
                      0x808000, 0xFF0000, 0xFFCC00, 0xFFFFCC, 0xCCFFCC, 0x99FFFF, 0xFFCC99,
                      0xCC99FF, 0xFF99CC, 0xE3E3E3, 0xFF6633, 0xCCCC33, 0xCC99, 0xCCFF,
                      0x99FF, 0x66FF, 0x996666, 0x969696, 0x663300, 0x669933, 0x3300,
                      0x3333, 0x3399, 0x663399, 0x993333, 0x333333};

         // m is the number of palette slots still open; a value already in the map leaves m
         // unchanged, so the loop may scan the whole table.
         for(int i = 0, m = 55 - colors.size(); m > 0 && i < cs.length; i++) {
            ColorElem celem = new ColorElem(cs[i], 0);

            if(null == colors.put(new Integer(celem.getColorValue()), celem)) {
               m--;
            }
         }
      }

      // Clearing the chart map means a later adjust() merges only chart colors added after this
      // call.
      chartColors = new HashMap();
   }

   private void adjustXY() {
      // Adds a line normalColWidth pixels past the rightmost x and normalRowHeight past the lowest
      // y, giving the last real grid line a following line for the span lookups in adjustP().
      addX(maxX + normalColWidth);
      addY(maxY + normalRowHeight);
   }

   private Map adjustXY(Map v, boolean y) {
      // Walks the sorted coordinates from largest to smallest, comparing each with its left
      // neighbour. A coordinate is kept if the gap exceeds the row or column maximum, if the
      // previous one was dropped, or if it is more than tooCloseFactor pixels away. So two close
      // lines in a row never both vanish. Example with factor 6 and pixels 0, 4, 50: 50 is kept, 4
      // is dropped, and 0 is always kept.
      CoordInfo[] x = new CoordInfo[0];
      CoordInfo[] xx = (CoordInfo[]) v.values().toArray(new CoordInfo[0]);

      Tool.qsort(xx, 0, xx.length - 1, true, coordComparer);

      Map newVector = new HashMap();
      List newXV = new ArrayList();
      boolean close = false;
      int p1 = -1; // last in pixel

      for(int i = xx.length - 1; i > 0; i--) {
         CoordInfo cf1 = xx[i - 1];
         CoordInfo cf2 = xx[i];

         // Skips an entry with the same pixel as the one just handled, so equal pixels never yield
         // two grid lines.
         if(cf2.getInPixel() == p1) {
            continue;
         }

         if(tooLargeGap(
            cf2.getInPixel(), cf1.getInPixel(),
            y ? tooHighRowFactor : tooWideColFactor))
         {
            newXV.add(cf2);
            close = false;
         }
         else if(close || !tooClose(cf2.getInPixel(), cf1.getInPixel())) {
            newXV.add(cf2);
            close = false;
         }
         else {
            close = true;
         }

         p1 = cf2.getInPixel();
      }

      // xx always holds at least coordinate 0, so xx[0] exists and the first line is always kept.
      newXV.add(xx[0]);

      for(int i = 0; i < newXV.size(); i++) {
         CoordInfo cf = (CoordInfo) newXV.get(i);
         cf.setInExcel(newXV.size() - 1 - i);
         newVector.put(cf, cf);
      }

      newXV.clear();
      return newVector;
   }

   protected void adjustP() {
      // Turns each paintable's pixel box into grid cells. Each edge maps to the grid line at or
      // before it. xx then gives the right edge's offset inside its column.
      xarray = (CoordInfo[]) xVector.values().
         toArray(new CoordInfo[0]);
      yarray = (CoordInfo[]) yVector.values().
         toArray(new CoordInfo[0]);
      Tool.qsort(xarray, 0, xarray.length - 1, true, coordComparer);
      Tool.qsort(yarray, 0, yarray.length - 1, true, coordComparer);

      int xx = 0, yy = 0;
      double xf = 0, yf = 0;
      int xarraylen = xarray.length - 2;
      int yarraylen = yarray.length - 2;
      Map tfilterMap = new HashMap(); // curr tablefilter
      Map tmarkMap = new HashMap(); // mark the row processed
      Map trowMap = new HashMap(); // row mapping from absolute to relative
      Map trowMapOffset = new HashMap(); // table's first row offset for each table
      Map tColMap = new HashMap(); // temp table column cache, TableColumnRef caches
      PagedSeqList2 nPaintables = new PagedSeqList2();

      for(Iterator iter = paintables.iterator(); iter.hasNext();) {
         PaintableInfo pf = (PaintableInfo) iter.next();
         CoordInfo cf = new CoordInfo(pf.getX());

         int n;

         if(pf instanceof CellPaintableInfo) {
            // Cells in the same table column share a TableColumnRef, so the binary search runs
            // once per column and later cells reuse the cached index.
            TableColumnRef tcr = new TableColumnRef((CellPaintableInfo) pf, true);
            Integer nval = (Integer) tColMap.get(tcr);

            if(nval == null) {
               n = ExcelUtil.binarySearch(xarray, cf, coordComparer);
               tColMap.put(tcr, new Integer(n));
            }
            else {
               n = nval.intValue();
            }
         }
         else {
            n = ExcelUtil.binarySearch(xarray, cf, coordComparer);
         }

         // A negative search result -k becomes k-2; for example -4 gives 2, the grid line to the
         // left of the coordinate.
         n = n >= 0 ? n : Math.abs(n) - 2; // use left

         // Reading xarray[n + 1] needs a grid line after n; the trailing column added by
         // adjustXY() is the last entry.
         CoordInfo nn = xarray[n];
         CoordInfo nnn = xarray[n + 1];

         xf = (nnn.getInPixel() - nn.getInPixel()) / (1024.0);
         pf.setColL(nn.getInExcel());

         // calculate the row
         cf = new CoordInfo(pf.getY());
         n = ExcelUtil.binarySearch(yarray, cf, coordComparer);

         // Math.max(0, …) sends a y before every row line to index 0.
         n = n >= 0 ? n : Math.max(0, Math.abs(n) - 2);
         nn = yarray[n];
         // At the last row line nnn keeps the value left from the column lookup, so the read never
         // goes past the array.
         nnn = n < yarray.length - 1 ? yarray[n + 1] : nnn;

         yf = (nnn.getInPixel() - nn.getInPixel()) / (256.0);
         pf.setRowT(nn.getInExcel());

         // save row info for table formula
         if(formulaMap != null && formulaMap.size() > 0 &&
            pf instanceof CellPaintableInfo)
         {
            ReportElement elem = pf.getPaintable().getElement();
            String eid = elem.getFullName();
            // Each table's filter is looked up once per element name and cached for the later
            // formula pass.
            TableFilter filter = (TableFilter) tfilterMap.get(eid);

            if(filter == null) {
               filter = (TableFilter) ExcelUtil.getTableFilter(((TableElement) elem).
                  getTable());
               tfilterMap.put(eid, filter);
            }

            // process only grouped table
            if(filter != null &&
               (filter instanceof GroupedTable ||
                filter instanceof TableSummaryFilter))
            {
               BitSet bset = (BitSet) tmarkMap.get(eid);

               if(bset == null) {
                  bset = new BitSet();
                  tmarkMap.put(eid, bset);
               }

               CellPaintableInfo cp = (CellPaintableInfo) pf;
               int r = cp.getTRow();

               // this is the first row of this table, set the first row
               if(!bset.get(r)) {
                  // trowMapOffset holds the Excel row of the first table row seen for this table;
                  // later table row r is expected at that row plus r.
                  Integer relativeRow =
                     (Integer) trowMapOffset.get(eid);

                  if(relativeRow == null) {
                     relativeRow = new Integer(pf.getRowT());
                     trowMapOffset.put(eid, relativeRow);
                  }

                  HashMap map = (HashMap) trowMap.get(eid);

                  if(map == null) {
                     map = new HashMap();
                     trowMap.put(eid, map);
                  }

                  // Only rows that moved away from that expectation are recorded. Example: first
                  // row at Excel row 10, table row 3 at row 15 gives 10 + 3 - 15 = -2, so 3 maps
                  // to 15; a row at 13 would not be recorded.
                  if(relativeRow.intValue() + r - pf.getRowT() != 0) {
                     map.put(new Integer(r), new Integer(pf.getRowT()));
                  }
               }

               // Marks table row r so later cells of that row skip the offset check.
               bset.set(r);
            }
         }

         cf = new CoordInfo(pf.getX() + pf.getWidth());

         if(pf instanceof CellPaintableInfo) {
            // The false flag keys the column just past the cell, including any span, so right-edge
            // lookups are cached per column too.
            TableColumnRef tcr = new TableColumnRef((CellPaintableInfo) pf, false);
            Integer nval = (Integer) tColMap.get(tcr);

            if(nval == null) {
               n = ExcelUtil.binarySearch(xarray, cf, coordComparer);
               tColMap.put(tcr, new Integer(n));
            }
            else {
               n = nval.intValue();
            }
         }
         else {
            n = ExcelUtil.binarySearch(xarray, cf, coordComparer);
         }

         n = n >= 0 ? n : Math.max(0, Math.abs(n) - 2);
         nn = xarray[n];
         nnn = n < xarray.length - 1 ? xarray[n + 1] : nnn;
         xf = (nnn.getInPixel() - nn.getInPixel()) / (1024.0);
         pf.setColR(nn.getInExcel());
         // xx is the right edge's offset inside its column in 1024ths of that column's pixel
         // width. Example: a 100-pixel column starting at 200 and an edge ending at 250 give xf =
         // 100/1024 and xx = 49*1024/100, truncated to 501.
         xx = (int) ((pf.getX() + pf.getWidth() - nn.getInPixel() - 1) / xf);

         cf = new CoordInfo(pf.getY() + pf.getHeight());
         n = ExcelUtil.binarySearch(yarray, cf, coordComparer);
         n = n >= 0 ? n : Math.max(0, Math.abs(n) - 2);
         nn = yarray[n];
         nnn = n < yarray.length - 1 ? yarray[n + 1] : nnn;
         yf = (nnn.getInPixel() - nn.getInPixel()) / (256.0);
         pf.setRowB(nn.getInExcel());

         pf.adjust(xx);

         // Section paintables are not added directly; they are split into one-cell pieces held in
         // sinfos.
         if(pf instanceof SectionPaintableInfo) {
            registerSectionPaintableInfo((SectionPaintableInfo) pf);
            continue;
         }

         ReportElement elem = pf.getPaintable().getElement();

         // Paintables inside a section, or whose element name contains a dot, claim the section
         // pieces they cover.
         if(((BasePaintable) pf.getPaintable()).isInSection()) {
            deregisterSectionPaintableInfo(pf);
         }
         else if(elem instanceof BaseElement) {
            BaseElement belem = (BaseElement) elem;

            if(ExcelUtil.isInSection(belem) ||
               belem.getFullName().indexOf(".") != -1)
            {
               deregisterSectionPaintableInfo(pf);
            }
         }

         nPaintables.add(pf);
      }

      // Section pieces no paintable claimed are appended after the others, taken from the end of
      // the sorted vector.
      if(sinfos != null && sinfos.size() > 0) {
         for(int i = sinfos.size() - 1; i >= 0; i--) {
            nPaintables.append(sinfos.remove(i));
         }

         sinfos.clear();
         sinfos = null;
      }

      // The old list is disposed and the rebuilt one completed before it replaces paintables.
      paintables.dispose();
      nPaintables.complete();
      paintables = nPaintables;

      // adjust table formula
      if(formulaMap != null && formulaMap.size() > 0) {
         if(trowMap != null && trowMap.size() > 0) {
            // A table is skipped unless it has moved rows, a formula handler, a recorded first-row
            // offset and a filter.
            Enumeration eids = new IteratorEnumeration(formulaMap.keySet().iterator());

            while(eids.hasMoreElements()) {
               String eid = (String) eids.nextElement();
               HashMap map = (HashMap) trowMap.get(eid);
               FormulaHandler fh = (FormulaHandler) formulaMap.get(eid);
               Integer relativeRow = (Integer) trowMapOffset.get(eid);
               TableFilter filter = (TableFilter) tfilterMap.get(eid);

               if((map == null || map.size() <= 0) || fh == null ||
                  relativeRow == null || filter == null)
               {
                  continue;
               }

               // For every formula scope in the table, the original row and both ends of each
               // range are looked up in the moved-row map. A hit becomes the Excel row minus the
               // table's first Excel row. Continuing the earlier example, a reference to table row
               // 3 becomes 15 - 10 = 5.
               for(int r = 0; filter.moreRows(r); r++) {
                  for(int c = 0; c < filter.getColCount(); c++) {
                     Object val = fh.getScope(r, c);

                     if(!(val instanceof FormulaScope)) {
                        continue;
                     }

                     FormulaScope scope = (FormulaScope) val;
                     Integer nr = (Integer) map.get(new Integer(scope.getOriginalRow()));

                     if(nr != null) {
                        scope.setOriginalRow(nr.intValue() - relativeRow.intValue());
                     }

                     for(int i = 0; i < scope.size(); i++) {
                        int[] sa = scope.getScope(i);
                        boolean changed = false;

                        // Only the first two entries of each range array are looked up as rows;
                        // setScope runs only when one of them changed.
                        for(int j = 0; j < 2; j++) {
                           Integer nnr = (Integer) map.get(new Integer(sa[j]));

                           if(nnr != null) {
                              changed = true;
                              sa[j] = nnr.intValue() - relativeRow.intValue();
                           }

                        }

                        if(changed) {
                           scope.setScope(i, sa[0], sa[1]);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   protected void registerSectionPaintableInfo(SectionPaintableInfo pinfo) {
      // Splits the section into one clone per grid cell in rows rowT to rowB-1 and columns colL to
      // colR-1. Each clone is flagged with the outer borders it lies on. A 2x2 section yields four
      // clones, the top-left one with top and left flags. An empty range adds nothing.
      if(sinfos == null) {
         sinfos = new SortedVector(sectionComparer);
      }

      int rowT = pinfo.getRowT();
      int rowB = pinfo.getRowB();
      int colL = pinfo.getColL();
      int colR = pinfo.getColR();

      // rectangular section, divide into multiple cells
      for(int r = rowT; r < rowB; r++) {
         for(int c = colL; c < colR; c++) {
            SectionPaintableInfo nsinfo = (SectionPaintableInfo) pinfo.clone();

            nsinfo.setRowT(r);
            nsinfo.setRowB(r + 1);
            nsinfo.setColL(c);
            nsinfo.setColR(c + 1);

            nsinfo.setSTopBorder(r == rowT);
            nsinfo.setSBottomBorder(r == rowB - 1);
            nsinfo.setSLeftBorder(c == colL);
            nsinfo.setSRightBorder(c == colR - 1);
            sinfos.add(nsinfo);
         }
      }
   }

   protected void deregisterSectionPaintableInfo(PaintableInfo pinfo) {
      // Nothing happens until a section is registered. The first covered piece found, scanning
      // rows then columns, becomes the paintable's section info. Border bits of every covered
      // piece are OR-ed into the paintable, and the pieces are removed so they are not emitted on
      // their own.
      if(sinfos == null) {
         return;
      }

      int rowT = pinfo.getRowT();
      int rowB = pinfo.getRowB();
      int colL = pinfo.getColL();
      int colR = pinfo.getColR();
      boolean isRoot = false;

      // look up and remove the section cells covered by this paintable
      for(int r = rowT; r < rowB; r++) {
         for(int c = colL; c < colR; c++) {
            // sectionComparer accepts a Point(row, column) as the search key.
            int idx = Collections.binarySearch(sinfos, new Point(r, c), sectionComparer);

            if(idx >= 0) {
               SectionPaintableInfo sinfo = (SectionPaintableInfo) sinfos.get(idx);

               if(!isRoot) {
                  isRoot = true;
                  pinfo.setSectionInfo(sinfo);
               }

               pinfo.border |= sinfo.border;
               sinfos.remove(idx);
            }
         }
      }
   }

   protected void adjustV() {
      // Each page break takes the Excel index of the row line at or before it, clamped to n, the
      // second-to-last line, so the trailing row from adjustXY() is never used. hPages is rebuilt
      // from the updated entries.
      CoordInfo[] x = new CoordInfo[0];
      CoordInfo[] hpx = new CoordInfo[0];
      int yy = 0;
      CoordInfo[] xx =
         (CoordInfo[]) yVector.values().toArray(new CoordInfo[0]);
      CoordInfo[] hpxx =
         (CoordInfo[]) hPages.values().toArray(new CoordInfo[0]);

      Tool.qsort(xx, 0, xx.length - 1, true, coordComparer);
      Tool.qsort(hpxx, 0, hpxx.length - 1, true, coordComparer);
      int n = xx.length - 2;
      hPages = new HashMap();

      for(int i = 0; i < hpxx.length; i++) {
         CoordInfo cf = hpxx[i];
         int k = ExcelUtil.binarySearch(xx, cf, coordComparer);
         int h2 = k >= 0 ? k : Math.max(0, Math.abs(k) - 2);

         h2 = h2 < 0 ? 0 : (h2 > n) ? n : h2;
         cf.setInExcel(xx[h2].getInExcel());
         hPages.put(cf, cf);
      }
   }

   private boolean tooClose(int p1, int p2) {
      // A distance equal to tooCloseFactor still counts as too close.
      return Math.abs(p1 - p2) <= tooCloseFactor;
   }

   private boolean tooLargeGap(int p1, int p2, int maxPixelAllow) {
      // A gap equal to the maximum is not too large.
      return Math.abs(p1 - p2) > maxPixelAllow;
   }

   // paged paintable list, restores page references of reloaded items
   public class PagedSeqList2 extends PagedSeqList {
      /**
       * Keeps items ordered by PaintableInfoComparer, with DEFAULT_THRESHOLD passed to the paged
       * base list.
       */
      public PagedSeqList2() {
         super(DEFAULT_THRESHOLD);
         setSorting(new PaintableInfoComparer());
      }

      protected Object restore(Object obj) {
         ((PaintableInfo) obj).setPages(cache);
         return obj;
      }
   }

   private static class TableColumnRef {
      /**
       * Cache key for a table column's grid index, built from page index, paintable index and
       * table column. With first false, the column moves past the cell: by the span width from the
       * span map, or by one when the cell has no span.
       */
      public TableColumnRef(CellPaintableInfo cellpinfo, boolean first) {
         pageIdx = cellpinfo.pageIdx;
         ptIdx = cellpinfo.ptIdx;
         col = cellpinfo.getTCol();

         if(!first) {
            Rectangle rect = ((TablePaintable) cellpinfo.getPaintable()).
               getSpanMap().get(cellpinfo.getTRow(), col);

            if(rect == null) {
               col++;
            }
            else {
               col += rect.width;
            }
         }
      }

      public int hashCode() {
         // Equal keys give equal hashes; different keys may collide once ptIdx or col reach 256,
         // and equals still tells them apart.
         return (pageIdx << 16) | (ptIdx << 8) | col;
      }

      public boolean equals(Object obj) {
         // A null or non-TableColumnRef argument makes the cast or field read throw; the exception
         // is logged at INFO and the result is false.
         try {
            TableColumnRef tf = (TableColumnRef) obj;

            return tf.col == col && tf.ptIdx == ptIdx && tf.pageIdx == pageIdx;
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.INFO);
         }

         return false;
      }

      public String toString() {
         return "TableColumnRef[" + pageIdx + "," + ptIdx + "," + col + "]";
      }

      private int pageIdx;
      private int ptIdx;
      private int col;
   }

   /**
    * Sorted grid lines built by adjustP(), used by the getters and by binary searches.
    */
   protected CoordInfo[] xarray, yarray;
   /**
    * Sorted one-cell section pieces waiting for a paintable to claim them; null when no section is
    * registered.
    */
   protected SortedVector sinfos;
   protected Map xVector, yVector;
   protected PagedSeqList paintables;
   /**
    * paintables points at one of these during the passes, or at the merged or adjusted list
    * afterwards.
    */
   private PagedSeqList paintablesPass1, paintablesPass2;
   private IndexedEnumeration cache;
   private Map hPages, colors, chartColors;
   private int tooCloseFactor = 6; // if two row is so close it will be droped
                                   // this value is in pixel
   private int tooHighRowFactor = 150; // row high factor
   /**
    * Gaps beyond tooHighRowFactor for rows, or this value for columns, always keep a grid line in
    * adjustXY().
    */
   private int tooWideColFactor = 250; // col wide factor
   private int normalRowHeight = 18; // add one row
   private int normalColWidth = 50; // or col
   /**
    * Maps an element's full name to its FormulaHandler; scope rows are rewritten in adjustP().
    */
   protected Map formulaMap;
   private static final int DEFAULT_THRESHOLD = 10000;
   /**
    * Largest coordinates added so far; the reset methods do not lower them.
    */
   private int maxY = 0, maxX = 0;

   protected static CoordInfoComparer coordComparer = new CoordInfoComparer();

   /**
    * Orders pieces by top row, then left column. The second argument may be a Point(row, column)
    * search key, but the first must be a PaintableInfo.
    */
   static Comparator sectionComparer = new Comparator() {
      public int compare(Object o1, Object o2) {
         PaintableInfo pinfo = (PaintableInfo) o1;

         // (x = row, y = column)
         Point key2 = null;

         if(o2 instanceof Point) {
            key2 = (Point) o2;
         }
         else {
            PaintableInfo pinfo2 = (PaintableInfo) o2;
            key2 = new Point(pinfo2.getRowT(), pinfo2.getColL());
         }

         if(key2.x != pinfo.getRowT()) {
            return pinfo.getRowT() - key2.x;
         }

         if(key2.y != pinfo.getColL()) {
            return pinfo.getColL() - key2.y;
         }

         return 0;
      }
   };
}
