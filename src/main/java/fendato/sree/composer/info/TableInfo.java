package fendato.sree.composer.info;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.internal.TableAttr;
import fendato.report.internal.TableXElement;
import fendato.report.internal.Util;
import fendato.report.internal.binding.CrosstabOptionInfo;
import fendato.report.internal.binding.CrosstabSummaryInfo;
import fendato.report.internal.binding.DefaultSummaryInfo;
import fendato.report.internal.binding.NormalSummaryInfo;
import fendato.report.internal.binding.SummaryInfo;
import fendato.report.internal.binding.TableOptionInfo;
import fendato.report.internal.binding.TableSummaryAttr;
import fendato.report.lens.HeaderRowTableLens;
import fendato.report.painter.PresenterPainter;
import fendato.report.style.TableStyle;

import java.awt.Image;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * TableInfo is the TableElement user produces a table for
 * a certain query.
 */
public class TableInfo extends TableGroupableInfo {
   /**
    * Constructor
    */
   public TableInfo() {
      super();
   }

   /**
    * Constructor.
    */
   public TableInfo(ReportElement element) {
      // The element must be a TableXElement, since it is cast without a check. Layout, padding,
      // orphan control, style and visibility are copied for every table, but the header map and
      // the summary options are filled only in the branches below.
      super(element);

      TableXElement tableXEl = (TableXElement) element;

      setLayout(tableXEl.getLayout());
      setPadding(tableXEl.getPadding());
      setOrphanControl(tableXEl.isOrphanControl());
      setStyle(tableXEl.getStyle());
      setVisible(tableXEl.isVisible());

      if(Util.isBound(tableXEl)) {
         TableLens table = tableXEl.getTable();

         // Header-row wrappers are unwrapped so that row 0 and the column count come from the
         // wrapped table, not from the added header row.
         if(table instanceof HeaderRowTableLens) {
            table = ((TableFilter) table).getTable();
         }

         // The header map exists only for bound elements. Otherwise it stays null, setColumnHeader
         // does nothing and getColumnHeader returns null.
         this.columnHeader = new Hashtable();

         // Keys are "row,col"; for example, header row 1 of column 3 is stored as "1,3". The row-0
         // cell of each column is the lookup key, so columns whose row-0 cell is null get no
         // entry.
         for(int i = 0; i < tableXEl.getHeaderRowCount(); i++) {
            for(int k = 0; k < table.getColCount(); k++) {
               Object first = table.getObject(0, k);

               if(first != null && tableXEl.getHeader(first, i) != null) {
                  this.columnHeader.put(i + "," + k, tableXEl.getHeader(first,
                                                                        i));
               }
            }
         }
      }

      SummaryInfo info = tableXEl.getSummaryInfo();

      if(info instanceof CrosstabSummaryInfo) {
         CrosstabSummaryInfo info0 = (CrosstabSummaryInfo) info;

         rowHeaders = info0.getRowHeaders();
         colHeaders = info0.getColHeaders();
         summaryCol = info0.getSummaryCol();
         summaryCols = info0.getSummaryCol();
         summaryColFormulas = info0.getFormula();
         setCrosstab(true);
         setSuppressRowGrandTotal(info0.isSuppressRowGrandTotal());
         setSuppressColumnGrandTotal(info0.isSuppressColumnGrandTotal());

         // The row and column header lists are copied into the suppress maps one by one, so these
         // maps hold exactly the headers the summary info had.
         for(int i = 0; i < rowHeaders.length; i++) {
            setSuppressRowGroupTotal(rowHeaders[i], 
                                     info0.getSuppressRowGroupTotal(
                                        rowHeaders[i]));
         }

         for(int i = 0; i < colHeaders.length; i++) {
            setSuppressColumnGroupTotal(colHeaders[i], 
                                        info0.getSuppressColumnGroupTotal(
                                        colHeaders[i]));
         }

         // The option info is assumed to be a CrosstabOptionInfo whenever the summary info is a
         // crosstab.
         CrosstabOptionInfo optionInfo = 
            (CrosstabOptionInfo) info0.getOptionInfo();

         setRowOrder(optionInfo.getRowOrder());
         setColOrder(optionInfo.getColOrder());
         setKeepColHeader(optionInfo.isKeepColHeader());
         setFillBlankWithZero(optionInfo.isFillBlankWithZero());
         setRepeatRowLabels(optionInfo.isRepeatRowLabels());
         setRowTotalOnTop(optionInfo.isRowTotalOnTop());
         setColumnTotalOnFirst(optionInfo.isColumnTotalOnFirst());
         setPercentageDirection(optionInfo.getPercentageDirection());
      }
      else if(info instanceof NormalSummaryInfo) {
         TableLens table = tableXEl.getTable();

         if(table instanceof HeaderRowTableLens) {
            table = ((TableFilter) table).getTable();
         }

         // Header columns are skipped, so colMD index j refers to table column j +
         // getHeaderColCount(). The fallback names still use the table index; for example, with
         // one header column, an image in table column 2 becomes "col2" at colMD index 1.
         for(int i = table.getHeaderColCount(); i < table.getColCount(); i++) {

            Object name = table.getObject(0, i);

            if(name != null) {
               // A presenter's wrapped object is used by its string form. Other painters, images
               // and null cells have no usable name and fall back to "col" plus the column index.
               if(name instanceof PresenterPainter) {
                  name = ((PresenterPainter)name).getObject();
                  colMD.addElement(name.toString());
               }
               else if(name instanceof Painter || name instanceof Image){
                  colMD.addElement("col" + i);
               }
               else {
                  // Other row-0 objects are added by their string form, since the loop below casts
                  // every entry to String.
                  colMD.addElement(name.toString());
               }
            }
            else {
               colMD.addElement("col" + i);
            }
         }

         for(int i = 0; i < colMD.size(); i++) {
            String header = (String) colMD.elementAt(i);
            TableAttr column = tableXEl.getColAttribute(header);

            if(column != null) {
               // Formats are stored only when present, so the format getters return null for
               // columns without one. The suppress flags are always stored once a column attribute
               // exists.
               if(column.format_spec != null) {
                  setSpecifiedFormat(header, column.format_spec);
               }

               if(column.format != null) {
                  setColFormat(header, column.format);
               }

               setColSuppressIfZero(header, column.suppressIfZero);
               setColSuppressIfDuplicate(header, column.suppressIfDuplicate);
            }
         }

         TableOptionInfo optInfo = (TableOptionInfo)
            ((NormalSummaryInfo) info).getOptionInfo();

         setGrandTotal(optInfo.isGrandTotal());

         String gtitle = optInfo.getGrandLabel();

         // Null labels are kept as "" here. setOptions turns "" back into null, and it calls
         // length() on these labels, so they must never be null.
         gtitle = (gtitle==null) ? "" : gtitle;
         setGrandLabel(gtitle);

         String ititle = optInfo.getSummaryLabel();

         ititle = (ititle==null) ? "" : ititle;
         setSummaryLabel(ititle);
         setShowGroupHeader(optInfo.isShowHeader());
         setInPlaceHeader(optInfo.isInPlaceHeader());
         setShowGroupCols(optInfo.isShowGroupCols());
         setBreakAfter(optInfo.isBreakAfter());
         setSortOnly(optInfo.isSortOnly());
         setSummaryOnly(optInfo.isSummaryOnly());
      }
   }

   /**
    * Set if the table is a Crosstab report.
    */
   public void setCrosstab(boolean crosstab) {
      iscrosstab = crosstab;
   }

   /**
    * Check if it is a Crosstab report.
    */
   public boolean isCrosstab() {
      return iscrosstab;
   }

   /**
    * Get auto resize layout.
    */
   public int getLayout() {
      return autosize;
   }

   /**
    * Set auto resize layout.
    */
   public void setLayout(int autosize) {
      this.autosize = autosize;
   }

   /**
    * Get the padding of this element.
    * @return the padding; null if not exist.
    */
   public Insets getPadding() {
      return padding;
   }

   /**
    * Set the padding of this element.
    */
   public void setPadding(Insets padding) {
      this.padding = padding;
   }

   /**
    * Set if this element has orphan control.
    */
   public void setOrphanControl(boolean orphan) {
      this.orphan = orphan;
   }

   /**
    * Check if this element has orphan control.
    */
   public boolean isOrphanControl() {
      return orphan;
   }

   /**
    * Get table style.
    */
   public TableStyle getStyle() {
      return style;
   }

   /**
    * Set table style.
    */
   public void setStyle(TableStyle style) {
      this.style = style;
   }

   /**
    * Get row headers.
    */
   public String[] getRowHeaders() {
      return rowHeaders;
   }

  /**
    * Get column names.
    */
   public Object[] getColNames() {
      // Vector.toArray returns a new array, so changing it does not affect colMD.
      return colMD.toArray();
   }

   /**
    * Get column headers.
    */
   public String[] getColHeaders() {
      return colHeaders;
   }

   /**
    * Get summary column.
    */
   public String[] getSummaryCol() {
      return summaryCol;
   }

   /**
    * Set Crosstab summary info.
    */
   public void setCrosstabSummary(String[] rowHeaders, String[] colHeaders,
                                  String[] summaryCols, String[] colNames2, 
                                  String[] formulas) {
      // This returns without change unless the summary info is a crosstab. getSummaryInfo gives a
      // CrosstabSummaryInfo only while iscrosstab is set, so setCrosstab(true) must come first.
      SummaryInfo sinfo = getSummaryInfo();

      if(!(sinfo instanceof CrosstabSummaryInfo)) {
         return;
      }

      CrosstabSummaryInfo cinfo = (CrosstabSummaryInfo) sinfo;

      // Each list is cleared before it is refilled, so a call replaces the previous headers
      // instead of adding to them. A null array leaves that list empty.
      cinfo.removeAllRowHeaders();

      if(rowHeaders != null) {
         for(int i = 0; i < rowHeaders.length; i++) {
            cinfo.addRowHeader(rowHeaders[i]);
         }
      }

      cinfo.removeAllColHeaders();

      if(colHeaders != null) {
         for(int i = 0; i < colHeaders.length; i++) {
            cinfo.addColHeader(colHeaders[i]);
         }
      }

      cinfo.removeAllSummaryCols();
      cinfo.removeAllFormulas();

      // colNames2 and formulas are parallel arrays, and the first name that matches picks the
      // formula. For example, summaryCols {"Sales"} with colNames2 {"Qty","Sales"} and formulas
      // {"sum","avg"} gives "avg". A summary column with no match gets "none". colNames2 must not
      // be null when summaryCols has entries.
      if(summaryCols != null) {
         for(int i = 0; i < summaryCols.length; i++) {
            cinfo.setSummaryCol(summaryCols[i]);

            boolean match = false;

            for(int j = 0; j < colNames2.length; j++) {
               if(summaryCols[i].equals(colNames2[j])) {
                  cinfo.setFormula(formulas[j]);
                  match =  true;
                  break;
               }
            }

            if(!match) {
               cinfo.setFormula("none");
            }
         }
      }
   }

   /**
    * Get column format.
    */
   public String getColFormat(String name) {
      return (String) colFormat.get(name);
   }

   /**
    * Set column format.
    */
   public void setColFormat(String name, String format) {
      colFormat.put(name, format);
   }

   /**
    * Get specified format.
    */
   public String getSpecifiedFormat(String name) {
      return (String) format_spec.get(name);
   }

   /**
    * Set specified format.
    */
   public void setSpecifiedFormat(String name, String format) {
      format_spec.put(name, format);
   }

   /**
    * Check whether supress if the column is zero.
    */
   public boolean isColSuppressIfZero(String name) {
      // A column with no entry is not suppressed.
      Boolean suppress = (Boolean) suppressIfZero.get(name);

      if(suppress != null) {
         return suppress.booleanValue();
      }

      return false;
   }

   /**
    * Set whether supress if the column is zero.
    */
   public void setColSuppressIfZero(String name, boolean suppress) {
      suppressIfZero.put(name, new Boolean(suppress));
   }

   /**
    * Check whether supress if the column is duplicate.
    */
   public boolean isColSuppressIfDuplicate(String name) {
      // A column with no entry is not suppressed.
      Boolean suppress = (Boolean) suppressIfDuplicate.get(name);

      if(suppress != null) {
         return suppress.booleanValue();
      }

      return false;
   }

   /**
    * Set whether supress if the column is duplicate.
    */
   public void setColSuppressIfDuplicate(String name, boolean suppress) {
      suppressIfDuplicate.put(name, new Boolean(suppress));
   }

   /**
    * Get whether shows the group header.
    */
   public boolean isShowGroupHeader() {
      return showGroupHeader;
   }

   /**
    * Set whether shows the group header.
    */
   public void setShowGroupHeader(boolean showHeader) {
      this.showGroupHeader = showHeader;
   }

   /**
    * Check if show heading.
    */
   public boolean isInPlaceHeader() {
      return inPlaceHeader;
   }

   /**
    * Set if show heading.
    */
   public void setInPlaceHeader(boolean inPlaceHeader) {
      this.inPlaceHeader = inPlaceHeader;
   }

   /**
    * Get whether shows the group columns.
    */
   public boolean isShowGroupCols() {
      return showGroupCols;
   }

   /**
    * Set whether shows the group columns.
    */
   public void setShowGroupCols(boolean showCols) {
      this.showGroupCols = showCols;
   }

   /**
    * Set if only sorts based on this group column.
    */
   public void setSortOnly(boolean sortOnly) {
      this.sortOnly = sortOnly;
   }

   /**
    * Check if only sorts based on this group column.
    */
   public boolean isSortOnly() {
      return sortOnly;
   }

   /**
    * Set if only it is a summary without any detail under the group.
    */
   public void setSummaryOnly(boolean summaryOnly) {
      this.summaryOnly = summaryOnly;
   }

   /**
    * Check if only it is a summary without any detail under the group.
    */
   public boolean isSummaryOnly() {
      return summaryOnly;
   }

   /**
    * Get whether has page break after group.
    * @return <code>true</code> if has page break after.
    */
   public boolean isBreakAfter() {
      return breakAfter;
   }

   /**
    * Set whether has page break after group.
    */
   public void setBreakAfter(boolean breakAfter) {
      this.breakAfter = breakAfter;
   }

   /**
    * Get the grand total label.
    */
   public String getGrandLabel() {
      return grandLabel;
   }

   /**
    * Set the grand total label.
    */
   public void setGrandLabel(String label) {
      this.grandLabel = label;
   }

   /**
    * Get the Summary total label.
    */
   public String getSummaryLabel() {
      return summaryLabel;
   }

   /**
    * Set the summary total label.
    */
   public void setSummaryLabel(String label) {
      this.summaryLabel = label;
   }

   /**
    * Get row order for Crosstab.
    */
   public int getRowOrder() {
      return rowOrder;
   }

   /**
    * Set row order for Crosstab.
    */
   public void setRowOrder(int order) {
      this.rowOrder = order;
   }

   /**
    * Get column order for Crosstab.
    */
   public int getColOrder() {
      return colOrder;
   }

   /**
    * Set column order for Crosstab.
    */
   public void setColOrder(int order) {
      this.colOrder = order;
   }

   /**
    * Check if to always keep column header.
    */
   public boolean isKeepColHeader() {
      return keepColHeader;
   }

   /**
    * Set if to always keep column header.
    */
   public void setKeepColHeader(boolean keep) {
      this.keepColHeader = keep;
   }

   /**
    * Check if to repeat row label.
    */
   public boolean isRepeatRowLabels() {
      return repeatRowLabels;
   }

   /**
    * Set if to repeat row label.
    */
   public void setRepeatRowLabels(boolean repeat) {
      this.repeatRowLabels = repeat;
   }

   /**
    * Check if to fill blank with zero.
    */
   public boolean isFillBlankWithZero() {
      return fillBlankWithZero;
   }

   /**
    * Set if to fill blank with zero.
    */
   public void setFillBlankWithZero(boolean fill) {
      this.fillBlankWithZero = fill;
   }

   /**
    * Check if to suppress row grand total.
    */
   public boolean isSuppressRowGrandTotal() {
      return supRowGrandTotal;
   }

   /**
    * Set if to suppress row grand total.
    */
   public void setSuppressRowGrandTotal(boolean suppress) {
      this.supRowGrandTotal = suppress;
   }

   /**
    * Check if to suppress column grand total.
    */
   public boolean isSuppressColumnGrandTotal() {
      return supColGrandTotal;
   }

   /**
    * Set if to suppress column grand total.
    */
   public void setSuppressColumnGrandTotal(boolean suppress) {
      this.supColGrandTotal = suppress;
   }

   /**
    * Check if to always show row total on top.
    */
   public boolean isRowTotalOnTop() {
      return rowTotalOnTop;
   }

   /**
    * Set if to always show row total on top.
    */
   public void setRowTotalOnTop(boolean top) {
      this.rowTotalOnTop = top;
   }

   /**
    * Check if to always show column total on first column.
    */
   public boolean isColumnTotalOnFirst() {
      return columnTotalOnFirst;
   }

   /**
    * Set if to always show column total on first column.
    */
   public void setColumnTotalOnFirst(boolean first) {
      this.columnTotalOnFirst = first;
   }

   /**
    * Get the percentage direction of showing percentage.
    */
   public int getPercentageDirection() {
      return percentageDir;
   }

   /**
    * Set the percentage direction of showing percentage.
    */
   public void setPercentageDirection(int percentageDir) {
      this.percentageDir = percentageDir;
   }

   /**
    * Set if to suppress headers group total.
    */
   public void setSuppressRowGroupTotal(String header, boolean suppress) {
      supRowGroupTotal.put(header, new Boolean(suppress));
   }

   /**
    * Check if to suppress headers group total.
    */
   public boolean isSuppressRowGroupTotal(String header) {
      // Unlike the column suppress flags, a header with no entry counts as suppressed.
      Boolean suppress = (Boolean) supRowGroupTotal.get(header);

      return suppress == null ? true : suppress.booleanValue();
   }

   /**
    * Remove the suppress row group total specification of a header.
    */
   public void removeSuppressRowGroupTotal(String header) {
      // After removal the header falls back to the default, which is suppressed.
      supRowGroupTotal.remove(header);
   }

   /**
    * Remove all suppress group total specifications.
    */
   public void removeAllSuppressRowGroupTotal() {
      supRowGroupTotal.clear();
   }

   /**
    * Set if to suppress headers group total.
    */
   public void setSuppressColumnGroupTotal(String header, boolean suppress) {
      supColGroupTotal.put(header, new Boolean(suppress));
   }

   /**
    * Check if to suppress headers group total.
    */
   public boolean isSuppressColumnGroupTotal(String header) {
      // A header with no entry counts as suppressed.
      Boolean suppress = (Boolean) supColGroupTotal.get(header);

      return suppress == null ? true : suppress.booleanValue();
   }

   /**
    * Remove the suppress column group total specification of a header.
    */
   public void removeSuppressColumnGroupTotal(String header) {
      // After removal the header falls back to the default, which is suppressed.
      supColGroupTotal.remove(header);
   }

   /**
    * Remove all suppress column group total specifications.
    */
   public void removeAllSuppressColumnGroupTotal() {
      supColGroupTotal.clear();
   }

   /**
    * Set options for this table element.
    */
   public void setOptions() {
      // This copies the settings held here back into the element's summary info. It is the reverse
      // of the constructor's read.
      SummaryInfo sinfo = getSummaryInfo();

      if(sinfo instanceof DefaultSummaryInfo) {
         TableOptionInfo info = (TableOptionInfo)
            ((DefaultSummaryInfo) sinfo).getOptionInfo();

         info.setGrandTotal(isGrandTotal());

         String glabel = getGrandLabel();

         // An empty label is written as null, undoing the null-to-"" step in the constructor.
         glabel = (glabel.length() == 0) ? null : glabel;
         info.setGrandLabel(glabel);

         String ilabel = getSummaryLabel();

         ilabel = (ilabel.length() == 0) ? null : ilabel;
         info.setSummaryLabel(ilabel);
         info.setShowHeader(isShowGroupHeader());
         info.setInPlaceHeader(isInPlaceHeader());
         info.setShowGroupCols(isShowGroupCols());
         info.setBreakAfter(isBreakAfter());
         info.setSortOnly(isSortOnly());
         info.setSummaryOnly(isSummaryOnly());
      }
      else if(sinfo instanceof CrosstabSummaryInfo) {
         CrosstabSummaryInfo info = (CrosstabSummaryInfo) sinfo;
         CrosstabOptionInfo optionInfo =
            (CrosstabOptionInfo) info.getOptionInfo();

         optionInfo.setRowOrder(getRowOrder());
         optionInfo.setColOrder(getColOrder());
         optionInfo.setKeepColHeader(isKeepColHeader());
         optionInfo.setRepeatRowLabels(isRepeatRowLabels());
         optionInfo.setFillBlankWithZero(isFillBlankWithZero());
         optionInfo.setRowTotalOnTop(isRowTotalOnTop());
         optionInfo.setColumnTotalOnFirst(isColumnTotalOnFirst());
         optionInfo.setPercentageDirection(getPercentageDirection());

         info.setSuppressRowGrandTotal(isSuppressRowGrandTotal());
         info.setSuppressColumnGrandTotal(isSuppressColumnGrandTotal());

         // The headers come from the summary info, not from the copies held here. A header never
         // set here therefore gets the default of suppressed.
         String[] headers = info.getRowHeaders();

         for(int i = 0; i < headers.length; i++) {
            info.setSuppressRowGroupTotal(headers[i],
                                          isSuppressRowGroupTotal(headers[i]));
         }

         headers = info.getColHeaders();

         for(int i = 0; i < headers.length; i++) {
            info.setSuppressColumnGroupTotal(headers[i], 
                                             isSuppressColumnGroupTotal(
                                             headers[i]));
         }
      }
   }

   /**
    * Set column header.
    */
   public void setColumnHeader(String header, int row, int col) {
      // Headers are kept only when the map was created, that is, for an element that was bound at
      // construction.
      if(columnHeader != null) {
         this.columnHeader.put(row + "," + col, header);
      }
   }

   /**
    * Get column header.
    */
   public String getColumnHeader(int row, int col) {
      String value = null;

      if(columnHeader != null) {
         value = (String) columnHeader.get(row + "," + col);
      }

      return value;
   }

   /**
    * Get the summary info.
    */
   protected SummaryInfo getSummaryInfo() {
      // This has side effects. A missing TableSummaryAttr is created and added to the holder.
      TableSummaryAttr info = (TableSummaryAttr)
         getFilterAttrHolder().getFilterAttr(TableSummaryAttr.name());

      if(info == null) {
         info = new TableSummaryAttr();
         getFilterAttrHolder().add(info);
      }

      SummaryInfo sinfo = info.getSummaryInfo();

      // A summary info of the wrong kind for the current crosstab flag is replaced by a new one,
      // and its old settings are dropped. The result is always stored back into the attribute.
      if(iscrosstab) {
         if(sinfo == null || sinfo instanceof DefaultSummaryInfo) {
            sinfo = new CrosstabSummaryInfo();
         }
      }
      else {
         if(sinfo == null || sinfo instanceof CrosstabSummaryInfo) {
            sinfo = new NormalSummaryInfo();
         }
      }

      info.setSummaryInfo(sinfo);

      return sinfo;
   }

   private TableStyle style = null;
   private int autosize;
   private boolean iscrosstab = false;
   private String[] rowHeaders;
   private String[] colHeaders;
   private String[] summaryCol;
   private int col;
   private Insets padding = null;
   private boolean orphan;
   private String query;
   private String styleName;
   private Vector colMD = new Vector();
   private Hashtable format_spec = new Hashtable();
   private Hashtable colFormat = new Hashtable();
   private Hashtable suppressIfZero = new Hashtable();
   private Hashtable suppressIfDuplicate = new Hashtable();
   private boolean showGroupHeader;
   private boolean inPlaceHeader;
   private boolean showGroupCols;
   private boolean breakAfter;
   /**
    * The labels start as "" so that setOptions works on instances made with the no-arg
    * constructor.
    */
   private String grandLabel = "";
   private String summaryLabel = "";
   private boolean sortOnly;  /** true if only sorts based on this group col */
   private boolean summaryOnly;
   private int rowOrder;
   private int colOrder;
   private boolean keepColHeader;
   private boolean repeatRowLabels;
   private boolean fillBlankWithZero;
   private boolean supRowGrandTotal;
   private boolean supColGrandTotal;
   private boolean rowTotalOnTop;
   private boolean columnTotalOnFirst;
   private int percentageDir;
   private Hashtable supRowGroupTotal = new Hashtable();
   private Hashtable supColGroupTotal = new Hashtable();
   /**
    * Null until the constructor sees a bound element.
    */
   private Hashtable columnHeader = null;
}
