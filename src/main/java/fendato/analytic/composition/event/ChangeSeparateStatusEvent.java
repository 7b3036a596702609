/*
 * Toggles a chart assembly between one combined graph and separate graphs, then pushes the change
 * through the sandbox. process looks up the chart by the "name" parameter and flips the separate
 * flag on its chart info. It then calls fixAxisProperties to move axis label color, font and
 * rotation between the shared axis descriptor and the aggregate fields. Next it refreshes the
 * assembly and builds commands by comparing a pre-change clone with the live info, clearing any
 * brush selection when that comparison reports a change. The viewsheet brush is set only while the
 * change list runs and is reset in a finally block.
 */
package fendato.analytic.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.sree.SreeLog;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.TextFormat;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.graph.VSSelection;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.util.Catalog;

import java.awt.Color;
import java.awt.Font;

/**
 * Event to change the status of the chart. Change between combine and
 * separate charts.
 *
 * @hidden
 */
public class ChangeSeparateStatusEvent extends ChartEvent {
	public ChangeSeparateStatusEvent() {
	}

	/**
	 * Constructor.
	 */
	public ChangeSeparateStatusEvent(String vname) {
		this();
		put("name", vname);
	}

	@Override
	public String getName() {
		return Catalog.getCatalog().getString(
			"Change Chart Separate Status");
	}

	/**
	 * Get the assembly.
	 */
	@Override
	public String[] getAssemblies() {
		String name = (String)get("name");
		// An event without a name reports an empty array rather than one holding null.
		return name != null ? new String[] {name} : new String[0];
	}

	/**
	 * Process the event.
	 */
	@Override
	public void process(RuntimeViewsheet rvs, AssetCommand cmd)
		throws Exception
	{
		Viewsheet viewsheet = rvs.getViewsheet();

		if(viewsheet == null) {
			return;
		}

		String name = (String)get("name");
		ChartVSAssembly assembly =
				(ChartVSAssembly)viewsheet.getAssembly(name);
		ViewsheetSandbox box = rvs.getViewsheetSandbox();

		if(assembly == null) {
			// A missing chart is only logged at debug level, and the event ends without changing
			// anything.
			SreeLog.print(Catalog.getCatalog().getString("common.composition.assemblyMissing",
				name), SreeLog.DEBUG);
			return;
		}

		Viewsheet local = assembly.getViewsheet();
		String table = assembly.getTableName();
		// Cloned before the toggle so createCommands can compare the old state with the mutated
		// live info, and so the brush selection read below is the one in effect before the change.
		ChartVSAssemblyInfo oinfo =
			(ChartVSAssemblyInfo) assembly.getVSAssemblyInfo().clone();
		ChartVSAssemblyInfo info =
			(ChartVSAssemblyInfo) assembly.getVSAssemblyInfo();
		int status = 0;

		VSChartInfo cinfo = info.getVSChartInfo();
		// toggle between combined and separated graphs
		cinfo.setSeparateGraph(!cinfo.isSeparatedGraph());
		// Reads the flag back after toggling so the label formats follow the new mode.
		fixAxisProperties(cinfo, cinfo.isSeparatedGraph());

		box.updateAssembly(assembly.getAbsoluteName());
		VSEventUtil.refreshVSAssembly(rvs, assembly, cmd);

		status |= createCommands(oinfo, info, cmd);

		// Bit 1 of the status from createCommands decides whether an existing brush selection is
		// cleared.
		boolean change = (status & 1) == 1;
		VSSelection selection = oinfo.getBrushSelection();

		if(change && table != null && selection != null &&
			!selection.isEmpty())
		{
			// clear selection on chart change
			status |= assembly.setBrushSelection(null);
			// Registers the chart as brush source for its table while the change is processed; the
			// finally block resets this even if processing throws.
			local.setBrush(table, assembly);
		}

		try {
			ChangedAssemblyList clist = createList(true, this, cmd, rvs, getLinkURI());
			box.processChange(name, status, clist);
			VSEventUtil.execute(rvs, this, name, getLinkURI(), clist, cmd, true);
		}
		finally {
			local.setBrush(table, null);
		}
	}

	/**
	 * Fix the axis label settings.
	 */
	private void fixAxisProperties(VSChartInfo cinfo, boolean isSeparate) {
		// When separating, the shared label format is the source, copied onto each aggregate on
		// the Y axis, or onto those on the X axis when no Y field is an aggregate.
		if(isSeparate) {
			TextFormat tone = cinfo.getAxisDescriptor().getAxisLabelTextFormat();
			Color tcolor = tone.getColor();
			Font tfont = tone.getFont();
			Number rotation = tone.getRotation();
			// copy the shared axis label format to every y aggregate
			boolean found = false;

			for(int i = 0; i < cinfo.getYFieldCount(); i++) {
				if(cinfo.getYField(i) instanceof VSChartAggregateRef) {
					VSChartAggregateRef ref =
							(VSChartAggregateRef) cinfo.getYField(i);
					TextFormat ttwo = ref.getAxisDescriptor().getAxisLabelTextFormat();
					// New Color and Font objects are built from the shared values, so each
					// aggregate gets its own instances instead of the shared descriptor's.
					ttwo.setColor(new Color(tcolor.getRGB()));
					ttwo.setFont(new Font(tfont.getName(), tfont.getStyle(), tfont.getSize()));
					ttwo.setRotation(rotation);
					found = true;
				}
			}

			// fall back to the x aggregates when no y aggregate was found
			if(found) {
				return;
			}

			for(int i = 0; i < cinfo.getXFieldCount(); i++) {
				if(cinfo.getXField(i) instanceof VSChartAggregateRef) {
					VSChartAggregateRef ref =
							(VSChartAggregateRef) cinfo.getXField(i);
					TextFormat ttwo = ref.getAxisDescriptor().getAxisLabelTextFormat();
					ttwo.setColor(new Color(tcolor.getRGB()));
					ttwo.setFont(new Font(tfont.getName(), tfont.getStyle(), tfont.getSize()));
					ttwo.setRotation(rotation);
				}
			}
		}
		else {
			// When combining, the copy runs the other way: the first aggregate found, checking Y
			// fields before X fields, supplies the shared format and the method returns at once,
			// so later aggregates' formats are ignored.
			for(int i = 0; i < cinfo.getYFieldCount(); i++) {
				if(cinfo.getYField(i) instanceof VSChartAggregateRef) {
					VSChartAggregateRef ref =
							(VSChartAggregateRef) cinfo.getYField(i);
					TextFormat ttwo = ref.getAxisDescriptor().getAxisLabelTextFormat();
					TextFormat tone =
							cinfo.getAxisDescriptor().getAxisLabelTextFormat();

					// only the first y aggregate is copied to the shared format
					tone.setColor(new Color(ttwo.getColor().getRGB()));
						tone.setRotation(ttwo.getRotation());
						tone.setFont(new Font(
							ttwo.getFont().getName(), ttwo.getFont().getStyle(),
							ttwo.getFont().getSize()));
					return;
				}
			}

			// Reached only when no Y field is an aggregate; if no X field is one either, the
			// shared format is left unchanged.
			for(int i = 0; i < cinfo.getXFieldCount(); i++) {
				if(cinfo.getXField(i) instanceof VSChartAggregateRef) {
					VSChartAggregateRef ref =
							(VSChartAggregateRef) cinfo.getXField(i);
					TextFormat ttwo = ref.getAxisDescriptor().getAxisLabelTextFormat();
					TextFormat tone =
							cinfo.getAxisDescriptor().getAxisLabelTextFormat();
					tone.setColor(new Color(ttwo.getColor().getRGB()));
					tone.setRotation(ttwo.getRotation());
					tone.setFont(new Font(
						ttwo.getFont().getName(), ttwo.getFont().getStyle(),
						ttwo.getFont().getSize()));
					return;
				}
			}
		}
	}
}
