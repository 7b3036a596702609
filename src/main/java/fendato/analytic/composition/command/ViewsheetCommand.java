package fendato.analytic.composition.command;

import fendato.report.composition.command.GridCommand;

/**
 * ViewsheetCommand is a generic command class used by the client
 * thin component to send event related commands to the client.
 *
 */
public class ViewsheetCommand extends GridCommand {
}
