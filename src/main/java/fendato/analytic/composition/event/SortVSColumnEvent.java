package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.SortInfo;
import fendato.uql.asset.SortRef;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.TableVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

/**
 * Sort data table column.
 */
public class SortVSColumnEvent extends ViewsheetEvent {
   /**
    * Create a sort column event.
    */
   public SortVSColumnEvent() {
   }

   /**
    * Create a sort column event.
    */
   public SortVSColumnEvent(String name, DataRef column) {
      this();
      put("tableName", name);
      put("column", column);
   }

   /**
    * @return the name of this event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Sort Column(s)");
   }

   /**
    * Check if this event needs undo support.
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * @return the assembly names associated with this event.
    */
   @Override
   public String[] getAssemblies() {
      String name = (String) get("tableName");
      return name != null ? new String[] { name } : new String[0];
   }

   /**
    * Process this event to do the actual work.
    * @exception Exception when process fails.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      String name = (String) get("tableName");
      DataRef column = (DataRef) get("column");
      TableVSAssembly assembly = (TableVSAssembly) vs.getAssembly(name);

      // The ColumnRef is unwrapped, so both the comparison and the new SortRef below use its inner
      // data ref.
      if(column instanceof ColumnRef) {
         column = ((ColumnRef) column).getDataRef();
      }

      // A missing table or column makes the event do nothing.
      if(assembly == null || column == null) {
         return;
      }

      SortInfo info = assembly.getSortInfo();
      // cycle the order: 1 (ascending) -> 2 (descending) -> 0 (none)
      int order = 1;

      // Only the first sort ref is looked at. A different column, or no sort at all, starts again
      // at ascending.
      if(info != null && info.getSortCount() > 0) {
         SortRef sort = info.getSort(0);

         if(column.equals(sort.getDataRef())) {
            if(sort.getOrder() == 1) {
               order = 2;
            }
            else if(sort.getOrder() == 2) {
               order = 0;
            }
         }
      }

      // A new SortInfo replaces the old one, so sorting one column drops the sorts on every other
      // column. Order 0 leaves it empty, which clears the sort.
      SortInfo info2 = new SortInfo();

      if(order != 0) {
         SortRef newSort = new SortRef(column);
         newSort.setOrder(order);
         info2.addSort(newSort);
      }

      assembly.setSortInfo(info2);
      VSEventUtil.execute(rvs, this, name, this.getLinkURI(),
         1, command);
      VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(), command);
   }
}
