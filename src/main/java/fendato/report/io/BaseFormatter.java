/*
 * BaseFormatter walks a report sheet and turns it into a sequence of formatting calls, telling
 * progress listeners how far it has got. write(ReportSheet) calls the sheet's runOnInit and
 * runOnLoad, resolves document info, localizes the sheet and calls prolog. It then emits the page
 * header and footer regions and the per-element headers and footers, writes the body according to
 * the sheet's kind, and finishes with end(). Each element goes through write(ReportElement), which
 * evaluates it and dispatches to the overload for its type. Tabular sheets become nested
 * startGrid/startRow/startCell callbacks, and writeSection groups table rows under nested section
 * definitions before passing each bound band to writeSectionBand.
 */
package fendato.report.io;

import fendato.report.AreaBreakElement;
import fendato.report.BeanElement;
import fendato.report.BeanPropertyDefinition;
import fendato.report.BeanSheet;
import fendato.report.ChartElement;
import fendato.report.CompositeElement;
import fendato.report.CompositeSheet;
import fendato.report.CondPageBreakElement;
import fendato.report.CubeElement;
import fendato.report.DocumentInfo;
import fendato.report.FormElement;
import fendato.report.HeadingElement;
import fendato.report.MapElement;
import fendato.report.NewlineElement;
import fendato.report.PageBreakElement;
import fendato.report.PageLayout;
import fendato.report.PageLayoutElement;
import fendato.report.PainterElement;
import fendato.report.ParameterElement;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionElement;
import fendato.report.SectionLens;
import fendato.report.SeparatorElement;
import fendato.report.SpaceElement;
import fendato.report.StyleSheet;
import fendato.report.SubreportElement;
import fendato.report.TOCElement;
import fendato.report.TabElement;
import fendato.report.TableElement;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.TabularSheet;
import fendato.report.TextBoxElement;
import fendato.report.TextElement;
import fendato.report.UserCatalog;
import fendato.report.event.ProgressEvent;
import fendato.report.event.ProgressListener;
import fendato.report.filter.DefaultSortedTable;
import fendato.report.filter.GroupFilter;
import fendato.report.filter.GroupedTable;
import fendato.report.internal.BaseElement;
import fendato.report.internal.PageBreakElementDef;
import fendato.report.internal.SectionElementDef;
import fendato.report.internal.SubreportElementDef;
import fendato.report.internal.Util;
import fendato.report.lens.DefaultTableLens;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * BaseFormatter is default report formatter.
 */
public abstract class BaseFormatter implements Formatter {
   /**
    * Set the document info for current document. If no document info is
    * set, it is taken from the report sheet when the sheet is written.
    *
    * @param info document information.
    * @see fendato.report.DocumentInfo
    */
   public void setDocumentInfo(DocumentInfo info) {
      // write(ReportSheet) derives docInfo from the sheet only while it is null, so a value set
      // here wins. Once a value has been derived or set, it is kept for every later sheet written
      // by this formatter.
      this.docInfo = info;
   }

   /**
    * Add a progress listener to the object.
    */
   public void addProgressListener(ProgressListener pl) {
      // Vector allows duplicates, so a listener added twice is notified twice per event.
      listeners.addElement(pl);
   }

   /**
    * Remove a progress listener from this object.
    */
   public void removeProgressListener(ProgressListener pl) {
      // Removes only the first occurrence matched by equals; removing a listener that was never
      // added does nothing.
      listeners.removeElement(pl);
   }

   /**
    * Notify the listeners of a progress event.
    */
   protected void fireProgressEvent(int index) {
      // A single event object carries the index and is handed to every listener.
      ProgressEvent e = new ProgressEvent(this, index);

      // Listeners are notified in the order they were added; size is reread on each pass.
      for(int i=0; i<listeners.size(); i++) {
         ProgressListener l = (ProgressListener)listeners.get(i);
         l.valueChanged(e);
      }
   }

   /**
    * Format the elements in style sheet.
    */
   protected void writeContents(StyleSheet content) throws IOException {
      for(int i = 0; i < content.getElementCount(); i++) {
         ReportElement elem = content.getElement(i);
         // The event fires before the element is written, and its index is the element's position
         // in the sheet.
         fireProgressEvent(i);
         write(elem);
      }
   }

   /**
    * Format the elements in bean sheet.
    */
   protected void writeContents(BeanSheet content) throws IOException {
      // All bean property definitions are written before any element of the sheet.
      Enumeration names = content.getBeanPropertyDefinitions();

      while(names.hasMoreElements()) {
         String name = (String) names.nextElement();
         BeanPropertyDefinition def =
            content.getBeanPropertyDefinition(name);

         writeBeanPropertyDefinition(name, def);
      }

      // Without this cast the call would resolve to this BeanSheet overload again and recurse
      // forever; the cast selects the StyleSheet overload at compile time.
      writeContents((StyleSheet)content);
   }

   /**
    * Format the elements in tablular sheet.
    */
   protected void writeContents(TabularSheet content) throws IOException {
      // Shapes are collected into an array and written once, ahead of the grid.
      PageLayout.Shape[] shapes = new PageLayout.Shape[content.getShapeCount()];

      for(int i=0; i<shapes.length; i++) {
         shapes[i] = content.getShape(i);
      }

      writeShapes(shapes);
      // k runs across the whole grid rather than restarting per cell, e.g. two cells holding 3 and
      // 2 elements report indexes 0 to 4.
      int k = 0;

      // The callbacks nest strictly: startGrid, then for each row startRow, for each column
      // startCell ... endCell, then endRow, and finally endGrid. Subclasses can rely on that
      // balanced order.
      startGrid(content.getRowCount(), content.getColCount());

      for(int i = 0; i < content.getRowCount(); i++) {
         startRow(content, i);

         for(int j = 0; j < content.getColCount(); j++) {
            Object bg = content.getCellBackground(i, j);
            Insets borders = content.getCellBorders(i, j);
            Color bcolor = content.getCellBorderColor(i, j);
            Rectangle span = content.getCellSpan(i, j);
            // The column width depends only on j, so the same value is fetched again for every
            // row.
            String autosize = content.getColWidth(j);
            boolean repeat = content.isCellRepeat(i, j);

            startCell(content, i, j, bg, borders, bcolor, span, autosize,
                      repeat);

            // Elements are written between startCell and endCell, so a subclass renders them
            // inside the open cell.
            for(int l = 0; l < content.getElementCount(i, j); l++) {
               fireProgressEvent(k++);
               write(content.getElement(i, j, l));
            }

            endCell();
         }

         endRow();
      }

      endGrid();
   }

   /**
    * Start formatting a grid.
    */
   protected abstract void startGrid(int rowCount, int colCount);
   
   /**
    * End formatting a grid.
    */
   protected abstract void endGrid();
   
   /**
    * Start formatting a row.
    */
   protected abstract void startRow(TabularSheet tabularSheet, int row);

   /**
    * End formatting a row.
    */
   protected abstract void endRow();

   /**
    * Start formatting a cell.
    */
   protected abstract void startCell(TabularSheet tabularSheet, int row, int col,
                            Object bg, Insets borders, Color bcolor,
                            Rectangle span, String autosize, boolean repeat);
   
   /**
    * End formatting a cell.
    */
   protected abstract void endCell();

   /**
    * Format the objects in the report sheet. This method will sequentially
    * call methods to write report headers/footers/contents, and localize
    * output.
    * @param section the specified report sheet.
    */
   public void write(ReportSheet section) throws IOException {
      // Both sheet scripts are called before any document info is derived or any output callback
      // is made.
      section.runOnInit();
      section.runOnLoad();

      // Falls back to the sheet's own document info only when none was set through
      // setDocumentInfo.
      if(docInfo == null && section != null) {
         docInfo = Util.getDocumentInfo(section);
      }

      // Localization happens before prolog, so everything written afterwards sees the localized
      // sheet.
      localize(section);
      prolog(section);

      // Four header region codes followed by four footer codes; each code is made current on the
      // sheet in turn so the element count and element getters read that region.
      int[] regions = new int[] {256, 257, 258, 259, 512, 513, 514, 515};

      for(int i = 0; i < regions.length; i++) {
         // header regions have the 0x100 bit set, footer regions don't
         boolean isheader = (regions[i] & 0x100) != 0;

         if(isheader) {
            // The region must be made current before the count and the elements are read, because
            // those getters read the current region.
            section.setCurrentHeader(regions[i]);
         }
         else {
            section.setCurrentFooter(regions[i]);
         }

         int cnt = isheader ? section.getHeaderElementCount() :
            section.getFooterElementCount();

         // An empty region produces no startHeader/endHeader pair at all.
         if(cnt == 0) {
            continue;
         }

         // startHeader(int) is used for both headers and footers; the region code tells them
         // apart.
         startHeader(regions[i]);

         for(int j = 0; j < cnt; j++) {
            if(isheader) {
               write(section.getHeaderElement(j));
            }
            else {
               write(section.getFooterElement(j));
            }
         }

         endHeader();
      }

      // Element-bound headers are keyed by element name, and Hashtable key order is unspecified,
      // so groups are not written in insertion order.
      Hashtable elementHeaders = section.getElementHeaders();

      for(Enumeration it = elementHeaders.keys(); it.hasMoreElements(); ) {
         String gname = (String) it.nextElement();

         // Headers attached to a name that has no element in this sheet are skipped.
         if(section.getElement(gname) == null) {
            continue;
         }

         // true marks these as headers; the footer loop below passes false to the same callback.
         startHeader(gname, true);

         Vector headers = (Vector) elementHeaders.get(gname);

         for(int j = 0; j < headers.size(); j++) {
            write((ReportElement) headers.elementAt(j));
         }

         endHeader();
      }

      Hashtable elementFooters = section.getElementFooters();

      for(Enumeration it = elementFooters.keys(); it.hasMoreElements(); ) {
         String gname = (String) it.nextElement();

         if(section.getElement(gname) == null) {
            continue;
         }

         startHeader(gname, false);

         Vector headers = (Vector) elementFooters.get(gname);

         for(int j = 0; j < headers.size(); j++) {
            write((ReportElement) headers.elementAt(j));
         }

         endHeader();
      }

      // BeanSheet is tested before StyleSheet, so a sheet matching both takes the path that also
      // writes property definitions.
      if(section instanceof BeanSheet) { // bean section
         writeContents((BeanSheet) section);
      }
      else if(section instanceof StyleSheet) { // style section
         writeContents((StyleSheet) section);
      }
      else if(section instanceof TabularSheet) { // tabular section
         writeContents((TabularSheet) section);
      }
      else if(section instanceof CompositeSheet) {
         // Child reports are written one after another, each getting only its contents and not its
         // own headers, footers or localization; children that are neither style nor tabular
         // sheets are skipped.
         CompositeSheet container = (CompositeSheet) section;

         for(int i = 0; i < container.getReportCount(); i++) {
            ReportSheet report = container.getReport(i);

            // add a page break in-between
            if(i > 0) {
               // With n child reports this writes n-1 breaks. The cast selects the
               // PageBreakElement overload directly, so the generic dispatch in
               // write(ReportElement) is bypassed.
               write((PageBreakElement) new PageBreakElementDef(report));
            }

            if(report instanceof StyleSheet) {
               writeContents((StyleSheet) report);
            }
            else if(report instanceof TabularSheet) {
               writeContents((TabularSheet) report);
            }
         }
      }
      else { // unknown format
         // For any other sheet kind, every element is written in list order.
         Vector elements = section.getAllElements();

         for(int i = 0; i < elements.size(); i++) {
            ReportElement next = (ReportElement) elements.elementAt(i);
            write(next);
         }
      }

      end();
      // The loop left regions 259 and 515 current; these calls restore the first header and footer
      // regions.
      section.setCurrentHeader(256);
      section.setCurrentFooter(512);
   }

   /**
    * Localize the report sheet.
    * @param sheet the specified report sheet.
    */
   protected void localize(ReportSheet sheet) {
      // A sheet without a locale is left untouched; otherwise a new catalog is built for each
      // call.
      if(sheet.getLocale() != null) {
         UserCatalog catalog = new UserCatalog(sheet.getLocale());
         catalog.localize(sheet);
      }
   }

   /**
    * Format an element according to its specified type.
    */
   public void write(ReportElement elem) throws IOException {
      // Evaluation runs before dispatch so the type-specific writer sees evaluated content;
      // elements that are not BaseElement are not evaluated.
      if(elem instanceof BaseElement) {
         ((BaseElement) elem).evaluate();
      }

      // The first matching type wins, so the order of these tests matters, e.g. an element that is
      // both heading and text is written as a heading. An element matching none of them is
      // ignored.
      if(elem instanceof HeadingElement) {
         write((HeadingElement) elem);
      }
      else if(elem instanceof TextElement) {
         write((TextElement) elem);
      }
      else if(elem instanceof FormElement) {
         write((FormElement) elem);
      }
      else if(elem instanceof TableElement) {
         TableElement ele = (TableElement) elem;

         // fetch the table before formatting the element
         ele.getTable();

         write(ele);
      }
      else if(elem instanceof CubeElement) {
         write((CubeElement) elem);
      }
      else if(elem instanceof SectionElement) {
         write((SectionElement) elem);
      }
      else if(elem instanceof TextBoxElement) {
         write((TextBoxElement) elem);
      }
      else if(elem instanceof ChartElement) {
         write((ChartElement) elem);
      }
      else if(elem instanceof MapElement) {
         write((MapElement) elem);
      }
      else if(elem instanceof PainterElement) {
         write((PainterElement) elem);
      }
      else if(elem instanceof NewlineElement) {
         write((NewlineElement) elem);
      }
      else if(elem instanceof PageBreakElement) {
         write((PageBreakElement) elem);
      }
      else if(elem instanceof AreaBreakElement) {
         write((AreaBreakElement) elem);
      }
      else if(elem instanceof PageLayoutElement) {
         write((PageLayoutElement) elem);
      }
      else if (elem instanceof CondPageBreakElement) {
         write((CondPageBreakElement) elem);
      }
      else if(elem instanceof SpaceElement) {
         write((SpaceElement) elem);
      }
      else if(elem instanceof TabElement){
         write((TabElement) elem);
      }
      else if(elem instanceof SeparatorElement) {
         write((SeparatorElement) elem);
      }
      else if(elem instanceof TOCElement) {
         write((TOCElement) elem);
      }
      else if(elem instanceof BeanElement) {
         write((BeanElement) elem);
      }
      else if(elem instanceof ParameterElement) {
         write((ParameterElement)elem);
      }
      else if(elem instanceof CompositeElement) {
         write((CompositeElement) elem);
      }
      else if(elem instanceof SubreportElement) {
         write((SubreportElement) elem);
      }
   }

   /**
    * Cube element format.
    */
   public void write(CubeElement element) throws IOException {
      // Only display types 1 and 2 produce output; any other value writes nothing.
      switch (element.getDisplayType()) {
         case 1: // table display
            write(element.getTableElement());
            break;
         case 2: // chart display
            write(element.getChartElement());
            break;
      }
   }

   /**
    * Parameter format.
    */
   public void write(ParameterElement param) throws IOException {
      // do nothing
   }

   /**
    * Format a section. The rows of the table are grouped according
    * to the section definitions, and the section body bands are
    * bound to each group or row if the group is one row.
    */
   protected void writeSection(SectionElementDef elem) throws IOException {
      // Print state is reset and the section heading initialised before the table and section are
      // read.
      elem.resetPrint();
      elem.initSectionHeading();

      TableLens table = elem.getTable();
      Hashtable columnIndexes = new Hashtable();
      SectionLens section = elem.getSection();

      // Without a section nothing is written, not even the top headers.
      if(section == null) {
         return;
      }

      // Nested means the top section's content is another section rather than an array of bands.
      boolean nested = section.getSectionContent() instanceof SectionLens;

      // Only a DefaultTableLens is sorted and grouped here. The loop adds one sort column per
      // nesting step, e.g. a section holding a section that holds bands gives cols {0}, and one
      // more nested level gives {0, 1}.
      if(nested && table instanceof DefaultTableLens) { // sort nested
         Vector keys = new Vector();
         SectionLens sec = section;
         int i = 0;

         // get sort columns
         while(sec.getSectionContent() instanceof SectionLens) {
            keys.addElement(new Integer(i++));
            sec = (SectionLens) sec.getSectionContent();
         }

         int[] cols = new int[keys.size()];

         for(i = 0; i < cols.length; i++) {
            cols[i] = ((Integer) keys.elementAt(i)).intValue();
         }

         table = new GroupFilter(new DefaultSortedTable(elem.getTable(), cols));
      }

      SectionBand[] sftr = section.getSectionFooter();
      // r starts at 1 because row 0 holds the column headings. lvl is the level being processed,
      // hlvl the deepest open group header, and clvl the row whose header was last written (-1 for
      // none).
      int r = 1, lvl = 0, hlvl = 0, clvl = -1;

      if(table != null) {
         for(int c = 0; c < table.getColCount(); c++) {
            String heading = null;
            Object cell = table.getObject(0, c);

            // A null heading cell is keyed by its column number, e.g. "3". When two columns share
            // a heading, the later one overwrites the earlier.
            heading = cell == null ? Integer.toString(c) : cell.toString();
            columnIndexes.put(heading, new Integer(c));
         }
      }

      // make top header
      SectionBand[] headers = section.getSectionHeader();

      for(int b = 0; b < headers.length; b++) {
         if(headers[b] != null && headers[b].isVisible()) {
            if(table != null) {
               // Top headers bind to row 1, or to row 0 when the table holds only its heading row;
               // with no table the band is written unbound.
               elem.bind(headers[b], table, table.moreRows(r) ? r : r - 1,
                         "Header", 0, columnIndexes);
            }

            writeSectionBand(headers[b]);
         }
      }

      GroupedTable tbl = null;

      // Walks down the filter chain to the first GroupedTable and configures it; the first
      // non-filter ends the walk, leaving tbl null.
      for(TableLens table2 = table; table2 != null; ) {
         if(table2 instanceof GroupedTable) {
            tbl = (GroupedTable) table2;
            tbl.setAddGroupHeader(true);
            tbl.setShowGroupColumns(true);
            tbl.setGroupHeaderStyle(4097);
            break;
         }
         else if(table2 instanceof TableFilter) {
            table2 = ((TableFilter) table2).getTable();
         }
         else {
            break;
         }
      }

      // Nested sections need a GroupedTable. Without one, the flat branch below does not apply
      // either, because the content is not bands, so only headers and footers are written.
      if(nested && tbl != null) {
         int grand = tbl.hasGrandSummary() ? 1 : 0;
         int glevel = tbl.getGroupColCount();

         // Offsetting by grand keeps the final grand-summary row out of this loop.
         while(tbl.moreRows(r + grand)) { // process a row
            boolean header = false, footer = false;

            if(tbl.isGroupHeaderCell(r, tbl.getGroupColCount() - 1)) {
               int rlvl = tbl.getGroupLevel(r) + 1;

               // When the same row comes back (clvl == r), lvl keeps its incremented value, so one
               // row can emit headers for successive levels on successive passes.
               if(clvl != r) {
                  lvl = rlvl - 1;
               }

               if(lvl < glevel) { // starting a new header
                  // A row shallower than the deepest open header first closes that group, and r is
                  // not advanced. E.g. hlvl 2 and a row with rlvl 1: the level-2 footer is written
                  // and hlvl becomes 1; on the next pass 1 < 1 fails and the header is written.
                  if(rlvl < hlvl) { // closing group footer and header
                     footer = true;
                  }
                  else {
                     header = true;
                  }
               }
               else { // ending a header (finish group header rows)
                  lvl = rlvl;
               }
            }

            if(header) { // write a group header
               // Bands of the section at depth lvl + 1 are bound to the current row.
               SectionLens sect = Util.getSection(section, lvl + 1);
               SectionBand[] bands = sect.getSectionHeader();
               clvl = r; // set to current

               if(bands != null) {
                  for(int b = 0; b < bands.length; b++) {
                     if(bands[b].isVisible()) {
                        elem.bind(bands[b], tbl, r, "Header", lvl + 1,
                                  columnIndexes);
                        writeSectionBand(bands[b]);
                     }
                  }
               }

               lvl++;
               hlvl = Math.max(lvl, hlvl);

               // The row advances only when it is a pure group header row; otherwise it is
               // revisited for the next level or for its content.
               if(tbl.isGroupHeaderRow(r)) {
                  r++;
               }

               continue;
            }
            else if(footer || tbl.isSummaryRow(r)) { // summary row
               // write the footer of the current group
               SectionLens sect = Util.getSection(section, hlvl);
               // The footer of the deepest open group is written, and that level is closed by the
               // decrement below.
               SectionBand[] bands = sect.getSectionFooter();

               if(bands != null) {
                  for(int b = 0; b < bands.length; b++) {
                     if(bands[b].isVisible()) {
                        elem.bind(bands[b], tbl, r, "Footer", hlvl,
                                  columnIndexes);
                        writeSectionBand(bands[b]);
                     }
                  }
               }

               hlvl--;

               // A forced footer leaves r in place so the same row is examined again as a header.
               if(!footer) { // not already incremented
                  r++;
               }

               continue;
            }

            // in group content row, write upper most group content and
            // skip rows in that group
            SectionLens sect = Util.getSection(section, glevel);
            // Content rows bind the bands of the innermost section, and a band is written only
            // when bind returns true. Setting hlvl to glevel marks every level as open.
            SectionBand[] cbands = (SectionBand[]) sect.getSectionContent();
            hlvl = glevel; // sub group header level

            if(cbands != null) {
               for(int b = 0; b < cbands.length; b++) {
                  if(cbands[b].isVisible() && elem.bind(cbands[b], tbl, r,
                     "Content", glevel, columnIndexes)) {
                     writeSectionBand(cbands[b]);
                  }
               }
            }

            // skip over the nested rows that were processed
            int row = elem.nextRow();
            // nextRow reports how far binding consumed rows. r moves to it but always advances by
            // at least one, e.g. r 5 with nextRow 9 gives 9, and nextRow 3 gives 6.
            r = (row > r + 1) ? row : r + 1;
         }

         // bind the grand total footers
         if(grand > 0 && r == tbl.getRowCount() - 1 && sftr != null) {
            for(int b = 0; b < sftr.length; b++) {
               elem.bind(sftr[b], tbl, r, "Footer", 0, columnIndexes);
            }
         }
      }
      else if(section.getSectionContent() instanceof SectionBand[]) {
         // Flat path: every visible content band is bound to each data row in turn, e.g. a table
         // of rows 0 to 3 gives passes for r = 1, 2 and 3.
         SectionBand[] cbands = (SectionBand[]) section.getSectionContent();
         int bandcnt = cbands.length;

         // without a table the content bands are written once
         for(; (table == null && r <= 1) ||
                (table != null && table.moreRows(r)); r++)
         {
            for(int b = 0; b < bandcnt; b++) {
               if(cbands[b].isVisible()) {
                  if(table != null) {
                     elem.bind(cbands[b], table, r, "Content", 0, columnIndexes);
                  }

                  writeSectionBand(cbands[b]);
               }
            }
         }
      }

      // close all unclosed group headers
      while(hlvl > 0) {
         SectionLens sect = Util.getSection(section, hlvl);
         SectionBand[] bands = sect.getSectionFooter();

         if(bands != null) {
            for(int b = 0; b < bands.length; b++) {
               if(bands[b].isVisible()) {
                  writeSectionBand(bands[b]);
               }
            }
         }

         hlvl--;
      }

      // Section footers come last, after all group footers.
      if(sftr != null) {
         for(int b = 0; b < sftr.length; b++) {
            if(sftr[b].isVisible()) {
               writeSectionBand(sftr[b]);
            }
         }
      }
   }

   /**
    * Format a sub report element.
    */
   protected void write(SubreportElement selem) throws IOException {
      ((SubreportElementDef) selem).resetPrint();
      ((SubreportElementDef) selem).execute();

      // The subreport is fetched after resetPrint and execute. Only style and tabular subreports
      // produce output, and they get contents only.
      ReportSheet section = selem.getSubreport(true);

      if(section instanceof StyleSheet) {
         writeContents((StyleSheet) section);
      }
      else if(section instanceof TabularSheet) {
         writeContents((TabularSheet) section);
      }
   }

   /**
    * Format a section band.
    */
   protected abstract void writeSectionBand(SectionBand band)
      throws IOException;

   /**
    * Format report shapes.
    */
   protected abstract void writeShapes(PageLayout.Shape[] shapes);

   /**
    * End formatting output.
    */
   public abstract void end() throws IOException;

   /**
    * Format a bean property definition.
    *
    * The default implementation does nothing.  Override this method in
    * subclass to export bean property definitions when appropriate.
    */
   protected void writeBeanPropertyDefinition(String name,
      BeanPropertyDefinition pdef)
   {
   }

   /**
    *  Escape the content.
    */
   public static String escape(String input) {
      // Delegates entirely to Tool.escape.
      return Tool.escape(input);
   }

   /**
    * Listeners are kept in the order added, duplicates included.
    */
   private Vector listeners = new Vector();
   /**
    * Visible to subclasses; set by setDocumentInfo or derived from the first sheet written.
    */
   protected DocumentInfo docInfo;
}
