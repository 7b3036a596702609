package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.LoadTableLensCountCommand;
import fendato.report.ReportLog;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.VSTableLens;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.asset.ConfirmException;
import fendato.util.Catalog;

/**
 * LoadTableLensCountEvent is used to send the count of available rows
 * at the start for scrolling table.
 */
public class LoadTableLensCountEvent extends ViewsheetEvent {

   /**
    * Process the event.
    */
   public static void processEvent(RuntimeViewsheet rvs, String name,
                                   AssetCommand command)
      throws Exception
   {
      try {
         ViewsheetSandbox box = rvs.getViewsheetSandbox();
         String vname = name;
         // A "D_" prefix marks a placeholder. It is stripped for the lookup, but the original name
         // is sent back in the command.
         boolean placeholder = vname.startsWith("D_");

         if(placeholder) {
            vname = vname.substring("D_".length());
         }

         VSTableLens assembly = box.getVSTableLens(vname, placeholder);

         if(assembly == null) {
            return;
         }

         int rcount = assembly.getRowCount();

         if(rcount < 0) { // don't have the total count
            // A negative count -n-1 means n rows are known so far. For example, -101 means 100
            // rows, so rows up to 600 are requested.
            assembly.moreRows(-rcount - 1 + 500); // make sure enough rows were fetched
         }
         else {
            // A known count also fetches 500 more, e.g. 100 rows asks moreRows(600).
            assembly.moreRows(rcount + 500); // make sure enough rows were fetched
         }

         rcount = assembly.getRowCount();
         // After fetching, a count that is still negative is decoded the same way and clamped to
         // at least 0. totalRows is true in that case, and the command receives its negation.
         boolean totalRows = rcount < 0;
         rcount = Math.max(0, totalRows ? -rcount - 1 : rcount);

         if(!totalRows && (rvs.isPreview() || rvs.isViewer())) {
            VSEventUtil.addWarningTextCommand(assembly, rvs, command);
         }

         command.addCommand(new LoadTableLensCountCommand(name, rcount, !totalRows));
      }
      catch(ConfirmException ex) {
         throw ex;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         command.addCommand(new MessageCommand(ex, MessageCommand.ERROR));
      }
   }

   /**
    * Default constructor.
    */
   public LoadTableLensCountEvent() {
      super();
   }

   /**
    * Constructor.
    */
   public LoadTableLensCountEvent(String name) {
      this();
      put("name", name);
   }

   /**
    * Returns a name representing this event class.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Load Table Lens Count");
   }

   /**
    * Indicates this event is not undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * The request does not affect any assemblies. If check assemblies
    * at the server, Loading this event will be impacted.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      processEvent(rvs, (String) get("name"), command);
   }
}
