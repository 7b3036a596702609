package fendato.report.internal;

import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.TableDataPath;
import fendato.report.TableLens;
import fendato.report.internal.binding.FilterAttrHolder;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SummaryInfo;
import fendato.report.internal.binding.TableSummaryAttr;
import fendato.report.internal.table.TableFormat;
import fendato.report.internal.table.TableFormatAttr;
import fendato.report.lens.AttributeTableLens;

import java.util.Hashtable;

/**
 * TableXElement is a table element whose data is bound through filter
 * attributes (a source, conditions, a summary ...), with attributes of its
 * columns (format, suppressing zeros and repeated values) and header texts
 * shown in place of the headers of the data.
 */
public class TableXElement extends TableElementDef implements Groupable {
   /**
    * Create a table element of a table.
    */
   public TableXElement(ReportSheet report, TableLens table) {
      super(report, table);
   }

   /**
    * Set the filter attribute holder.
    */
   @Override
   public void setFilterAttrHolder(FilterAttrHolder filters) {
      this.filters = filters;
      resetFilter();
   }

   /**
    * Get the filter attribute holder.
    */
   @Override
   public FilterAttrHolder getFilterAttrHolder() {
      return filters;
   }

   /**
    * Apply the filter attributes: those before the summary for the base of
    * the filters (requester 1), the summary and those after it for the
    * filtered table (requester 2). Without filter attributes the binding is
    * applied.
    */
   @Override
   public TableLens applyFilters(TableLens table, int requester) {
      if(filters == null) {
         return super.applyFilters(table, requester);
      }

      int sidx = filters.getFilterAttrIndex(TableSummaryAttr.name());

      if(requester == 1) {
         return filters.createFilter(table, getReport(), 0, sidx < 0 ? filters.size() : sidx);
      }

      return sidx < 0 ? table : filters.createFilter(table, getReport(), sidx);
   }

   /**
    * Get the source attribute of the filters, or of the binding.
    */
   @Override
   public SourceAttr getSourceAttr() {
      return filters == null ? super.getSourceAttr() :
         (SourceAttr) filters.getFilterAttr(SourceAttr.name());
   }

   /**
    * Get the summary info of the filters, or null.
    */
   public SummaryInfo getSummaryInfo() {
      TableSummaryAttr attr = filters == null ? null :
         (TableSummaryAttr) filters.getFilterAttr(TableSummaryAttr.name());

      return attr == null ? null : attr.getSummaryInfo();
   }

   /**
    * Get the number of header rows of the table.
    */
   public int getHeaderRowCount() {
      TableLens table = getTable();
      return table == null ? 0 : table.getHeaderRowCount();
   }

   /**
    * Get the attribute of a column. A column without one gets a new empty
    * attribute, kept once it is set with setColAttribute.
    * @param header the header of the column.
    */
   public TableFormat getColAttribute(String header) {
      TableFormatAttr attr = getFormatAttr();
      TableFormat fmt = attr == null ? null : attr.getFormat(getColPath(header));

      return fmt == null ? new TableFormat() : fmt;
   }

   /**
    * Set the attribute of a column: the format and suppressing of its values.
    * @param header the header of the column.
    */
   public void setColAttribute(String header, TableFormat fmt) {
      if(getFormatAttr() == null) {
         setFormatAttr(new TableFormatAttr());
      }

      getFormatAttr().setFormat(getColPath(header), fmt);
      resetFilter();
   }

   /**
    * Get the text shown in a header row of a column, or null if the
    * header of the data is shown.
    * @param col the header of the column in the first row of the data.
    * @param row the header row.
    */
   public Object getHeader(Object col, int row) {
      return headers.get(col + "," + row);
   }

   /**
    * Show a text in a header row of a column.
    * @param col the header of the column in the first row of the data.
    * @param row the header row.
    * @param text the text to show.
    */
   public void setHeader(Object col, int row, Object text) {
      headers.put(col + "," + row, text);
      resetFilter();
   }

   /**
    * Get the table with the column attributes applied.
    */
   @Override
   public TableLens getTable() {
      TableLens table = super.getTable();
      TableFormatAttr attr = getFormatAttr();

      if(table == null || attr == null) {
         return table;
      }

      if(ftable == null || fbase != table) {
         fbase = table;
         ftable = attr.createFilter(table);
      }

      return ftable;
   }

   /**
    * Lay out the table with the header texts shown.
    */
   @Override
   public void validate(StylePage page, ReportSheet report, TableLens table) {
      if(table == null && !headers.isEmpty()) {
         TableLens base = getTable();

         if(htable == null || htable.getTable() != base) {
            htable = new AttributeTableLens(base) {
               @Override
               public Object getObject(int r, int c) {
                  Object val = null;

                  if(r < getHeaderRowCount()) {
                     val = getHeader(this.table.getObject(0, c), r);
                  }

                  return val == null ? this.table.getObject(r, c) : val;
               }
            };
         }

         table = htable;
      }

      super.validate(page, report, table);
   }

   /**
    * Drop the derived tables.
    */
   @Override
   public void resetFilter() {
      super.resetFilter();
      ftable = null;
      htable = null;
   }

   /**
    * Clone the element.
    */
   @Override
   public Object clone() {
      TableXElement elem = (TableXElement) super.clone();

      if(filters != null) {
         elem.filters = (FilterAttrHolder) filters.clone();
      }

      elem.headers = (Hashtable) headers.clone();
      elem.htable = null;
      return elem;
   }

   /**
    * Get the data path of the detail cells of a column.
    */
   private static TableDataPath getColPath(String header) {
      return new TableDataPath(-1, TableDataPath.DETAIL, "string", new String[] {header});
   }

   private FilterAttrHolder filters;
   private Hashtable headers = new Hashtable();
   private transient TableLens fbase;
   private transient TableLens ftable;
   private transient AttributeTableLens htable;
}
