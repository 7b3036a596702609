package fendato.report.composition.event;

import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.VariableTable;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.VariableAssembly;
import fendato.uql.schema.UserVariable;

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
}
