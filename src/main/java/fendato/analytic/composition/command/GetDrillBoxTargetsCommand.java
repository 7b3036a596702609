/*
 * Asset command that copies drill box target names, in order, into an ItemList stored under
 * "targets", which getData returns.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.util.ItemList;

public class GetDrillBoxTargetsCommand extends AssetCommand
	implements DataCommand
{
	/**
	 * Constructor.
	 */
	public GetDrillBoxTargetsCommand() {
	}
	
	/**
	 * Constructor.
	 */
	public GetDrillBoxTargetsCommand(String[] targets) {
		this();
		ItemList list = new ItemList("targets");
		
		// A null array is treated as empty, so the command still carries an empty "targets" list.
		for(int i = 0; targets != null && i < targets.length; i++) {
			list.addItem(targets[i]);
		}

		put("targets", list);
	}

	/**
	 * Gets the data.
	 */
	public Object getData() {
		return get("targets");
	}
}
