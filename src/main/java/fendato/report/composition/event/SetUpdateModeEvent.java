package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.uql.asset.MirrorAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

/**
 * Event that toggles the auto update mode of a mirror assembly.
 */
public class SetUpdateModeEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public SetUpdateModeEvent() {
      super();
   }

   /**
    * Constructor.
    * @param name assebly name.
    */
   public SetUpdateModeEvent(String name) {
      this();
      put("name", name);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Change Update Mode");
   }

   /**
    * Get the associated assembly list.
    */
   public String[] getAssemblies() {
      String tbl = (String) get("name");
      return tbl != null ? new String[] {tbl} : new String[0];
   }

   /**
    * Process the event and refresh the ws section acccordingly.
    */
   public void process(RuntimeWorksheet rws, AssetCommand cmd)
      throws Exception
   {
      // get the current worksheet
      Worksheet ws = rws.getWorksheet();
      // get assembly name
      String name = (String) get("name");
      // A name that resolves to a non-mirror assembly fails this cast. A null result makes the
      // event do nothing.
      MirrorAssembly base = (MirrorAssembly) ws.getAssembly(name);

      // toggle auto update
      if(base != null) {
         // This toggles on each event. Only the preview is refreshed, with no data reload or
         // layout.
         base.setAutoUpdate(!base.isAutoUpdate());
         // refresh the assembly preview image
         AssetEventUtil.refreshAssembly(rws, name, false, cmd);
      }
   }
}
