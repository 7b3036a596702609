package fendato.analytic.composition.command;

/**
 * RefreshChartDataCommand is used to refresh the chart data on the client.
 *
 *
 */
public class RefreshChartDataCommand extends ViewsheetCommand {
}
