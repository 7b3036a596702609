package fendato.analytic.composition.command;

/**
 * RefreshChartAestheticCommand is used to refresh the chart aesthetic on the client.
 *
 *
 */
public class RefreshChartAestheticCommand extends ViewsheetCommand {
}
