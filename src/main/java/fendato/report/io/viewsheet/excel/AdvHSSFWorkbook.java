package fendato.report.io.viewsheet.excel;

import org.apache.poi.hssf.model.Workbook;
import org.apache.poi.hssf.record.WindowTwoRecord;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class AdvHSSFWorkbook extends HSSFWorkbook {
	protected AdvHSSFWorkbook() {
	}

	/**
	 * @constructor AdvHSSFWorkbook
	 * @param wb is the pure workbook object.
     */
	public AdvHSSFWorkbook(Workbook wb) {
		super(wb);
		// createSheet uses this field. The protected no-arg constructor leaves it null, so
		// createSheet cannot work on that path.
		this.wb = wb;
	}

	/**
	 * @Method createSheet 
	 * 		overwrite the createSheet method to AdvHSSFSheet.
	 */
	public HSSFSheet createSheet(String sheetname) {
		AdvHSSFSheet sheet = new AdvHSSFSheet(wb);
		sheets.add(sheet);
		// The name is set at the index of the sheet just appended.
		wb.setSheetName(sheets.size() - 1, sheetname);

		// The cast assumes every new sheet holds a WindowTwo record.
		WindowTwoRecord r = (WindowTwoRecord) sheet.getSheet().
			findFirstRecordBySid(WindowTwoRecord.sid);

		// Only the first sheet is marked selected and paged. Later sheets are cleared, so only one
		// tab starts active.
		r.setSelected(sheets.size() == 1);
		r.setPaged(sheets.size() == 1);

		return sheet;
	}

	protected Workbook wb = null; // keep the hssf inside the AdvHSSFWorkbook.
}
