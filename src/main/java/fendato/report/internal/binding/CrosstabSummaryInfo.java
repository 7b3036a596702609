/*
 * Holds a crosstab definition and turns it into a CrossTabFilter over a table. The definition is
 * made of row header, column header and summary fields, formula strings, per-group and grand-total
 * suppression flags, and a style object and an option object. createFilter resolves the header and
 * summary names to column indexes and builds one Formula per formula string. It then copies the
 * suppression, option and style settings onto the filter, where style entries keyed by GRAND
 * become group -1. getColumnInfo feeds the same fields into a CrosstabColumnInfo, writeXML
 * serializes them, and clone copies the collections so a copy's lists can change independently.
 */
package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.filter.CrossTabFilter;
import fendato.report.filter.Formula;
import fendato.report.internal.FilterContext;
import fendato.report.ReportLog;
import fendato.report.internal.Util;
import fendato.report.lens.DefaultTableLens;
import fendato.report.lens.HeaderRowTableLens;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * CrosstabSummaryInfo records the crosstab
 * specification of a table.
 *
 */

public class CrosstabSummaryInfo implements SummaryInfo {
   /**
    * The type argument is never read, so every call returns a fresh default instance.
    */
   public static CrosstabSummaryInfo createSummaryInfo(String type) {
      return new CrosstabSummaryInfo();
   }

   public CrosstabSummaryInfo() {
      // Instance field initializers run before this body, so reset finds style and opinfo already
      // built. reset then leaves all lists empty and both grand-total flags true.
      reset();
   }

   /**
    * Create a filter for this summary.
    */
   public TableLens createFilter(TableLens table, ReportSheet report) {
      // Unwraps the header-row wrapper so that both the column lookups and the filter work on the
      // underlying table.
      if(table instanceof HeaderRowTableLens) {
         table = ((HeaderRowTableLens) table).getTable();
      }

      // A null array from Util.findColumns is treated below as a failed lookup.
      int[] rows = Util.findColumns(table, getRowHeaders());
      int[] cols = Util.findColumns(table, getColHeaders());
      int[] sums = Util.findColumns(table, getSummaryCol());
      String[] frms = getFormula();
      // There is one Formula slot per formula string, kept in the same order as the strings.
      Formula[] formulas = new Formula[frms.length];

      for(int i = 0; i < frms.length; i++) {
         formulas[i] = Util.createFormula(table, frms[i]);
      }

      // A null lookup result is only an error when headers of that kind were defined, whereas the
      // summary lookup must always succeed. For example, with no column headers a null cols still
      // builds the filter, but a null sums returns an empty table.
      if((getRowHeaders().length > 0 && rows == null) ||
         (getColHeaders().length > 0 && cols == null) ||
         sums == null)
      {
         ReportLog.print("Columns defined in Crosstab filter not found in table");
         // return an empty table to show no result
         return new DefaultTableLens();
      }

      CrossTabFilter crossTabFilter =
         new CrossTabFilter(table, rows, cols, sums, formulas);

      // These arrays hold one flag per header in header order, and a header with no stored flag
      // counts as suppressed.
      crossTabFilter.setSuppressRowGroupTotal(getSuppressRowGroupTotal());
      crossTabFilter.setSuppressColumnGroupTotal(getSuppressColumnGroupTotal());
      crossTabFilter.setSuppressRowGrandTotal(isSuppressRowGrandTotal());
      crossTabFilter.setSuppressColumnGrandTotal(isSuppressColumnGrandTotal());
      crossTabFilter.setKeepColumnHeaders(opinfo.isKeepColHeader());
      crossTabFilter.setColHeaderSorting(opinfo.getColOrder());
      crossTabFilter.setRowHeaderSorting(opinfo.getRowOrder());
      crossTabFilter.setRepeatRowLabels(opinfo.isRepeatRowLabels());
      crossTabFilter.setFillBlankWithZero(opinfo.isFillBlankWithZero());
      crossTabFilter.setRowTotalOnTop(opinfo.isRowTotalOnTop());
      crossTabFilter.setColumnTotalOnFirst(opinfo.isColumnTotalOnFirst());
      crossTabFilter.setPercentageDirection(opinfo.getPercentageDirection());
      crossTabFilter.setGrid(style.getGrid());

      // In each style map, the GRAND key becomes group -1 for the grand total. Other keys are
      // resolved to a column index of the table and skipped when the column is missing, so stale
      // style entries are ignored instead of failing.
      for(Enumeration e=style.rowBackgroundKeys(); e.hasMoreElements();) {
         Field field = (Field) e.nextElement();
         int group;

         if(field.equals(GRAND)) {
            group = -1;
         }
         else {
            group = Util.findColumn(table, field.toString());

            if(group == -1) {
               continue;
            }
         }

         crossTabFilter.setRowBackground(group, style.getRowBackground(field));
      }

      // Column backgrounds use the same key-to-group mapping as row backgrounds.
      for(Enumeration e=style.colBackgroundKeys(); e.hasMoreElements();) {
         Field field = (Field) e.nextElement();
         int group;

         if(field.equals(GRAND)) {
            group = -1;
         }
         else {
            group = Util.findColumn(table, field.toString());

            if(group == -1) {
               continue;
            }
         }

         crossTabFilter.setColBackground(group, style.getColBackground(field));
      }

      // Row foreground colors are mapped the same way.
      for(Enumeration e=style.rowForegroundKeys(); e.hasMoreElements();) {
         Field field = (Field) e.nextElement();
         int group;

         if(field.equals(GRAND)) {
            group = -1;
         }
         else {
            group = Util.findColumn(table, field.toString());

            if(group == -1) {
               continue;
            }
         }

         crossTabFilter.setRowForeground(group, style.getRowForeground(field));
      }

      // Column foreground colors are mapped the same way.
      for(Enumeration e=style.colForegroundKeys(); e.hasMoreElements();) {
         Field field = (Field) e.nextElement();
         int group;

         if(field.equals(GRAND)) {
            group = -1;
         }
         else {
            group = Util.findColumn(table, field.toString());

            if(group == -1) {
               continue;
            }
         }

         crossTabFilter.setColForeground(group, style.getColForeground(field));
      }

      // Row fonts are mapped the same way.
      for(Enumeration e=style.rowFontKeys(); e.hasMoreElements();) {
         Field field = (Field) e.nextElement();
         int group;

         if(field.equals(GRAND)) {
            group = -1;
         }
         else {
            group = Util.findColumn(table, field.toString());

            if(group == -1) {
               continue;
            }
         }

         crossTabFilter.setRowFont(group, style.getRowFont(field));
      }

      // Column fonts are mapped the same way, and this is the last style setting applied before
      // the filter is returned.
      for(Enumeration e=style.colFontKeys(); e.hasMoreElements();) {
         Field field = (Field) e.nextElement();
         int group;

         if(field.equals(GRAND)) {
            group = -1;
         }
         else {
            group = Util.findColumn(table, field.toString());

            if(group == -1) {
               continue;
            }
         }

         crossTabFilter.setColFont(group, style.getColFont(field));
      }

      return crossTabFilter;
   }

   /**
    * Get the event handling column mapping information.
    * @param context the specified filter context.
    * @param info the specified column info.
    * @return the returned column info.
    */
   public ColumnInfo getColumnInfo(FilterContext context,
                                   ColumnInfo info) {
      // Row groups, column groups and summaries are added in list order, so the column info
      // follows the order in which the fields were defined.
      CrosstabColumnInfo cinfo = CrosstabColumnInfo.getCrosstabColumnInfo(info);

      for(int i = 0; i < rowHeaders.size(); i++) {
         cinfo.addRowGroup((Field) rowHeaders.elementAt(i));
      }

      for(int i = 0; i < colHeaders.size(); i++) {
         cinfo.addColGroup((Field) colHeaders.elementAt(i));
      }

      for(int i = 0; i < sum.size(); i++) {
         cinfo.addSummary((Field) sum.elementAt(i));
      }

      return cinfo;
   }

   /** 
    * Define the option information of the summary info.
    */
   public void setOptionInfo(SummaryOptionInfo opinfo) {
      // The cast means an option object that is not a CrosstabOptionInfo throws ClassCastException
      // here.
      this.opinfo = (CrosstabOptionInfo) opinfo;
   }

   /** 
    * Get the option information of the summary info.
    */
   public SummaryOptionInfo getOptionInfo() {
      return opinfo;
   }

   public void setCrosstabStyleInfo(CrosstabStyleInfo style) {
      this.style = style;
   }

   public CrosstabStyleInfo getCrosstabStyleInfo() {
      return style;
   }

   /**
    * Get the variable definitions. Return null if no variable defined.
    * For each variable, we store two values into the return array, including
    * the variable name and variable value.
    * @return the returned variables.
    */
   public Object[] getVariables() {
      // Always returns null, meaning that a crosstab defines no variables.
      return null;
   }

   /**
    * Clears the fields, formulas and per-group suppression maps but leaves the style and option
    * objects untouched; reset is the method that also clears those.
    */
   public void removeAllSummaryInfo() {
      removeAllRowHeaders();
      removeAllColHeaders();
      removeAllSummaryCols();
      removeAllFormulas();
      supRowGroupTotal.clear();
      supColGroupTotal.clear();

      // Grand totals go back to their default of suppressed, which is the same default as for the
      // field initializers.
      supRowGrandTotal = true;
      supColGrandTotal = true;
   }

   /**
    * Reset the summary info to the default value.
    */
   public void reset() {
      removeAllSummaryInfo();
      // The option and style objects are reset only after the definition is cleared.
      opinfo.reset();
      style.reset();
   }

   /** 
    * Check if the filter is a blank selection.
    * @return <tt>true</tt> if blank filter, <tt>false</tt> otherwise.
    */
   public boolean isBlank() {
      // Formulas are not checked, so a definition holding only formulas still counts as blank.
      return rowHeaders.size() == 0 &&
         colHeaders.size() == 0 && sum.size() == 0;
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      // The constructor builds default collections, which are then replaced by copies.
      // Vector.clone and Hashtable.clone are shallow, so the Field keys and elements are shared
      // with the original.
      CrosstabSummaryInfo info = new CrosstabSummaryInfo();

      info.rowHeaders = (Vector) rowHeaders.clone();
      info.colHeaders = (Vector) colHeaders.clone();
      info.sum = (Vector) sum.clone();
      info.formula = (Vector) formula.clone();
      info.supRowGroupTotal = (Hashtable) supRowGroupTotal.clone();
      info.supColGroupTotal = (Hashtable) supColGroupTotal.clone();
      info.supRowGrandTotal = supRowGrandTotal;
      info.supColGrandTotal = supColGrandTotal;
      // Style and options are copied through their own clone methods, so later changes to the
      // copy's style or options do not go through this object.
      info.style = (CrosstabStyleInfo) style.clone();
      info.opinfo = (CrosstabOptionInfo) opinfo.clone();

      return info;
   }

   /**
    * Write this summary to a xml document.
    */
   public void writeXML(PrintWriter writer) {
      // The type attribute comes from the static type field.
      writer.println("<summary type=\"" + getType() + "\">");
      writer.println("<crosstab supRowGrandTotal=\"" + isSuppressRowGrandTotal() +
                     "\" supColGrandTotal=\"" + isSuppressColumnGrandTotal() + "\">");

      for(int i = 0; i < rowHeaders.size(); i++) {
         Field header = (Field) rowHeaders.elementAt(i);
         // Each header writes its effective flag, so a header without a stored entry is written as
         // suppressed (true).
         writer.println("<rowHeader supRowGroupTotal=\"" +
                        getSuppressRowGroupTotal(header) + "\">" +
                        "<![CDATA[" + header + "]]></rowHeader>");
      }

      for(int i = 0; i < colHeaders.size(); i++) {
         Field header = (Field) colHeaders.elementAt(i);
         writer.println("<colHeader supColGroupTotal=\"" +
                        getSuppressColumnGroupTotal(header) + "\">" +
                        "<![CDATA[" + header + "]]></colHeader>");
      }

      for(int i = 0; i < sum.size(); i++) {
         // Summary fields are written through their toString text.
         writer.println("<sumCol><![CDATA[" + sum.elementAt(i) +
                        "]]></sumCol>");
      }

      for(int i = 0; i < formula.size(); i++) {
         writer.println("<formula><![CDATA[" + formula.elementAt(i) +
                        "]]></formula>");
      }
      
      writer.println("</crosstab>");
      // The option XML follows the closing crosstab tag, inside the summary element.
      opinfo.writeXML(writer);

      // The style receives this object's current header vectors before it writes, so writing also
      // changes the style's header state.
      style.setRowHeaders(rowHeaders);
      style.setColHeaders(colHeaders);
      style.writeXML(writer);

      writer.println("</summary>");
   }

   /**
    * Return the summary type.
    */
   public String getType() {
      return type;
   }

   public void addRowHeader(String header) {
      addRowHeader(new Field(header));
   }

   public void addRowHeader(Field header) {
      // Vector.indexOf compares with Field.equals, so adding an equal field a second time changes
      // nothing.
      if(rowHeaders.indexOf(header) < 0) {
         rowHeaders.addElement(header);
      }
   }

   /**
    * Get the array of row header names.
    */
   public String[] getRowHeaders() {
      // Names come from Field.toString in insertion order; createFilter passes these names to the
      // column lookup.
      String[] odr = new String[rowHeaders.size()];

      for(int i = 0; i < odr.length; i++) {
         odr[i] = rowHeaders.elementAt(i).toString();
      }

      return odr;
   }

   /**
    * Get the array of row header fields.
    */
   public Field[] getRowHeaderFields() {
      Field[] fields = new Field[rowHeaders.size()];
      // Returns a new array, so resizing it does not touch the list, but the Field objects in it
      // are shared.
      rowHeaders.copyInto(fields);
      return fields;
   }

   public void removeAllRowHeaders() {
      rowHeaders.clear();
   }

   public void addColHeader(String header) {
      addColHeader(new Field(header));
   }

   public void addColHeader(Field header) {
      if(colHeaders.indexOf(header) < 0) {
         colHeaders.addElement(header);
      }
   }

   /**
    * Get the array of column header names.
    */
   public String[] getColHeaders() {
      String[] odr = new String[colHeaders.size()];

      for(int i = 0; i < odr.length; i++) {
         odr[i] = colHeaders.elementAt(i).toString();
      }

      return odr;
   }

   /**
    * Get the array of column header fields.
    */
   public Field[] getColHeaderFields() {
      Field[] fields = new Field[colHeaders.size()];
      colHeaders.copyInto(fields);
      return fields;
   }

   public void removeAllColHeaders() {
      colHeaders.clear();
   }

   public void setSummaryCol(String col) {
      setSummaryCol(new Field(col));
   }

   public void setSummaryCol(Field col) {
      // Despite its name, this method appends a summary field rather than replacing one, and it
      // ignores duplicates.
      if(sum.indexOf(col) < 0) {
         sum.addElement(col);
      }
   }

   /**
    * Get the array of summary column names.
    */
   public String[] getSummaryCol() {
      String[] odr = new String[sum.size()];

      for(int i = 0; i < odr.length; i++) {
         odr[i] = sum.elementAt(i).toString();
      }

      return odr;
   }

   /**
    * Get the array of summary column fields.
    */
   public Field[] getSummaryColFields() {
      Field[] fields = new Field[sum.size()];
      sum.copyInto(fields);
      return fields;
   }

   public void removeAllSummaryCols() {
      sum.clear();
   }

   public void setFormula(String expr) {
      // Appends without a duplicate check, so the same expression can occur twice and createFilter
      // then builds two Formula objects for it.
      formula.addElement(expr);
   }

   /**
    * Get the array of formulas applied to the crosstab.
    */
   public String[] getFormula() {
      String[] frms = new String[formula.size()];

      formula.copyInto(frms);
      return frms;
   }

   public String getFormula(int i) {
      // Vector.elementAt throws ArrayIndexOutOfBoundsException when i is outside 0 to size-1.
      return (String) formula.elementAt(i);
   }

   public void removeAllFormulas() {
      formula.clear();
   }

   public void setSuppressRowGrandTotal(boolean suppressed) {
      this.supRowGrandTotal = suppressed;
   }

   public boolean isSuppressRowGrandTotal() {
      return (this.supRowGrandTotal);
   }

   public void setSuppressColumnGrandTotal(boolean suppressed) {
      this.supColGrandTotal = suppressed;
   }

   public boolean isSuppressColumnGrandTotal() {
      return (this.supColGrandTotal);
   }

   public void setSuppressRowGroupTotal(String header, boolean suppressed) {
      // The String overloads wrap the name in a new Field, so lookups depend on Field equality and
      // hashCode rather than on object identity.
      setSuppressRowGroupTotal(new Field(header), suppressed);
   }

   public void removeSuppressRowGroupTotal(String header) {
      removeSuppressRowGroupTotal(new Field(header));
   }

   public boolean getSuppressRowGroupTotal(String header) {
      return getSuppressRowGroupTotal(new Field(header));
   }

   public void setSuppressRowGroupTotal(Field header, boolean suppressed) {
      // Hashtable rejects null keys and values, so a null header throws NullPointerException.
      supRowGroupTotal.put(header, new Boolean(suppressed));
   }

   public void removeSuppressRowGroupTotal(Field header) {
      // After the entry is removed, the getter falls back to its default of true.
      supRowGroupTotal.remove(header);
   }

   public boolean getSuppressRowGroupTotal(Field header) {
      Boolean suppressed = (Boolean) supRowGroupTotal.get(header);
      // A missing entry means suppressed. For example, a header that was never set returns true,
      // and setting it to false is the only way to show its subtotal.
      return suppressed == null ? true : suppressed.booleanValue();
   }

   /**
    * Get the array of boolean values indicating whether the row range
    * groups sub totals should be suppressed.
    */
   public boolean[] getSuppressRowGroupTotal() {
      // This local array shadows the rowHeaders field and holds the same fields in the same order.
      Field[] rowHeaders = getRowHeaderFields();
      boolean[] flags = new boolean[rowHeaders.length];

      for(int i = 0; i < flags.length; i++) {
         flags[i] = getSuppressRowGroupTotal(rowHeaders[i]);
      }

      return flags;
   }

   public void setSuppressColumnGroupTotal(String header, boolean suppressed) {
      setSuppressColumnGroupTotal(new Field(header), suppressed);
   }

   public void removeSuppressColumnGroupTotal(String header) {
      removeSuppressColumnGroupTotal(new Field(header));
   }

   public boolean getSuppressColumnGroupTotal(String header) {
      return getSuppressColumnGroupTotal(new Field(header));
   }

   public void setSuppressColumnGroupTotal(Field header, boolean suppressed) {
      // Column group flags are kept in a separate map from the row flags, so the same field can
      // have different settings on each axis.
      supColGroupTotal.put(header, new Boolean(suppressed));
   }

   public void removeSuppressColumnGroupTotal(Field header) {
      supColGroupTotal.remove(header);
   }

   public boolean getSuppressColumnGroupTotal(Field header) {
      Boolean suppressed = (Boolean) supColGroupTotal.get(header);
      // This has the same default as the row case, so a missing entry returns true.
      return suppressed == null ? true : suppressed.booleanValue();
   }

   /**
    * Get the array of boolean values indicating whether the column range
    * groups sub totals should be suppressed.
    */
   public boolean[] getSuppressColumnGroupTotal() {
      // This local array shadows the colHeaders field, and each flag falls back to true when no
      // entry exists.
      Field[] colHeaders = getColHeaderFields();
      boolean[] flags = new boolean[colHeaders.length];

      for(int i = 0; i < flags.length; i++) {
         flags[i] = getSuppressColumnGroupTotal(colHeaders[i]);
      }

      return flags;
   }

   /**
    * The row, column and summary vectors hold Field objects and act as ordered sets through the
    * indexOf checks; formula holds plain strings.
    */
   private Vector rowHeaders = new Vector();
   private Vector colHeaders = new Vector();
   private Vector sum = new Vector();
   private Vector formula = new Vector();
   /**
    * These maps are keyed by Field and hold Boolean suppression flags for individual groups.
    */
   private Hashtable supRowGroupTotal = new Hashtable();
   private Hashtable supColGroupTotal = new Hashtable();
   /**
    * Grand totals start suppressed and go back to true in removeAllSummaryInfo.
    */
   private boolean supRowGrandTotal = true;
   private boolean supColGrandTotal = true;
   private CrosstabStyleInfo style = new CrosstabStyleInfo();
   private CrosstabOptionInfo opinfo = new CrosstabOptionInfo();

   /**
    * GRAND is the style key that selects the grand-total entry and is passed to the filter as
    * group -1.
    */
   static Field GRAND = new Field("");

   /**
    * The type field is public, static and not final, so it is shared by every instance, and
    * getType and writeXML both read it.
    */
   public static String type = "crosstab";
}
