/*
 * Asset command that carries one ColumnSelection under the "selection" key and returns it from
 * getData, with no copying or conversion between the constructor and the getter.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.uql.ColumnSelection;

public class GetColumnSelectionCommand extends AssetCommand
	implements DataCommand
{
	/**
	 * Constructor.
	 */
	public GetColumnSelectionCommand() {
	}
	
	/**
	 * Constructor.
	 */
	public GetColumnSelectionCommand(ColumnSelection selection) {
		this();
		put("selection", selection);
	}

	/**
	 * Gets the data.
	 */
	public Object getData() {
		return get("selection");
	}
}
