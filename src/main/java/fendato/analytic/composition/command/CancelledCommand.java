/*
 * Viewsheet command that carries only the name given to its constructor, stored under "name".
 */
package fendato.analytic.composition.command;

public class CancelledCommand extends ViewsheetCommand {
	/**
	 * Constructor.
	 */
	public CancelledCommand() {
	}
	
	/**
	 * Constructor.
	 */
	public CancelledCommand(String name) {
		put("name", name);
	}
}
