package fendato.analytic.composition.command;

/**
 * HighlightCommand is used for highlighting data.
 *
 *
 */
public class HighlightCommand extends ViewsheetCommand {
}
