/*
 * Answers a highlight request by sending the sender's data path, row, column and assembly info
 * back in a HighlightCommand. The command also carries the names of all variables in the sandbox's
 * variable table. Nothing in the viewsheet is changed.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.HighlightCommand;
import fendato.report.TableDataPath;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.util.Catalog;
import fendato.util.ItemList;

import java.util.Enumeration;

public class HighlightEvent extends ViewsheetEvent {
   public HighlightEvent() {
   }

   public String[] getAssemblies() {
      return new String[0];
   }

   public boolean isUndoable() {
      return false;
   }

   public String getName() {
      return Catalog.getCatalog().getString("Highlight");
   }

   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      // The values are passed on as the sender put them, with no checks, so any of them may be
      // null in the command.
      TableDataPath path = (TableDataPath) get("dpath");
      String row = (String) get("row");
      String col = (String) get("col");
      VSAssemblyInfo info = (VSAssemblyInfo) get("info");
      // collect the names of the defined variables
      Enumeration vnames = rvs.getViewsheetSandbox().getVariableTable().keys();
      ItemList defined = new ItemList();
      while(vnames.hasMoreElements() ) {
         defined.addItem(vnames.nextElement() );
      }

      HighlightCommand comm = new HighlightCommand();
      comm.put("info", info);
      comm.put("row", row);
      comm.put("col", col);
      comm.put("dpath", path);
      comm.put("variables", defined);
      command.addCommand(comm);
   }
}
