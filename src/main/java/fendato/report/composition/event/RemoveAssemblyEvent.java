package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.HashSet;
import java.util.Set;

/**
 * RemoveAssemblyEvent, base class for remove assembly event.
 */
public class RemoveAssemblyEvent extends WorksheetEvent {
   /**
    * Create empty RemoveAssemblyEvent.
    */
   public RemoveAssemblyEvent() {
   }

   /**
    * Create a RemoveAssemblyEvent.
    * @param names the names of assemblies to remove.
    */
   public RemoveAssemblyEvent(String[] names) {
      this();

      // Names are joined with "/" and process splits on "/", so a name must not itself contain
      // "/". For example, {"a", "b"} is stored as "a/b".
      StringBuffer buffer = new StringBuffer();

      // store the names
      for (int i = 0; i < names.length; i++) {
         buffer.append(i == 0 ? names[i] : "/" + names[i]);
      }

      put("names", buffer.toString());
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Remove Assembly");
   }

   /**
    * Get a list of assemblies changed by this event.
    * @return an array of assembly names.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event.
    */
   public void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      String names = (String) get("names");
      String[] anames = Tool.split(names, "/");
      // The set of every requested name is built before any removal, so each dependency check sees
      // the full request.
      Set<String> assemblies = new HashSet<>();

      for(int i = 0; i < anames.length; i++) {
         assemblies.add(anames[i]);
      }

      for (int i = 0; i < anames.length; i++) {
         Assembly assembly = ws.getAssembly(anames[i]);

         // Names not found in the worksheet are skipped without a message.
         if(assembly != null) {
            boolean dependent = AssetEventUtil.hasDependent(assembly, ws, assemblies);

            // A dependency blocks only this assembly. The rest are still processed, and each
            // blocked one adds its own message.
            if(dependent) {
               String err = Catalog.getCatalog().getString("assembly.remove.dependency");
               MessageCommand cmd = new MessageCommand(err);
               command.addCommand(cmd);
            }
            else {
               AssetEventUtil.removeAssembly(rws, assembly, command);
            }
         }
      }
   }
}
