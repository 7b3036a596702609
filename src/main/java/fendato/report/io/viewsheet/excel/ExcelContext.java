package fendato.report.io.viewsheet.excel;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * ExcelContext is a interface to expose some excel related information.
 */
interface ExcelContext {
	/**
	 * get the HSSFWorkbook used by the exporter.
	 */
	HSSFWorkbook getWorkbook();

	/**
 	 * get the color helper of the exporter, only available after setup method called.
     */
	ExcelColorHelper getColorHelper();
}
