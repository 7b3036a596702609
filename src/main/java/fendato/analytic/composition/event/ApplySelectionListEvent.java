package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.viewsheet.CompositeSelectionValue;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionListVSAssembly;
import fendato.uql.viewsheet.SelectionTreeVSAssembly;
import fendato.uql.viewsheet.SelectionVSAssembly;
import fendato.uql.viewsheet.TimeSliderVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

 /**
 * ApplySelectionListEvent applies selection list, will process new
 * SelectList and will evaluate all assembly name that is related to the
 * user selected SelectList.
 *
 */
public class ApplySelectionListEvent extends ViewsheetEvent {
   /**
    * Constructor.
    */
   public ApplySelectionListEvent() {
      super();
   }

   /**
    * Constructor.
    * @param objectId input assembly name.
    * @param sList input SelectionList.
    */
   public ApplySelectionListEvent(String objectId, SelectionList sList) {
      this();
      put("sList", sList);
      put("objectId",objectId);
   }

   /**
    * Check if this command is undoable.
    * @return <tt>true</tt> if undoable, <tt>false</tt> otherwise.
    */
   public boolean isUndoable() {
      return true;
   }

   /**
    * Check if this command requires waiting for the client to return.
    * @return <tt>true</tt> this command requires reply to the client,
    * <tt>false</tt> new command can be sent without waiting for reply to
    * previous command.
    */
   public boolean requiresReturn() {
      // The client does not have to reply before the next command is sent.
      return false;
   }

   /**
    * Get the assembly which will be modified by this command.
    * @return the affected assemblies.
    */
   public String[] getAssemblies() {
      String name = (String) get("objectId");
      return name != null ? new String[] {name}: new String[0];
   }

   /**
    * Process the command.
    * @param viewsheet the runtime viewsheet reference.
    * @param command the command container, for sending commands back to
    * the client.
    * @exception Exception if an error occurs.
    */
   public void process(RuntimeViewsheet viewsheet, AssetCommand command)
      throws Exception
   {
      SelectionList sList = (SelectionList) get("sList");
      String objectId = (String) get("objectId");
      Viewsheet vs = viewsheet.getViewsheet();

      if(vs == null) {
         return;
      }

      // The named assembly must be a selection assembly, or the cast fails. A missing viewsheet or
      // assembly makes the event do nothing.
      SelectionVSAssembly assembly = (SelectionVSAssembly)
         vs.getAssembly(objectId);

      if(assembly == null) {
         return;
      }

      // For any selection type not handled below, flag stays 0 and processChange gets no change
      // bits.
      int flag = 0;

      if(assembly instanceof SelectionListVSAssembly) {
         flag = ((SelectionListVSAssembly)assembly).setStateSelectionList(sList);
      }
      else if(assembly instanceof SelectionTreeVSAssembly) {
         CompositeSelectionValue stvalue = new CompositeSelectionValue();
         // A tree takes the list wrapped in a composite value at level -1.
         stvalue.setLevel(-1);
         stvalue.setSelectionList(sList);
         flag = ((SelectionTreeVSAssembly)assembly).setStateCompositeSelectionValue(stvalue);
      }
      else if(assembly instanceof TimeSliderVSAssembly) {
         flag = ((TimeSliderVSAssembly)assembly).setStateSelectionList(sList);
      }

      // The change list is created before processChange so that it collects every assembly the
      // change reaches.
      ChangedAssemblyList clist = createList(true, this, command, viewsheet,
                                             getLinkURI());

      viewsheet.getViewsheetSandbox().processChange(
         assembly.getAbsoluteName(), flag, clist);

      // When shared selection processing takes over, the event returns at once, and execute,
      // layout and the final message are skipped.
      if(VSEventUtil.processSharedSelection(assembly, sList, flag, this, viewsheet, command, clist)) {
         return;
      }

      VSEventUtil.execute(viewsheet, this, objectId, getLinkURI(),
                          clist, command, true);
      VSEventUtil.layoutViewsheet(viewsheet, this, getID(), getLinkURI(),
                                  command);
      // An empty message at level 0 is always sent last on this path.
      command.addCommand(new MessageCommand("", MessageCommand.OK));
   }

   /**
    * Get the command name.
    * @return the command name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Apply SelectionList");
   }
}
