package fendato.uql.viewsheet.internal;

import fendato.uql.ColumnSelection;
import fendato.uql.asset.SortInfo;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * TableVSAssemblyInfo is the info of a table of a viewsheet: the sorting of
 * its columns, and whether it shows summary rows.
 */
public class TableVSAssemblyInfo extends TableDataVSAssemblyInfo {
   /**
    * Create the info.
    */
   public TableVSAssemblyInfo() {
      super();
   }

   /**
    * Get the sorting of the columns.
    */
   public SortInfo getSortInfo() {
      return sortInfo;
   }

   /**
    * Set the sorting of the columns.
    */
   public void setSortInfo(SortInfo sortInfo) {
      this.sortInfo = sortInfo;
   }

   /**
    * Check if the table shows summary rows.
    */
   public boolean isSummaryTable() {
      return summary;
   }

   /**
    * Set if the table shows summary rows.
    */
   public void setSummaryTable(boolean summary) {
      this.summary = summary;
   }

   /**
    * Get the columns the table shows, empty to show all columns of its
    * source.
    */
   public ColumnSelection getColumnSelection() {
      return columns;
   }

   /**
    * Set the columns the table shows.
    */
   public void setColumnSelection(ColumnSelection columns) {
      this.columns = columns == null ? new ColumnSelection() : columns;
   }

   /**
    * Write the attributes: whether the table shows summary rows.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" summary=\"" + summary + "\"");
   }

   /**
    * Read the attributes written by writeAttributes.
    */
   @Override
   protected void parseAttributes(Element elem) {
      super.parseAttributes(elem);
      summary = "true".equals(Tool.getAttribute(elem, "summary"));
   }

   /**
    * Write the sorting and the columns.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(sortInfo != null) {
         sortInfo.writeXML(writer);
      }

      columns.writeXML(writer);
   }

   /**
    * Read the sorting and the columns.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "sortInfo");
      sortInfo = new SortInfo();

      if(node != null) {
         sortInfo.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "ColumnSelection");
      columns = new ColumnSelection();

      if(node != null) {
         columns.parseXML(node);
      }
   }

   /**
    * Copy the sorting, the columns and the summary rows: they change the
    * data of the table.
    */
   @Override
   protected boolean copyInputDataInfo(VSAssemblyInfo info) {
      boolean changed = super.copyInputDataInfo(info);
      TableVSAssemblyInfo info2 = (TableVSAssemblyInfo) info;

      if(!Tool.equals(sortInfo, info2.sortInfo) || !columns.equals(info2.columns) ||
         summary != info2.summary)
      {
         sortInfo = info2.sortInfo == null ? null : (SortInfo) info2.sortInfo.clone();
         columns = (ColumnSelection) info2.columns.clone();
         summary = info2.summary;
         changed = true;
      }

      return changed;
   }

   /**
    * Clone the info with copies of the sorting and the columns.
    */
   @Override
   public Object clone(boolean shallow) {
      TableVSAssemblyInfo info = (TableVSAssemblyInfo) super.clone(shallow);

      if(info != null && !shallow) {
         info.sortInfo = sortInfo == null ? null : (SortInfo) sortInfo.clone();
         info.columns = (ColumnSelection) columns.clone();
      }

      return info;
   }

   private SortInfo sortInfo = new SortInfo();
   private ColumnSelection columns = new ColumnSelection();
   private boolean summary;
}
