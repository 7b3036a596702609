package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.RenameVSObjectCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.asset.Assembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

/**
 * The rename assembly event for viewsheets.
 */
public class RenameVSAssemblyEvent extends ViewsheetEvent {
   /**
    * Create a new instance of RenameVSAssemblyEvent.
    */
   public RenameVSAssemblyEvent() {
      super();
   }

   /**
    * Create a new instance of RenameVSAssemblyEvent.
    * @param oname the old name string value.
    * @param nname the new name string value.
    */
   public RenameVSAssemblyEvent(String oname, String nname) {
      this();
      put("oname", oname);
      put("nname", nname);
   }

   /**
    * Get the name of the event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Rename Assembly");
   }

   /**
    * Check if this event is a undoable event.
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get the assemblies.
    */
   @Override
   public String[] getAssemblies() {
      String oname = (String) get("oname");

      // Only the old name is reported, and an empty array when it is unset.
      return oname != null ? new String[] {oname} : new String[] {};
   }

   /**
    * Process the event
    * @param rvs the specified runtime viewsheet.
    * @param cmd the specified asset command.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand cmd) throws Exception {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      String oname = (String) get("oname");
      String nname = (String) get("nname");
      Assembly assembly;

      // Equal names skip the rename, but the layout below still runs. This comparison requires
      // "oname" to be set.
      if(oname.equals(nname)) {
         // same name, nothing to rename
      }
      else if(vs.renameAssembly(oname, nname)) {
         // add command for all clients.
         cmd.addCommand(new RenameVSObjectCommand(oname, nname));

         // add command for current client.
         VSEventUtil.refreshVSAssembly(rvs, nname, cmd);

         // After a successful rename, the assembly is reachable only under the new name.
         assembly = vs.getAssembly(nname);

         ViewsheetSandbox box = rvs.getViewsheetSandbox();
         Assembly[] assemblies = new Assembly[] {assembly};
         ChangedAssemblyList clist = createList(true, this, cmd, rvs,
            getLinkURI());
         // The sandbox is reset for just the renamed assembly. Its changes are collected in clist,
         // which execute then consumes.
         box.reset(null, assemblies, clist);

         VSEventUtil.execute(rvs, this, nname, getLinkURI(), clist, cmd, true);
      }
      else {
         // When the rename is refused, the client gets a message naming the old name.
         cmd.addCommand(new MessageCommand(Catalog.getCatalog().getString(
               "common.composition.renameAssemblyFailed", oname)));
      }

      // Layout runs on every path: unchanged, renamed or failed.
      VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(), cmd);
   }
}
