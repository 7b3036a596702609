/*
 * Replaces the join operator between two neighbouring tables of a concatenated table assembly,
 * then reloads that assembly's data and refreshes its view. The constructor stores the assembly
 * name, the two table names and the operator in the event's keyed values. process reads them back
 * and finds the adjacent pair in order. It installs a new operator at that position and always
 * ends by queueing a blank message command.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.asset.ConcatenatedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

/**
 * EditConcatenationTypeOverEvent save the type of a table vertical joining.
 */
public class EditConcatenationTypeOverEvent extends WorksheetEvent {
   /**
    * Create a new instance of EditConcatenationTypeOverEvent.
    */
   public EditConcatenationTypeOverEvent() {
   }

   /**
    * Create a new instance of EditConcatenationTypeOverEvent.
    */
   public EditConcatenationTypeOverEvent(String aname, String left, String right,
      TableAssemblyOperator.Operator type) {
      this();

      put("tname", aname);
      put("lname", left);
      put("rname", right);
      put("operator", type);
   }

   /**
    * Get the name of this event.
    * @return the name of this event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Edit Concatenation Type");
   }

   /**
    * Get the impacted assemblies.
    */
   @Override
   public String[] getAssemblies() {
      String aname = (String) get("tname");
      return aname != null ? new String[] { aname } : new String[0];
   }

   /**
    * Process this event.
    */
   @Override
   public void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception
   {
      final Worksheet ws = rws.getWorksheet();
      final String aname = (String) get("tname");
      final String lname = (String) get("lname");
      final String rname = (String) get("rname");
      final TableAssemblyOperator.Operator type = (TableAssemblyOperator.
         Operator) get("operator");

      ConcatenatedTableAssembly concat = (ConcatenatedTableAssembly)
         ws.getAssembly(aname);

      if(concat != null) {
         TableAssembly[] tables = concat.getTableAssemblies(false);

         // Stops one short of the end because each step compares table i with table i + 1, and
         // operator slot i sits between them. For tables A, B, C with lname B and rname C, the
         // match is at i = 1, so slot 1 is replaced. Order matters: lname C with rname B matches
         // nothing.
         for(int i = 0; i < tables.length - 1; i++) {
            if(lname.equals(tables[i].getName()) &&
               rname.equals(tables[i + 1].getName()))
            {
               // A fresh operator holding only the chosen type replaces whatever the slot held
               // before. The break leaves any later pair with the same names untouched.
               TableAssemblyOperator op = new TableAssemblyOperator();
               op.addOperator(type);
               concat.setOperator(i, op);
               break;
            }
         }

         // Runs even when no pair matched, so the data is reloaded without any operator change.
         AssetEventUtil.loadTableData(rws, aname, true, true, command);
         AssetEventUtil.refreshAssembly(rws, aname, true, command);
      }

      command.addCommand(new MessageCommand("", 0));
   }
}
