/*
 * Applies a finished sort edit. process sets the stored sort info on the named table, reloads its
 * data, refreshes the assembly and adds an empty message command. The assembly is cast to
 * TableAssembly and used directly, so the name must refer to a table in the worksheet.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.asset.SortInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

public class EditSortInfoOverEvent extends WorksheetEvent {
   /**
    * Create a edit table sort info event.
    */
   public EditSortInfoOverEvent() {
      super();
   }

    /**
     * Create a edit table sort info event.
     */
    public EditSortInfoOverEvent(String name, SortInfo info) {
	this();

	put("name", name);
	put("sortinfo", info);
    }

    /**
     * Get the name of the event.
     */
    public String getName() {
        return Catalog.getCatalog().getString("Edit Sorting");
    }

    public String[] getAssemblies() {
	String name = (String) get("name");

	return (name == null) ? new String[0] : new String[] {name};
    }

    public void process(RuntimeWorksheet rws, AssetCommand cmd)
	throws Exception {
	Worksheet ws = rws.getWorksheet();
	String name = (String) get("name");
	SortInfo info = (SortInfo) get("sortinfo");
	TableAssembly table = (TableAssembly) ws.getAssembly(name);

	// The stored object is handed to the table and replaces its previous sort info, before any
	// data is reloaded.
	table.setSortInfo(info);
	// The data reload comes before the refresh, as in the other table edit events.
	AssetEventUtil.loadTableData(rws, name, true, true, cmd);
	AssetEventUtil.refreshAssembly(rws, name, true, cmd);
	cmd.addCommand(new MessageCommand("", 0));
    }
}
