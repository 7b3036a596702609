/*
 * Lists the names of tables in the viewsheet's base worksheet and returns them in a
 * GetTablesCommand. The embedded property, "true" by default, chooses between embedded data
 * sources only and every table assembly; hidden assemblies are skipped in both cases. Without a
 * base worksheet or read permission on it, an empty list is sent. Without a viewsheet, nothing is
 * sent.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetTablesCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This event get the all tables from base worksheet.
 *
 */
public class GetTablesEvent extends ViewsheetEvent {
   public GetTablesEvent() {
      // The no-argument form lists embedded data tables only.
      this("true");
   }

   /**
    * false: all table assemblies are returned;
    * true: only embedded data tables are returned.
    */
   public GetTablesEvent(String embedded) {
      put("embedded", embedded);
   }

   public String getName() {
      return Catalog.getCatalog().getString("Get Embedded Tables");
   }

   public boolean isUndoable() {
      return false;
   }

	public String[] getAssemblies() {
	   return new String[0];
	}

	public void process(RuntimeViewsheet rvs, AssetCommand command) throws Exception {
	   Viewsheet vs = rvs.getViewsheet();
	   String[] tables;

	   if(vs == null) {
		  return;
	   }

	   Worksheet ws = vs.getBaseWorksheet();

	   if(ws == null ||
	      !VSEventUtil.checkBaseWSPermission(vs, this, "r"))
	   {
		  // An empty array still produces a command, so the client gets an empty list rather than
		  // no reply.
		  tables = new String[0];
	   }
	   else {
		   Assembly[] all = ws.getAssemblies();
		   List list = new ArrayList();
		   // Any value other than the exact string "true", null included, selects the
		   // table-assembly branch below.
		   String embedded = (String) get("embedded");

		   for(int i = 0; i < all.length; i++) {
			   if(!all[i].isVisible()) {
				   continue;
			   }

			   // only embedded data tables
			   if("true".equals(embedded)) {
				   if(VSEventUtil.isEmbeddedDataSource(all[i])) {
					   list.add(all[i]);
				   }
			   }
			   // data tables also show up in the table listing
			   else if(all[i] instanceof TableAssembly) {
				   TableAssembly _table = (TableAssembly) all[i];
				   list.add(all[i]);
			   }
		   }

		   // Names are ordered by VSEventUtil's worksheet comparator, not by the order of the
		   // worksheet's assembly array.
		   Collections.sort(list, new VSEventUtil.WSAssemblyComparator(ws));
		   tables = new String[list.size()];

		   for(int i = 0; i < list.size(); i++) {
			   tables[i] = ((Assembly)list.get(i)).getName();
		   }
	   }

	   GetTablesCommand cmd = new GetTablesCommand(tables);
	   command.addCommand(cmd);
	}
}
