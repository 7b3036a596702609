package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.ReportLog;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.asset.Assembly;
import fendato.uql.viewsheet.ColumnNotFoundException;
import fendato.uql.viewsheet.TabVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.Tool;

/**
 * The remove assembly event for viewsheets.
 */
public class RemoveVSAssemblyEvent extends ViewsheetEvent {
   /**
    * Create a new instance of RemoveVSAssembly.
    */
   public RemoveVSAssemblyEvent() {
      super();
   }

   /**
    * Create a new instance of RemoveVSAssembly.
    * @param name the string array assembly.
    */
   public RemoveVSAssemblyEvent(String[] name) {
      this();

      // Names are joined with "/", so {"a", "b"} is stored as "a/b". Process splits on "/" again,
      // so a name containing "/" would come back as two names.
      StringBuffer cbuf = new StringBuffer();

      for(int i = 0; i < name.length; i++) {
         cbuf.append(i == 0 ? name[i] : "/" + name[i]);
      }

      put("names", cbuf.toString());
   }

   /**
    * Create a new instance of RemoveVSAssembly.
    * @param name the string array assembly.
    * @param diffPane true to remove assemblies from the different pane's.
    */
   public RemoveVSAssemblyEvent(String[] name, boolean diffPane) {
      this(name);

      if(diffPane) {
         // This is stored only when true. Process treats a missing value as false.
         put("diffPane", diffPane + "");
      }
   }

   /**
    * Get the name of the event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Remove Assembly");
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
      return null;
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

      String name = (String) get("names");
      String diffPaneString = (String) get("diffPane");
      boolean diffPane = diffPaneString == null ? false :
          "true".equals(diffPaneString);
      String[] tableNames = Tool.split(name, "/");

      for(int i = 0; i < tableNames.length; i++) {
         Assembly assembly = vs.getAssembly(tableNames[i]);

         // Names no longer found in the viewsheet are skipped.
         if(assembly != null) {
            // A ColumnNotFoundException is only logged, so the remaining assemblies are still
            // removed.
            try {
               VSEventUtil.removeVSAssembly(rvs, this, getID(), getLinkURI(),
                                (VSAssembly) assembly, cmd, false);
            }
            catch(ColumnNotFoundException e) {
               ReportLog.print(e, ReportLog.DEBUG);
            }

            // With diffPane, the children of a removed tab are removed as well. The child list is
            // read from the tab object fetched before its removal. These removals are outside the
            // try, so their exceptions propagate.
            if(diffPane && assembly instanceof TabVSAssembly) {
               String[] nams = ((TabVSAssembly) assembly).getAssemblies();

               for(int j = 0; j < nams.length; j++) {
                  VSAssembly vassembly = (VSAssembly) vs.getAssembly(nams[j]);
                  VSEventUtil.removeVSAssembly(rvs, this, getID(), getLinkURI(),
                                   vassembly, cmd, false);
               }
            }
         }
      }

      // Layout runs once, after all removals.
      VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(), cmd);
   }
}
