/*
 * Replaces one column of a table with a column built from a range reference, keeping the old
 * column's data type. process finds the column's position in the table's selection and writes the
 * new ColumnRef into that slot. It then reloads data, refreshes the table, and adds a help command
 * and an empty message command. A missing table ends processing without any commands.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.HelpCommand;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.DataRef;
import fendato.util.Catalog;

/**
 * Represents editing the range of a table column.
 */
public class EditTableDataOptionEvent extends WorksheetEvent {
    public EditTableDataOptionEvent() {
	super();
    }

    /**
     * Create a edit table data option event.
     */
    public EditTableDataOptionEvent(String name, ColumnRef column, DataRef rangeRef) {
	this();

	put("tname", name);
	put("column", column);
	put("rangeref", rangeRef);
    }

    /**
     * Get the name of the event.
     */
    public String getName() {
        return Catalog.getCatalog().getString("Edit Column Range");
    }

    public String[] getAssemblies() {
	return new String[0];
    }

    public void process(RuntimeWorksheet rws, AssetCommand cmd)
	throws Exception {
	Worksheet ws = rws.getWorksheet();
	String name = (String) get("tname");
	TableAssembly table = (TableAssembly) ws.getAssembly(name);

	if(table == null)
	    return;

	ColumnSelection columns = table.getColumnSelection();
	ColumnRef column = (ColumnRef) get("column");
	// The slot is found by matching the stored column in the current selection, so the new column
	// takes the old one's place and the column order is kept.
	int index = columns.indexOfAttribute(column);
	DataRef rangeRef = (DataRef) get("rangeref");
	ColumnRef newRef = new ColumnRef(rangeRef);

	// Copies the old column's data type onto the new reference, so the column keeps its type even
	// though its source is now rangeRef.
	newRef.setDataType(column.getDataType());
	columns.setAttribute(index, newRef);
	AssetEventUtil.loadTableData(rws, name, true, true, cmd);
	AssetEventUtil.refreshAssembly(rws, name, true, cmd);
	// The help command is added after the reload and refresh, ahead of the closing empty message.
	cmd.addCommand(new HelpCommand("Data Option", 7, false));
	cmd.addCommand(new MessageCommand("", 0));
    }
}
