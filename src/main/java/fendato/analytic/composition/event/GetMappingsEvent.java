package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetMappingsCommand;
import fendato.report.ReportEnv;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.sree.SreeLog;
import fendato.util.Catalog;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

/**
 * This event is fired to get mappings.
 */
public class GetMappingsEvent extends ViewsheetEvent {
   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get mappings");
   }

   /**
    * Check if this event is undoable or not. The is reversible flag
    * determines if it is reversible.
    * @return <code>true</code> if undoable, <code>false</code> otherwise.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the deviated assemblies of this event. A deviated assembly
    * is the assembly that this event itself does not directly reference,
    * but will indirectly affect because of relations between the assemblies.
    * @return the deviated assembly names, <code>null</code> for not checking.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event. This is called by the replay method and the
    * exec method. It should fire processing events to the command
    * such AddTreeNodeAssetCommand, RemoveTreeNodeAssetCommand,
    * VisibleAssetCommand to make changes.
    * @param box the asset command box used to contain processing events.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand box) throws Exception {
      String[] mappings = getMappings();
      box.addCommand(new GetMappingsCommand(mappings));
      box.addCommand(new MessageCommand("", MessageCommand.OK));
   }

   /**
    * Get the mapping files.
    */
   private String[] getMappings() {
      String dir = ReportEnv.getProperty("map.mapping.dir");

      if(dir == null) {
         return new String[0];
      }

      String[] fnames = new File(dir).list();

      if(fnames == null) {
         SreeLog.print("Invalid map mapping dir:" + dir, SreeLog.ERROR);
         return new String[0];
      }

      Vector nnames = new Vector();

      for(int i = 0; i < fnames.length; i++) {
         if(fnames[i].endsWith(".mapping")) {
            nnames.add(fnames[i]);
         }
      }

      Collections.sort(nnames);
      fnames = (String[])nnames.toArray(new String[nnames.size()]);
      return fnames;
   }

   private Catalog catalog = Catalog.getCatalog();
}
