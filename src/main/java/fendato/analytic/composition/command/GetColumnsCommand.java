/*
 * Asset command that copies column names from an array, in order, into an ItemList stored under
 * "columns", which getData returns.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.util.ItemList;

/**
 * GetColumnsCommand, get the columns info.
 */
public class GetColumnsCommand extends AssetCommand implements DataCommand {
	/**
	 * Constructor.
	 */
	public GetColumnsCommand() {
	}
	
	/**
	 * Constructor.
	 */
	public GetColumnsCommand(String[] colsarr) {
		this();
		ItemList cols = new ItemList("columns");
		
		// A null array is treated as empty, so the command still carries an empty "columns" list.
		for(int i = 0; colsarr != null && i < colsarr.length; i++) {
			cols.addItem(colsarr[i]);
		}
		
		put("columns", cols);
	}

	/**
	 * Get the data.
	 */
	public Object getData() {
		return get("columns");
	}
}
