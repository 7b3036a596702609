package fendato.uql.viewsheet;

import fendato.uql.ColumnSelection;
import fendato.uql.asset.SortInfo;
import fendato.uql.viewsheet.internal.TableVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * TableVSAssembly is a table of a viewsheet, showing the rows of a worksheet table.
 */
public class TableVSAssembly extends TableDataVSAssembly {
   /**
    * Create the assembly, to be read from XML.
    */
   public TableVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public TableVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new TableVSAssemblyInfo();
   }

   /**
    * Get the sorting of the columns.
    */
   public SortInfo getSortInfo() {
      return getTableInfo().getSortInfo();
   }

   /**
    * Set the sorting of the columns; the rows of the data are sorted so.
    */
   public void setSortInfo(SortInfo info) {
      getTableInfo().setSortInfo(info);
   }

   /**
    * Get the columns the table shows, empty to show all columns of its
    * source.
    */
   public ColumnSelection getColumnSelection() {
      return getTableInfo().getColumnSelection();
   }

   /**
    * Set the columns the table shows.
    * @return the hint of the change: the data of the table is read again.
    */
   public int setColumnSelection(ColumnSelection columns) {
      getTableInfo().setColumnSelection(columns);
      return INPUT_DATA_CHANGED;
   }

   /**
    * Get the info of the table.
    */
   private TableVSAssemblyInfo getTableInfo() {
      return (TableVSAssemblyInfo) getInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 101;
   }
}
