package fendato.report.io.viewsheet.excel;

import org.apache.poi.hssf.model.Sheet;
import org.apache.poi.hssf.model.Workbook;
import org.apache.poi.hssf.record.WindowTwoRecord;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * AdvHSSFSheet is a advanced version of HSSFSheet with some needed
 * feature not in the POI HSSF.
 *
 */
public class AdvHSSFSheet extends HSSFSheet {
	/**
	 * Create a new sheet from a low level workbook model
	 * <i>Note:</i>That the sheet object gets attached to the low level workbook
	 *
	 * @param workbook the low level Workbook Object
	 */
	public AdvHSSFSheet(Workbook workbook)
	{
		// The parent constructor needs an HSSFWorkbook, so the low level workbook is wrapped
		// first.
		super(new AdvHSSFWorkbook(workbook));
	}

	/**
	 * return the low level model implementation of the sheet
	 */
	public Sheet getSheet()
	{
		return super.getSheet();
	}

	/**
	 * add a new chart sid into the sheet, in front of the WindowTwo record.
	 * @param chart the ChartRecordsAggregate to add to the sheet.
	 * @return false if the sheet has no WindowTwo record.
     */
	public boolean addChart(ChartRecordsAggregate chart)
	{
		// Chart records go just before the WindowTwo record. A result of -1 means the sheet has
		// none, and the sheet is left unchanged.
		int winLoc = super.getSheet().findFirstRecordLocBySid(WindowTwoRecord.sid);
		if (winLoc == -1)
			return false;

		// Inserting at winLoc shifts WindowTwo and every later record one slot down.
		super.getSheet().getRecords().add(winLoc, chart);
		return true;
	}
}
