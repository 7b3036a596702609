package fendato.report.io.viewsheet.excel;

import java.lang.reflect.Method;

import org.apache.poi.hssf.model.Sheet;
import org.apache.poi.hssf.record.WindowTwoRecord;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * AdvHSSFSheet is a advanced version of HSSFSheet with some needed
 * feature not in the POI HSSF. The POI HSSFSheet is final and keeps its low
 * level sheet to its own package, so this class works on an HSSFSheet it is
 * given and reaches that low level sheet through the protected getSheet.
 *
 */
public class AdvHSSFSheet {
	/**
	 * Create the advanced view of a sheet of a workbook.
	 *
	 * @param sheet the sheet, attached to its workbook.
	 */
	public AdvHSSFSheet(HSSFSheet sheet)
	{
		this.hsheet = sheet;
	}

	/**
	 * Get the sheet this object works on.
	 */
	public HSSFSheet getHSSFSheet()
	{
		return hsheet;
	}

	/**
	 * return the low level model implementation of the sheet
	 */
	public Sheet getSheet()
	{
		try {
			Method method = HSSFSheet.class.getDeclaredMethod("getSheet");
			method.setAccessible(true);
			return (Sheet) method.invoke(hsheet);
		}
		catch(Exception ex) {
			throw new RuntimeException("The low level sheet is not reachable", ex);
		}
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
		int winLoc = getSheet().findFirstRecordLocBySid(WindowTwoRecord.sid);
		if (winLoc == -1)
			return false;

		// Inserting at winLoc shifts WindowTwo and every later record one slot down.
		getSheet().getRecords().add(winLoc, chart);
		return true;
	}

	private HSSFSheet hsheet;
}
