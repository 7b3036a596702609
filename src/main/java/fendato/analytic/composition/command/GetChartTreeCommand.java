/*
 * Asset command that holds a chart tree model, already rendered as a string, under "charttree" and
 * returns it unchanged from getData.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;

/**
 * GetChartTreeCommand, get chart cubes.
 */
public class GetChartTreeCommand extends AssetCommand implements DataCommand {
	/**
	 * Constructor.
	 */
	public GetChartTreeCommand() {
	}
	
	/**
	 * Constructor.
	 */
	public GetChartTreeCommand(String treemodel) {
		this();
		put("charttree", treemodel);
	}

	/**
	 * Get the data.
	 */
	public Object getData() {
		return get("charttree");
	}
}
