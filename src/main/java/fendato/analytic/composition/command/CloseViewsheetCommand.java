/*
 * Viewsheet command that carries the asset entry to close, stored under the "entry" key.
 */
package fendato.analytic.composition.command;

import fendato.uql.asset.AssetEntry;

public class CloseViewsheetCommand extends ViewsheetCommand {
	/**
	 * Constructor.
	 */
	public CloseViewsheetCommand() {
	}
	
	/**
	 * Constructor.
	 */
	public CloseViewsheetCommand(AssetEntry entry) {
		put("entry", entry);
	}
}
