/*
 * Sets the iconized state of an assembly, either on the assembly itself or, when a parent composed
 * table is given and found, as that child's state inside the parent. After the change, the
 * affected assembly is redrawn on the client, which is the parent in the child case. Composed
 * tables are removed and created again; every case then gets a refresh, a data load and a layout.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.RemoveWSObjectCommand;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

public class IconizeAssemblyEvent extends WorksheetEvent {
   public IconizeAssemblyEvent() {
      super();
   }

   public IconizeAssemblyEvent(String name, String parent, boolean iconized) {
      this();

      put("name", name);
      put("parent", parent);
      // The flag is stored as "true" or "false", and process treats anything but "true" as false.
      put("iconized", "" + iconized);
   }

   public String getName() {
      return Catalog.getCatalog().getString("Set Iconized");
   }

   public String[] getAssemblies() {
      String name = (String) get("name");
      return name != null ? new String[] {name} : new String[0];
   }

   public void process(RuntimeWorksheet rws, AssetCommand commands)
       throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      String name = (String) get("name");
      String parent = (String) get("parent");
      boolean iconized = "true".equals(get("iconized"));
      WSAssembly assembly = (WSAssembly) ws.getAssembly(name);
      ComposedTableAssembly parentAssembly = null;

      // An unknown name ends the event with no change and no command.
      if(assembly == null) {
         return;
      }

      if(parent != null) {
         parentAssembly = (ComposedTableAssembly) ws.getAssembly(parent);
      }

      // A parent name that is not found falls back to setting the flag on the assembly itself;
      // when found, name and assembly switch to the parent so all commands below target it.
      if(parentAssembly != null) {
         parentAssembly.setIconized(name, iconized);
         name = parent;
         assembly = parentAssembly;
      }
      else {
         assembly.setIconized(iconized);
      }

      // Composed tables are removed and created again on the client; other assemblies only get the
      // refresh and load below.
      if(assembly instanceof ComposedTableAssembly) {
         commands.addCommand(new RemoveWSObjectCommand(name));
         AssetEventUtil.createAssembly(rws, assembly, commands);
      }

      AssetEventUtil.refreshAssembly(rws, name, false, commands);
      AssetEventUtil.loadTableData(rws, name, false, false, commands);
      AssetEventUtil.layout(rws, getID(), commands);
   }
}
