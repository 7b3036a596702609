package fendato.report.io.viewsheet.ppt;

import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * This interface provides access to a PPT context.
 */
interface PPTContext {

	/**
	 * Returns the slide show that all exported content is written into.
	 */
	public SlideShow getSlideShow();
}
