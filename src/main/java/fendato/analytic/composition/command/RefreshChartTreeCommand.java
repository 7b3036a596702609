package fendato.analytic.composition.command;

/**
 * RefreshChartTreeCommand is used to refresh the chart tree on the client.
 *
 *
 */
public class RefreshChartTreeCommand extends ViewsheetCommand {
}
