package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

/**
 * Event that sets the primary assembly of a worksheet.
 */
public class SetPrimaryAssemblyEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public SetPrimaryAssemblyEvent() {
      super();
   }

   /**
    * Constructor.
    * @param name new assembly name.
    */
   public SetPrimaryAssemblyEvent(String name) {
      this();
      put("name", name);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Set Primary Assembly");
   }

   /**
    * Get the associated assembly list.
    */
   public String[] getAssemblies() {
      // No assemblies are listed, even though process() refreshes both the old and the new
      // primary.
      return new String[0];
   }

   /**
    * Process the event and refresh the ws section acccordingly.
    */
   public void process(RuntimeWorksheet rws, AssetCommand cmd)
      throws Exception
   {
      // get the current worksheet
      Worksheet ws = rws.getWorksheet();

      // get the new primary assembly name
      String name = (String) get("name");
      String oldname = ws.getPrimaryAssemblyName();

      // A null name changes nothing and sends no command.
      if(name == null) {
         return;
      }

      // Picking the current primary again sends nothing.
      if(!name.equals(oldname)) {
         boolean success = ws.setPrimaryAssembly(name);
         if(!success) {
            // The worksheet rejected the name, so no preview is refreshed.
            cmd.addCommand(new MessageCommand(
               Catalog.getCatalog().getString("common.composition.event." +
               "setPrimaryFailed"), 4));
         }
         else {
            // The old primary may be null when none was set before. Otherwise it is refreshed as
            // well, so both previews change.
            if(oldname != null) {
               AssetEventUtil.refreshAssembly(rws, oldname, false, cmd);
            }
            // refresh the assembly preview image
            AssetEventUtil.refreshAssembly(rws, name, false, cmd);
         }
      }
   }
}
