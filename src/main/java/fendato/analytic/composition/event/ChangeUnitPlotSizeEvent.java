/*
 * Scales a chart's unit plot width or height up or down by ten percent and reprocesses the chart.
 * The two constructor flags are stored as strings and parsed back in process. process multiplies
 * the chosen ratio into the chart info and marks only the changed dimension as increased. It then
 * refreshes the assembly and runs the change list for the chart named by "name".
 */
package fendato.analytic.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.util.Catalog;

/**
 * This event class will handle the changing of unit plot width/height.
 *
 * @hidden
 */
public class ChangeUnitPlotSizeEvent extends ChartEvent {
	public ChangeUnitPlotSizeEvent() {
	}

	public ChangeUnitPlotSizeEvent(boolean isIncrement, boolean isWidthChanged) {
		this();
		put("isIncrement", isIncrement + "");
		put("isWidthChanged", isWidthChanged + "");
	}

	@Override
	public String getName() {
		return Catalog.getCatalog().getString(
			"Change unit plot size");
	}

	/**
	 * Get the assembly.
	 */
	@Override
	public String[] getAssemblies() {
		String name = (String)get("name");
		return name != null ? new String[] {name} : new String[0];
	}

	/**
	 * Process the event.
	 */
	@Override
	public void process(RuntimeViewsheet rvs, AssetCommand cmd)
		throws Exception
	{
		// A missing value reads as false, so an event with neither flag set shrinks the height.
		boolean isIncrement = "true".equalsIgnoreCase((String)get("isIncrement"));
		boolean isWidthChanged = "true".equalsIgnoreCase((String)get("isWidthChanged"));
		String name = (String)get("name");
		Viewsheet viewsheet = rvs.getViewsheet();

		if(viewsheet == null) {
			return;
		}

		ChartVSAssembly assembly =
			(ChartVSAssembly)viewsheet.getAssembly(name);

		// A name that matches no assembly makes the event do nothing, without logging.
		if(assembly != null) {
			ChartVSAssemblyInfo info =
				(ChartVSAssemblyInfo)assembly.getVSAssemblyInfo();
			VSChartInfo cinfo = info.getVSChartInfo();
			// The two factors do not cancel: a ratio of 1.0 grows to 1.1 and then shrinks to 0.99,
			// so alternating steps drift downward.
			double ratio = isIncrement ? 1.1 : 0.9;

			if(isWidthChanged) {
				cinfo.setUnitWidthRatio(cinfo.getUnitWidthRatio() * ratio);

				if(isIncrement) {
					cinfo.setUnitWidthIncreased(true);
				}
				else {
					cinfo.setUnitWidthIncreased(false);
				}

				// Clearing the other dimension's flag leaves at most one of the two increased
				// flags true after this event.
				cinfo.setUnitHeightIncreased(false);
			}
			else {
				cinfo.setUnitHeightRatio(cinfo.getUnitHeightRatio() * ratio);

				if(isIncrement) {
					cinfo.setUnitHeightIncreased(true);
				}
				else {
					cinfo.setUnitHeightIncreased(false);
				}

				cinfo.setUnitWidthIncreased(false);
			}

			// Bit 4 is added to whatever status setVSAssemblyInfo returns, so processChange always
			// receives it.
			int status = assembly.setVSAssemblyInfo(info) | 4;

			ViewsheetSandbox box = rvs.getViewsheetSandbox();
			box.updateAssembly(assembly.getAbsoluteName());
			VSEventUtil.refreshVSAssembly(rvs, assembly, cmd);

			ChangedAssemblyList clist = createList(
				false, this, cmd, rvs, getLinkURI());
			box.processChange(name, status, clist);
			VSEventUtil.execute(rvs, this, name, getLinkURI(), clist, cmd, true);
		}
	}
}
