package fendato.report.internal;

import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.TableLens;
import fendato.report.internal.binding.FilterAttrHolder;
import fendato.report.internal.binding.FormulaFieldAttr;
import fendato.report.internal.binding.SectionSummaryAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SummaryInfo;
import fendato.report.lens.DefaultSectionLens;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.XRepository;

/**
 * SectionXElement is a section element with a source attribute or
 * with filtering applied.
 */
public class SectionXElement extends SectionElementDef implements TableGroupable, BindableElement
{
   /**
    * Constructor.
    */
   public SectionXElement(ReportSheet report) {
      // Starts with three empty bands. The first header band repeats, and the first content band
      // is given a height of 0.6.
      this(report, new DefaultSectionLens(new SectionBand(report),
                                          new SectionBand(report),
                                          new SectionBand(report)));

      // repeat the header and set the content height
      getSection().getSectionHeader()[0].setRepeatHeader(true);
      ((SectionBand[]) getSection().getSectionContent())[0].setHeight(0.6f);
   }

   /**
    * Constructor.
    */
   public SectionXElement(ReportSheet report, DefaultSectionLens section) {
      // The 1x1 table only satisfies the superclass. It is replaced right away by a 2x15 table
      // with one header row, through setTable, which also clears the caches.
      super(report, section, new DefaultTableLens(1, 1));
      DefaultTableLens table = new DefaultTableLens(2, 15);
      table.setHeaderRowCount(1);

      setTable(table);
   }

   /**
    * Restore to non-print state.
    */
   public void resetPrint() {
      super.resetPrint();
      resetFilter();
   }

   /**
    * Reset last evaluated filtered table.
    */
   private void resetFilter() {
      toptable = null;
      roottable = null;
      basetable = null;
   }

   /**
    * Set the filter attribute holder.
    */
   public void setFilterAttrHolder(FilterAttrHolder filters) {
      this.filters = filters;
      resetFilter();
   }

   /**
    * Get the filter attribute holder.
    */
   public FilterAttrHolder getFilterAttrHolder() {
      return filters;
   }

   /**
    * Set the table.
    */
   public void setTable(TableLens table) {
      this.table = table;
      super.setTable(table);
      // Any change to the source table or the filters must clear all three caches, or stale
      // filtered tables would be returned.
      resetFilter();
   }

   /**
    * Set the table and use it as the already filtered top table.
    */
   public void setTopTable(TableLens table) {
      setTable(table);
      // This must come after setTable, because setTable clears toptable. The given table is then
      // returned as-is, and the summary filters are not applied to it.
      this.toptable = table;
   }

   /**
    * Get the table.
    */
   @Override
   public TableLens getTable() {
      // The cached tables are built in stages: basetable, then roottable, then toptable. Each
      // stage feeds the next, and each is built only on first use.
      if(toptable != null) {
         return toptable;
      }

      return toptable = applyFilters(getRootTable());
   }

   /**
    * Get the base table with the formula filters applied, but not the
    * summary filter.
    * @see #getBaseTable()
    */
   public TableLens getRootTable() {
      if(roottable != null) {
         return roottable;
      }

      roottable = applyFormulas(getBaseTable());
      return roottable;
   }

   /**
    * Get the table with the filters before the formula field attr applied.
    *
    * @see #getRootTable()
    */
   public TableLens getBaseTable() {
      if(basetable != null) {
         return basetable;
      }

      if(filters != null) {
         int fstart = filters.getFilterAttrIndex(FormulaFieldAttr.name());
         // The base stage takes the filters from index 0 up to the formula-field attribute. The
         // formula stage then starts at that same index.
         int fend = fstart;

         basetable = filters.createFilter(table, getReport(), 0, fend);
      }
      else {
         basetable = table;
      }

      return basetable;
   }

   /**
    * Apply filters.
    */
   private TableLens applyFilters(TableLens tbl) {
      if(filters != null) {
         int fstart = filters.getFilterAttrIndex(SectionSummaryAttr.name());

         // This applies the filters from the summary attribute's index onward.
         tbl = filters.createFilter(tbl, getReport(), fstart);
      }

      return tbl;
   }

   /**
    * Apply filters from the formula field attr up to the summary attr.
    */
   private TableLens applyFormulas(TableLens tbl) {
      if(filters != null) {
         int fstart = filters.getFilterAttrIndex(FormulaFieldAttr.name());
         // The formula stage ends at the summary attribute's index, where applyFilters begins.
         int fend = filters.getFilterAttrIndex(SectionSummaryAttr.name());

         tbl = filters.createFilter(tbl, getReport(), fstart, fend);
      }

      return tbl;
   }

   /**
    * Check if source information is blank.
    */
   public boolean isSourceBlank() {
      SourceAttr srcinfo = getSourceAttr();
      return srcinfo == null || srcinfo.isBlank();
   }

   /**
    * Get the source info.
    * @return SourceAttr object.
    */
   public SourceAttr getSourceAttr() {
      return filters == null ? null :
         (SourceAttr) filters.getFilterAttr(SourceAttr.name());
   }

   /**
    * Check if summary information is blank.
    */
   public boolean isSummaryBlank() {
      SummaryInfo info = getSummaryInfo();
      return info == null || info.isBlank();
   }

   /**
    * Get the summary info.
    * @return summary info object.
    */
   public SummaryInfo getSummaryInfo() {
      if(filters != null) {
         SectionSummaryAttr sumattr = (SectionSummaryAttr)
            filters.getFilterAttr(SectionSummaryAttr.name());

         return sumattr != null ? sumattr.getSummaryInfo() : null;
      }

      return null;
   }

   /**
    * Test if the filter equals an element's.
    */
   public boolean equalsFilter(SectionXElement elem, DesignSession dsession) {
      // Returns false if either element has no filters, even when both have none.
      if(filters == null || elem.getFilterAttrHolder() == null) {
         return false;
      }

      FilterContext cntx = new FilterContext(dsession, this,
         (XRepository) dsession.getDataService());
      FilterContext cntx2 = new FilterContext(dsession, elem,
         (XRepository) dsession.getDataService());
      return filters.getColumnInfo(cntx).equals(elem.getFilterAttrHolder().
         getColumnInfo(cntx2));
   }

   /**
    * Clone the section element.
    */
   public Object clone() {
      SectionXElement elem = (SectionXElement) super.clone();

      if(filters != null) {
         // The holder is cloned so that filter edits on the copy leave this element's filters
         // untouched.
         elem.filters = (FilterAttrHolder) filters.clone();
      }

      return elem;
   }

   // cached filtered tables and the unfiltered table
   TableLens toptable;
   TableLens roottable;
   TableLens basetable;
   TableLens table;
   FilterAttrHolder filters;
}
