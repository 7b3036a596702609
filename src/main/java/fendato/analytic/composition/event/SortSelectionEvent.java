package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.RefreshVSObjectCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.viewsheet.SelectionListVSAssembly;
import fendato.uql.viewsheet.SelectionTreeVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.SelectionListVSAssemblyInfo;
import fendato.uql.viewsheet.internal.SelectionTreeVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.util.Catalog;

/**
 * SortSelectionEvent changes the sort of a selection list or selection tree.
 *
 *    <tt>info</tt> the selection assembly info to sort.<br>
 */
public class SortSelectionEvent extends ViewsheetEvent {
   /**
    * Create a sort selection event.
    */
   public SortSelectionEvent() {
   }

   /**
    * Create a sort selection event.
    */
   public SortSelectionEvent(VSAssemblyInfo info) {
      this();
      put("info", info);
   }

   /**
    * @return the name of this event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Sort Selection");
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
      VSAssemblyInfo info = (VSAssemblyInfo) get("info");
      String name = info == null ? null : info.getAbsoluteName2();
      // Yields an empty array when there is no info or the info has no name.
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

      VSAssemblyInfo info = (VSAssemblyInfo) get("info");

      if(info == null) {
         return;
      }

      // update viewsheet with the new assembly.
      if(info instanceof SelectionListVSAssemblyInfo) {
         SelectionListVSAssemblyInfo slinfo = (SelectionListVSAssemblyInfo) info;
         // The sort type is advanced on the event's info and then copied to the assembly in the
         // viewsheet, so both hold the same value.
         slinfo.setSortType(nextSortType(slinfo.getSortType()));
         SelectionListVSAssembly selectionAssembly =
            (SelectionListVSAssembly) vs.getAssembly(info.getAbsoluteName2());
         selectionAssembly.setSortType(slinfo.getSortType());
         // The list that gets sorted is the one held by the viewsheet's assembly, not the one in
         // the event's info.
         slinfo = (SelectionListVSAssemblyInfo) selectionAssembly.getInfo();
         
         // The selection list can be null, and then no sort runs.
         if(slinfo.getSelectionList() != null) {
            slinfo.getSelectionList().sort(slinfo.getSortType());
         }
      }
      else if(info instanceof SelectionTreeVSAssemblyInfo) {
         SelectionTreeVSAssemblyInfo treeInfo = (SelectionTreeVSAssemblyInfo) info;
         treeInfo.setSortType(nextSortType(treeInfo.getSortType()));
         SelectionTreeVSAssembly assembly =
            (SelectionTreeVSAssembly) vs.getAssembly(info.getAbsoluteName2());
         assembly.setSortType(treeInfo.getSortType());
         treeInfo = (SelectionTreeVSAssemblyInfo) assembly.getInfo();
         
         if(treeInfo.getCompositeSelectionValue() != null) {
            treeInfo.getCompositeSelectionValue().getSelectionList().sort(
               treeInfo.getSortType());
         }
      }
      else {
         // Only list and tree infos are handled, and any other info throws before a refresh
         // command is added.
         throw new RuntimeException("Unsupported info found: " + info);
      }

      // The refresh is built from the assembly stored in the viewsheet, so the client receives its
      // state after the sort.
      info = VSEventUtil.getAssemblyInfo(
         rvs, (VSAssembly) vs.getAssembly(info.getAbsoluteName2()));
      command.addCommand(new RefreshVSObjectCommand(info));
      VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(), command);
   }

   /**
    * Get the next sort type.
    */
   private static int nextSortType(int type) {
      // Cycles 1 -> 2 -> 8 -> 1. For 8 the index is 2, and (2 + 1) % 3 = 0 gives 1. A type not in
      // the table restarts at 1.
      for(int i = 0; i < sortTypes.length; i++) {
         if(sortTypes[i] == type) {
            return sortTypes[(i + 1) % sortTypes.length];
         }
      }

      return sortTypes[0];
   }

   // sort types cycled through, in order
   private static int[] sortTypes =
      new int[] { 1, 2, 8 };
}
