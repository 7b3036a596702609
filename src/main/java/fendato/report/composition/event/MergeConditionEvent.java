/*
 * Attaches a named condition assembly to a bound table assembly, with the two assembly names kept
 * as the "from" and "to" event parameters. process looks both up in the worksheet and attaches the
 * condition only when the target is a BoundTableAssembly whose source info equals the condition's
 * attached source. In every other case a help command is queued instead. After a successful
 * attach, variables are refreshed first, and the data reload, target refresh and layout follow
 * only when that refresh returns false.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.HelpCommand;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.ConditionAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

/**
 * Handle the event that merges a condition assembly to
 * a bound table assembly.
 */
public class MergeConditionEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public MergeConditionEvent() {
      super();
   }

   /**
    * Constructor.
    * @param from condition assembly name.
    * @param to bound table assembly name.
    */
   public MergeConditionEvent(String from, String to) {
      this();
      put("from", from);
      put("to", to);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Apply Condition");
   }

   /**
    * Get the assembly name.
    */
   public String[] getAssemblies() {
      String to = (String) get("to");

      // An unset "to" yields an empty array rather than an array holding null.
      return to != null ? new String[] {to} : new String[0];
   }

   /**
    * Process the event stored in the parameters.
    */
   public void process(RuntimeWorksheet ws, AssetCommand cmd)
      throws Exception
   {
      Worksheet ws2 = ws.getWorksheet();
      String from = (String) get("from");
      String to = (String) get("to");
      Assembly fassembly = ws2.getAssembly(from);
      Assembly tassembly = ws2.getAssembly(to);
      boolean found = false;

      if(tassembly instanceof BoundTableAssembly) {
         BoundTableAssembly tableAssembly = (BoundTableAssembly) tassembly;
         // The cast is reached only once the target is a bound table, so "from" must then name a
         // ConditionAssembly or a ClassCastException is thrown.
         ConditionAssembly conditionAssembly = (ConditionAssembly) fassembly;

         // A condition built for a different source leaves found false, so nothing is attached and
         // only the help command is sent.
         if(tableAssembly.getSourceInfo().equals(conditionAssembly.getAttachedSource()))
         {
            tableAssembly.addConditionAssembly(conditionAssembly);
            found = true;
         }
      }

      if(!found) {
         cmd.addCommand(new HelpCommand("NamedCondtion"));
      }
      else {
         // The load, refresh and layout commands are queued here only when refreshVariables
         // returns false.
         if(!AssetEventUtil.refreshVariables(ws, to, cmd)) {
            AssetEventUtil.loadTableData(ws, to, true, true, cmd);
            AssetEventUtil.refreshAssembly(ws, to, true, cmd);
            AssetEventUtil.layout(ws, getID(), cmd);
         }
      }
   }
}
