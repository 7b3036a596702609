/*
 * Builds the workbook and a color helper tied to its custom palette; setUp must run first, as
 * getWorkbook and getColorHelper return null until then.
 */
package fendato.report.io.viewsheet.excel;

import org.apache.poi.hssf.model.Workbook;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Excel exporter base. It provide low level excel related features for use.
 *
 */
public class ExcelExporter implements ExcelContext {
	public HSSFWorkbook getWorkbook() {
		return book;
	}

	public ExcelColorHelper getColorHelper() {
		return colorHelper;
	}

	public boolean setUp() {
		Workbook wb = Workbook.createWorkbook();
		book = new AdvHSSFWorkbook(wb);
		colorHelper = new ExcelColorHelper((book).getCustomPalette());

		return true;
	}

	private AdvHSSFWorkbook book = null;
	private ExcelColorHelper colorHelper = null;
}
