package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.command.RenameWSObjectCommand;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

/**
 * Rename an assembly of a worksheet; the tables composed of it follow the
 * new name.
 */
public class RenameAssemblyEvent extends WorksheetEvent {
   /**
    * Create an empty event.
    */
   public RenameAssemblyEvent() {
   }

   /**
    * Create an event renaming an assembly.
    * @param oname the old name.
    * @param nname the new name.
    */
   public RenameAssemblyEvent(String oname, String nname) {
      this();
      put("oname", oname);
      put("nname", nname);
   }

   /**
    * Get the short description of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Rename Assembly");
   }

   /**
    * Get the assemblies the event changes.
    */
   public String[] getAssemblies() {
      return new String[] {(String) get("oname")};
   }

   /**
    * Rename the assembly, unless another assembly has the new name.
    */
   public void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      String oname = (String) get("oname");
      String nname = (String) get("nname");
      Assembly assembly = ws.getAssembly(oname);

      if(!(assembly instanceof WSAssembly) || nname == null ||
         nname.equals(oname))
      {
         return;
      }

      if(ws.getAssembly(nname) != null) {
         command.addCommand(new MessageCommand(Catalog.getCatalog().getString(
            "Duplicate name: {0}", nname)));
         return;
      }

      ((WSAssembly) assembly).getInfo().setName(nname);
      Assembly[] assemblies = ws.getAssemblies();

      for(int i = 0; i < assemblies.length; i++) {
         if(assemblies[i] instanceof ComposedTableAssembly) {
            ((ComposedTableAssembly) assemblies[i]).renameDepended(oname, nname);
         }
      }

      RenameWSObjectCommand cmd = new RenameWSObjectCommand(oname, nname);
      cmd.setID(getID());
      command.addCommand(cmd);
   }
}
