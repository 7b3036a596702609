/*
 * Holds the SlideShow that other PPT writers reach through PPTContext. setUp creates it and only
 * logs a failure, leaving show null.
 */
package fendato.report.io.viewsheet.ppt;

import fendato.report.ReportLog;

import org.apache.poi.hslf.usermodel.SlideShow;

public class PPTExporter  implements PPTContext {
	public SlideShow getSlideShow() {
		return show;
	}

	public void setUp() {
		try {
			show = new SlideShow();
		} catch(Exception e) {
			ReportLog.print(e, ReportLog.ERROR);
		}
	}

	private SlideShow show = null;
}
