/*
 * Fetches the data of one embedded table from the viewsheet's base worksheet and sends it in a
 * GetXEmbeddedTableCommand. The table name comes from the table property set by the constructor.
 * With no base worksheet, no read permission on it, or an assembly that is not an embedded table,
 * the command carries a null table. With no viewsheet, no command is sent.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetXEmbeddedTableCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.util.XEmbeddedTable;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

/**
 * Get the embedded data table.
 *
 */
public class GetXEmbeddedTableEvent extends ViewsheetEvent {
   public GetXEmbeddedTableEvent() {
   }

   public GetXEmbeddedTableEvent(String table) {
	   this();
	   put("table", table);
   }

   public String getName() {
      return Catalog.getCatalog().getString("Get Row Selection");
   }

   public boolean isUndoable() {
      return false;
   }

	public String[] getAssemblies() {
		return new String[0];
	}

	public void process(RuntimeViewsheet rvs, AssetCommand command) throws Exception {
        Viewsheet vs = rvs.getViewsheet();

		if(vs == null) {
	   		return;
		}
		
		XEmbeddedTable table = null;
		Worksheet ws = vs.getBaseWorksheet();
		
		if(ws != null && VSEventUtil.checkBaseWSPermission(vs, this, "r"))
        {
			// An unknown name gives null, which the cast lets through and the instanceof test then
			// rejects, leaving table null.
			TableAssembly assembly = (TableAssembly) ws.getAssembly(
				(String) get("table"));

			if(assembly instanceof EmbeddedTableAssembly) {
				table = VSEventUtil.getVSEmbeddedData((EmbeddedTableAssembly)
					assembly);
			}
		}
		
		GetXEmbeddedTableCommand cmd = new GetXEmbeddedTableCommand(table);
		command.addCommand(cmd);
	}
}
