package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionElement;
import fendato.report.SectionLens;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.TableLens;
import fendato.report.internal.binding.BindingAttr;

import java.awt.Rectangle;
import java.util.Vector;

/**
 * A section prints its bands: the header bands once, the content bands once for each row of its
 * table (the elements of a band bound to a column show the row's value) and the footer bands
 * at the end. A band that doesn't fit in the rest of an area goes to the next area.
 */
public class SectionElementDef extends BaseElement implements SectionElement, BindableElement {
   /**
    * Create a section of a report with no bands.
    */
   public SectionElementDef(ReportSheet report) {
      this(report, null, null);
   }

   /**
    * Create a section of a report with its bands and no data.
    */
   public SectionElementDef(ReportSheet report, SectionLens section) {
      this(report, section, null);
   }

   /**
    * Create a section of a report.
    * @param report the report.
    * @param section the bands.
    * @param table the data, one content print a row.
    */
   public SectionElementDef(ReportSheet report, SectionLens section, TableLens table) {
      super(report, true);
      this.section = section;
      this.table = table;

      for(SectionBand band : getAllBands()) {
         band.setReport(report);

         for(int i = 0; i < band.getElementCount(); i++) {
            ((BaseElement) band.getElement(i)).setParent(band);
         }
      }
   }

   @Override
   public SectionLens getSection() {
      return section;
   }

   /**
    * Set the bands.
    */
   public void setSection(SectionLens section) {
      this.section = section;
   }

   @Override
   public TableLens getTable() {
      return table;
   }

   @Override
   public void setTable(TableLens table) {
      this.table = table;
   }

   /**
    * Set the filtered table (a viewer's grouped data).
    */
   public void setFilterTable(TableLens table) {
      setTable(table);
   }

   /**
    * Get the filtered table: a section keeps it as its table.
    */
   public TableLens getFilterTable() {
      return getTable();
   }

   /**
    * Get the binding of the section, or null.
    */
   public BindingAttr getBindingAttr() {
      return binding;
   }

   /**
    * Set the binding of the section.
    */
   public void setBindingAttr(BindingAttr binding) {
      this.binding = binding;
   }

   /**
    * Get the summary of the section's binding, or null.
    */
   public fendato.report.internal.binding.SummaryAttr getSummaryAttr() {
      return binding == null ? null : binding.getSummaryAttr();
   }

   /**
    * Get the data source of the section's binding, or null.
    */
   @Override
   public fendato.report.internal.binding.SourceAttr getSourceAttr() {
      return binding == null ? null : binding.getSourceAttr();
   }

   /**
    * Check if the section has no data source.
    */
   @Override
   public boolean isSourceBlank() {
      fendato.report.internal.binding.SourceAttr source = getSourceAttr();

      return source == null || source.isBlank();
   }

   /**
    * Check if a new binding takes its data from another source than the section's, so that the
    * fields of the bands must be generated again.
    */
   public boolean isLayoutNeedChange(BindingAttr attr) {
      fendato.report.internal.binding.SourceAttr nsrc =
         attr == null ? null : attr.getSourceAttr();
      fendato.report.internal.binding.SourceAttr osrc = getSourceAttr();
      String nname = nsrc == null || nsrc.isBlank() ? null : nsrc.getSource();
      String oname = osrc == null || osrc.isBlank() ? null : osrc.getSource();

      return !fendato.util.Tool.equals(nname, oname) ||
         nname != null && nsrc.getType() != osrc.getType();
   }

   /**
    * Start the heading numbers of the section's heading elements over, before the section is
    * written out band by band.
    */
   public void initSectionHeading() {
      if(report != null) {
         report.resetHeadingNumberArray();
      }
   }

   /**
    * Set the values of a row into the bound elements of a band.
    * @param band the band.
    * @param table the data.
    * @param row the row the band shows.
    * @param type "Header", "Content" or "Footer".
    * @param level the group level of the band (0 for the top level).
    * @param colmap the column index of each column header.
    * @return true if the band is to be written (always, for a band).
    */
   public boolean bind(SectionBand band, TableLens table, int row, String type, int level,
                       java.util.Hashtable colmap)
   {
      nrow = row + 1;

      if(band == null || table == null || row < 0) {
         return band != null;
      }

      for(int i = 0; i < band.getElementCount(); i++) {
         ReportElement elem = band.getElement(i);
         String col = band.getBinding(elem.getID());

         if(col == null) {
            continue;
         }

         Integer idx = colmap == null ? null : (Integer) colmap.get(col);
         int c = idx != null ? idx.intValue() : Util.findColumn(table, col);
         Object val = c < 0 || !table.moreRows(row) ? null : table.getObject(row, c);

         setBandValue(elem, val, table, row, c);
      }

      return true;
   }

   /**
    * Get the row after the rows the last bind covered.
    */
   public int nextRow() {
      return nrow;
   }

   /**
    * Set a value of a cell into an element, with the drill hyperlinks of the cell.
    */
   private static void setBandValue(ReportElement elem, Object val, TableLens table, int row,
                                    int col)
   {
      if(elem instanceof TextElementDef) {
         fendato.uql.XDrillInfo drill = col < 0 ? null : table.getXDrillInfo(row, col);
         fendato.report.Hyperlink.Ref[] links = null;

         if(drill != null) {
            links = new fendato.report.Hyperlink.Ref[drill.getDrillPathCount()];

            for(int k = 0; k < links.length; k++) {
               links[k] = new fendato.report.Hyperlink.Ref(drill.getDrillPath(k), table, row, col);
            }
         }

         ((TextElementDef) elem).setDrillHyperlinks(links);
      }

      if(elem instanceof TextBased) {
         ((TextBased) elem).setText(val == null ? "" : val.toString());
         ((TextBased) elem).setData(val);
      }
      else if(elem instanceof TextBoxElementDef) {
         ((TextBoxElementDef) elem).setText(val == null ? "" : val.toString());
      }
   }

   /**
    * Add the visible headings of the bands to a list (for a table of contents).
    */
   public void processSectionHeading(java.util.List headings) {
      for(SectionBand band : getAllBands()) {
         for(int i = 0; i < band.getElementCount(); i++) {
            ReportElement elem = band.getElement(i);

            if(elem instanceof fendato.report.HeadingElement && elem.isVisible()) {
               headings.add(elem);
            }
         }
      }
   }

   /**
    * Check if the section may be changed in a viewer.
    */
   public boolean isAdhocEnabled() {
      return adhoc;
   }

   /**
    * Set whether the section may be changed in a viewer.
    */
   public void setAdhocEnabled(boolean adhoc) {
      this.adhoc = adhoc;
   }

   /**
    * Get an element of a band by id.
    */
   @Override
   public ReportElement getElement(String id) {
      for(SectionBand band : getAllBands()) {
         ReportElement elem = band.getElement(id);

         if(elem != null) {
            return elem;
         }
      }

      return null;
   }

   /**
    * Get every band of the section: headers, contents and footers, nested sections included.
    */
   public Vector<SectionBand> getAllBands() {
      Vector<SectionBand> bands = new Vector<SectionBand>();

      addBands(section, bands);
      return bands;
   }

   private static void addBands(SectionLens lens, Vector<SectionBand> bands) {
      if(lens == null) {
         return;
      }

      addBands(lens.getSectionHeader(), bands);

      if(lens.getSectionContent() instanceof SectionLens) {
         addBands((SectionLens) lens.getSectionContent(), bands);
      }
      else if(lens.getSectionContent() instanceof SectionBand[]) {
         addBands((SectionBand[]) lens.getSectionContent(), bands);
      }

      addBands(lens.getSectionFooter(), bands);
   }

   private static void addBands(SectionBand[] arr, Vector<SectionBand> bands) {
      for(int i = 0; arr != null && i < arr.length; i++) {
         if(arr[i] != null) {
            bands.add(arr[i]);
         }
      }
   }

   @Override
   public void setReport(ReportSheet report) {
      super.setReport(report);

      for(SectionBand band : getAllBands()) {
         band.setReport(report);
      }
   }

   /**
    * Check if the whole section is printed.
    */
   public boolean isPrintedOver() {
      return plan != null && next >= plan.size();
   }

   @Override
   public Size getPreferredSize() {
      float h = 0;

      for(SectionBand band : getAllBands()) {
         h += band.getHeight() * 72;
      }

      return new Size(report == null || report.printBox == null ? 0 : report.printBox.width, h);
   }

   @Override
   public void resetPrint() {
      super.resetPrint();
      plan = null;
      next = 0;
   }

   @Override
   public void reset() {
      super.reset();

      for(SectionBand band : getAllBands()) {
         band.reset();
      }
   }

   /**
    * Build the bands to print, in order, with the row each content band shows (-1 for none).
    */
   private Vector buildPlan() {
      Vector plan = new Vector();
      int nrow = 0;

      if(table != null) {
         nrow = table.getRowCount();

         if(nrow < 0) {
            nrow = 0;

            while(table.moreRows(nrow)) {
               nrow++;
            }
         }
      }

      int start = table == null ? 0 : Math.min(table.getHeaderRowCount(), nrow);

      addPlan(section, plan, start, nrow);
      return plan;
   }

   private static void addPlan(SectionLens lens, Vector plan, int r1, int r2) {
      if(lens == null) {
         return;
      }

      addPlan(lens.getSectionHeader(), plan, r1 < r2 ? r1 : -1);

      for(int r = r1; r < r2; r++) {
         if(lens.getSectionContent() instanceof SectionLens) {
            addPlan((SectionLens) lens.getSectionContent(), plan, r, r + 1);
         }
         else if(lens.getSectionContent() instanceof SectionBand[]) {
            addPlan((SectionBand[]) lens.getSectionContent(), plan, r);
         }
      }

      addPlan(lens.getSectionFooter(), plan, r2 > r1 ? r2 - 1 : -1);
   }

   private static void addPlan(SectionBand[] bands, Vector plan, int row) {
      for(int i = 0; bands != null && i < bands.length; i++) {
         if(bands[i] != null && bands[i].isVisible() && !bands[i].isCollapsed()) {
            plan.add(new Object[] {bands[i], Integer.valueOf(row)});
         }
      }
   }

   /**
    * Set the values of a row into the bound elements of a band.
    */
   protected void bindBand(SectionBand band, int row) {
      if(table == null || row < 0) {
         return;
      }

      for(int i = 0; i < band.getElementCount(); i++) {
         ReportElement elem = band.getElement(i);
         String col = band.getBinding(elem.getID());

         if(col == null) {
            continue;
         }

         int c = Util.findColumn(table, col);
         Object val = c < 0 ? null : table.getObject(row, c);

         setBandValue(elem, val, table, row, c);
      }
   }

   /**
    * Print the bands that fit in the area.
    * @return true if bands remain for the next area.
    */
   @Override
   public boolean print(StylePage page, ReportSheet report) {
      super.print(page, report);

      if(!checkVisible()) {
         return false;
      }

      if(plan == null) {
         plan = buildPlan();
         next = 0;
      }

      while(next < plan.size()) {
         Object[] item = (Object[]) plan.elementAt(next);
         SectionBand band = (SectionBand) item[0];
         int row = ((Integer) item[1]).intValue();
         float h = band.getHeight() * 72;

         if(band.isPageBefore() && report.printHead.y > 0 && next > 0) {
            return true;
         }

         // a band that doesn't fit goes to the next area, unless the area is empty
         if(report.printHead.y + h > report.printBox.height && report.printHead.y > 0) {
            setContinuation(true);
            return true;
         }

         bindBand(band, row);

         Rectangle bounds = new Rectangle(report.printBox.x,
            (int) (report.printBox.y + report.printHead.y), report.printBox.width, (int) h);

         report.printFixedContainer(page, band, bounds, false, 0, 0, 1);
         report.printHead.y += h;
         next++;

         if(band.isPageAfter() && next < plan.size()) {
            setContinuation(true);
            return true;
         }
      }

      return false;
   }

   /**
    * Create a copy of the section with copies of its bands.
    */
   @Override
   public Object clone() {
      SectionElementDef elem = (SectionElementDef) super.clone();

      if(section != null) {
         elem.section = (SectionLens) section.clone();
      }

      elem.plan = null;
      elem.next = 0;
      return elem;
   }

   @Override
   public String getType() {
      return "Section";
   }

   private SectionLens section;
   private TableLens table;
   private boolean adhoc = false;
   private BindingAttr binding;
   private transient Vector plan;
   private transient int next = 0;
   private transient int nrow = 0;

   /**
    * Get the data view of the section, or null.
    */
   public fendato.report.internal.dataview.DataViewAttr getDataViewAttr() {
      return dataViewAttr;
   }

   /**
    * Set the data view of the section.
    */
   public void setDataViewAttr(fendato.report.internal.dataview.DataViewAttr attr) {
      this.dataViewAttr = attr;
   }

   private fendato.report.internal.dataview.DataViewAttr dataViewAttr;
}
