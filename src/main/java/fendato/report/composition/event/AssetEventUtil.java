package fendato.report.composition.event;

import fendato.report.composition.RuntimeSheet;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.WorksheetService;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.VariableTable;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.VariableAssembly;
import fendato.uql.schema.UserVariable;
import fendato.util.Catalog;

import java.security.Principal;
import java.util.Vector;

/**
 * Utilities of the worksheet events.
 */
public class AssetEventUtil {
   /**
    * Get the variables a worksheet asks the user for when it runs: a copy of
    * the variable of each of its variable assemblies that has no value yet.
    * @param box the sandbox running the worksheet.
    * @param vars the values already given, or null.
    * @return the variables to ask for.
    */
   public static UserVariable[] executeVariables(AssetQuerySandbox box, VariableTable vars)
      throws Exception
   {
      Assembly[] assemblies = box.getWorksheet().getAssemblies();
      Vector list = new Vector();

      for(int i = 0; i < assemblies.length; i++) {
         if(!(assemblies[i] instanceof VariableAssembly)) {
            continue;
         }

         UserVariable var = ((VariableAssembly) assemblies[i]).getVariable();

         if(var != null && (vars == null || vars.get(var.getName()) == null)) {
            list.add(var.clone());
         }
      }

      UserVariable[] arr = new UserVariable[list.size()];
      list.copyInto(arr);
      return arr;
   }

   /**
    * Get the query mode a worksheet table shows its data in: the runtime
    * mode for a table run as its users see it, the live mode for a table
    * showing its live data, else the meta data mode.
    * @param table the table.
    */
   public static int getMode(TableAssembly table) {
      return table.isRuntime() ? RUNTIME_MODE :
         (table.isLiveData() ? LIVE_MODE : META_MODE);
   }

   /**
    * Check if a worksheet is used by a viewsheet that runs as its users see
    * it (in the viewer or a preview).
    * @param vid the id of the runtime viewsheet, or null if none.
    * @param user the user.
    * @param engine the engine holding the runtime sheets.
    */
   public static boolean isRuntime(String vid, Principal user,
                                   WorksheetService engine)
      throws Exception
   {
      RuntimeSheet sheet = vid == null || engine == null ?
         null : engine.getSheet(vid, user);
      return sheet instanceof RuntimeViewsheet &&
         ((RuntimeViewsheet) sheet).isRuntime();
   }

   /**
    * Get the message telling that a table shows only some of its rows, when
    * its row count reached the table's row limit.
    * @param table the table.
    * @param rows the count of the rows shown.
    * @return the message, or null if the limit was not reached.
    */
   public static String getExceededMsg(TableAssembly table, int rows) {
      int max = table.getMaxRows();

      if(max <= 0 || rows < max) {
         return null;
      }

      return Catalog.getCatalog().getString(
         "The table shows only its first {0} rows.", Integer.valueOf(max));
   }

   /**
    * Get the object type of an asset entry, as audit records name it.
    * @param entry the entry.
    */
   public static String getObjectType(AssetEntry entry) {
      switch(entry.getType()) {
      case WORKSHEET:
         return "worksheet";
      case VIEWSHEET:
         return "viewsheet";
      default:
         return "folder";
      }
   }

   /**
    * The query mode of meta data.
    */
   private static final int META_MODE = 1;
   /**
    * The query mode of live data.
    */
   private static final int LIVE_MODE = 0;
   /**
    * The query mode of data as the users see it.
    */
   private static final int RUNTIME_MODE = 4;
   /**
    * The entry types of a worksheet and a viewsheet.
    */
   private static final int WORKSHEET = 2;
   private static final int VIEWSHEET = 128;
}
