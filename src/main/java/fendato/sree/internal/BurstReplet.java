package fendato.sree.internal;

import fendato.report.ReportSheet;
import fendato.report.StyleConstants;
import fendato.report.StyleSheet;
import fendato.report.internal.TextElementDef;
import fendato.sree.BasicReplet;
import fendato.sree.RepletCommand;
import fendato.sree.RepletException;
import fendato.sree.RepletRequest;
import fendato.sree.SreeLog;
import fendato.sree.event.RequestEvent;
import fendato.uql.VariableTable;
import fendato.util.Catalog;

import java.io.File;
import java.util.EventObject;

/**
 * BurstReplet, this is a replet to present the precreated report.
 *
 */
public class BurstReplet extends BasicReplet {
	/**
	 * Constructor.
	 */
	public BurstReplet(File srbfile) {
		super();

		this.srbfile = srbfile;
	}

	/**
	 * Get the burst file.
	 */
	public File getBurstFile() {
		return srbfile;
	}

	/**
	 * Replet initialization. Override this method to perform some
	 * operation when the Replet is first created.
	 * @param context replet request.
	 */
	public void init(RepletRequest context) throws RepletException {
		try {
			// The merged report for this principal is built once here, when the replet is created.
			report = BurstManager.getBurstManager().open(
				srbfile, getPrincipal());

			// When no partition matches, a one-line report with a message is shown instead, so
			// page setup below always has a report.
			if(report == null) {
				StyleSheet rep = new StyleSheet();
				int idx = rep.addText(Catalog.getCatalog(getPrincipal()).
									  getString("No data available!"));
				TextElementDef textElement = (TextElementDef)rep.getElement(idx);
			
				textElement.setAlignment(StyleConstants.H_CENTER);
				report = rep;
			}
			
			setOrientation(report.getOrientation());
			setPageSize(report.getPageSize());
		}
		catch(RepletException ex) {
			throw ex;
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			throw new RepletException(ex.toString());
		}
	}

	/**
	 * Execute data queries to get data.
	 * @param report report sheet to be executed.
	 * @param ctx variable table same as the 'ctx' parameter in init.
	 */
	public void execute(ReportSheet report, VariableTable ctx) {
	}

	/**
	 * Create report, get the report prepaired.
	 * Override this method to perform logic during report generation.
	 */
	public ReportSheet createReport(RepletRequest context) {
		// Returns the report prepared in init; its data comes from the burst file, so execute has
		// nothing to run.
		return this.report;
	}

	public ReportSheet getReport() {
		return report;
	}

	public void setReport(ReportSheet report) {
		this.report = report;
	}

	/**
	 * Handle browser events. When an event is fired from the browser
	 * this method is called. You can implement the RepletEventListerner
	 * interface or extend from LocalRepletEventListener interface
	 * to terminate the JavaScript propagation.
	 * @param event event performed.
	 */
	public RepletCommand handleEvent(EventObject event) {
		// Request events are answered with a status message; all other events are ignored.
		if(event instanceof RequestEvent) {
			return RepletCommand.showStatus(
				"Form is not supported in archived reports");
		}

		return null;
	}

	private ReportSheet report;
	private File srbfile;
}
