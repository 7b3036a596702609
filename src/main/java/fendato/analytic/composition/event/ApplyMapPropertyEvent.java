package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.NormalDataCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.viewsheet.AbstractVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.MapVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.util.Catalog;
import fendato.util.ItemMap;

 /**
 * ApplyMapPropertyEvent applies map vsassembly info.
 *
 */
public class ApplyMapPropertyEvent extends ViewsheetEvent{
   /**
    * Constructor.
    */
   public ApplyMapPropertyEvent() {
      super();
   }

   /**
    * Constructor.
    * @param info the vsassembly info.
    */
   public ApplyMapPropertyEvent(VSAssemblyInfo info) {
      this();
      put("info", info);
   }

   /**
    * Get the command name.
    * @return the command name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Apply Map Property");
   }

   /**
    * Check if this command is undoable.
    * @return <tt>true</tt> if undoable, <tt>false</tt> otherwise.
    */
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get the assembly which will be modified by this command.
    * @return the affected assemblies.
    */
   public String[] getAssemblies() {
      VSAssemblyInfo info = (VSAssemblyInfo) get("info");
      // With no info, no assemblies are reported as affected.
      String name = info == null ? null : info.getAbsoluteName2();
      return name != null ? new String[] {name} : new String[0];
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
      Viewsheet vs = viewsheet.getViewsheet();

      VSAssemblyInfo info = (VSAssemblyInfo) get("info");
      // With no info or no viewsheet the event ends quietly and sends no message.
      if(info == null || vs == null) {
         return;
      }

      String name = info == null ? null : info.getAbsoluteName2();
      AbstractVSAssembly assembly = (AbstractVSAssembly) vs.getAssembly(name);

      if(assembly == null) {
         // An unknown assembly sends a localized message at level 5 and changes nothing.
         command.addCommand(new MessageCommand(
            Catalog.getCatalog().getString("common.viewsheet.assemblyNotFound"),
            5));
         return;
      }

      int flag = assembly.setVSAssemblyInfo(info);
      // The assembly named by the info must be a map, or this cast fails.
      MapVSAssemblyInfo minfo = (MapVSAssemblyInfo) assembly.getVSAssemblyInfo();
      // Execution output is collected in reloadCmd, which is never added to command, so the client
      // receives only the data command built below.
      AssetCommand reloadCmd = new AssetCommand(this);

      VSEventUtil.execute(viewsheet, this, name, getLinkURI(), flag, reloadCmd);

      NormalDataCommand dataCmd = new NormalDataCommand();
      ItemMap map = new ItemMap();
      // Zoom level and view position are read after the info is applied, so the client gets the
      // values now in effect.
      map.putItem("zoomLevel", minfo.getZoomLevelValue());
      map.putItem("viewPositionX", minfo.getViewPositionXValue());
      map.putItem("viewPositionY", minfo.getViewPositionYValue());
      dataCmd.put("data", map);

      command.addCommand(dataCmd);
   }
}
