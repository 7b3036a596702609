/*
 * Sends the client an EditVariableCommand: with a variable name it carries a clone of that
 * variable assembly's variable, and with none it is sent empty. It only reads the worksheet, which
 * fits its not being undoable.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.EditVariableCommand;
import fendato.uql.asset.AssetVariable;
import fendato.uql.asset.VariableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

public class EditVariableEvent extends WorksheetEvent {
   public EditVariableEvent() {
      super();
   }

   public EditVariableEvent(String variableName) {
      this();

      put("variablename", variableName);
   }

   public String getName() {
      return Catalog.getCatalog().getString("Edit Variable");
   }

   public boolean isUndoable() {
      return false;
   }

   public String[] getAssemblies() {
      return new String[0];
   }

   public void process(RuntimeWorksheet rws, AssetCommand commands)
       throws Exception {
      Worksheet ws = rws.getWorksheet();
      String name = (String) get("variablename");
      AssetVariable var = null;

      // The name must belong to a variable assembly; any other assembly fails the cast and a
      // missing one fails on getVariable.
      if(name != null) {
	 VariableAssembly assembly = (VariableAssembly)
	    ws.getAssembly(name);

	 // A clone goes into the command, so the command does not hold the assembly's own variable
	 // object.
	 var = (AssetVariable) assembly.getVariable().clone();

	 commands.addCommand(new EditVariableCommand(name, var));
      }
      else {
	 commands.addCommand(new EditVariableCommand());
      }
   }
}
