/*
 * Asset command that stores one chart configuration under "chartconfig" and returns that same
 * object from getData, so the data seen by readers is the config the constructor received.
 */
package fendato.analytic.composition.command;

import fendato.report.chart.ChartConfig;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;

public class GetChartConfigCommand extends AssetCommand implements DataCommand {
	/**
	 * Constructor.
	 */
	public GetChartConfigCommand() {
	}
	
	/**
	 * Constructor.
	 */
	public GetChartConfigCommand(ChartConfig config) {
		this();
		put("chartconfig", config);
	}

	/**
	 * Get the data.
	 */
	public Object getData() {
		return get("chartconfig");
	}
}
