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
		this.wb = wb;
	}

	/**
	 * @Method createSheet 
	 * 		overwrite the createSheet method to mark only the first sheet
	 * 		selected and paged.
	 */
	public HSSFSheet createSheet(String sheetname) {
		// The sheet is appended to _sheets and named at its index.
		HSSFSheet sheet = super.createSheet(sheetname);

		// The cast assumes every new sheet holds a WindowTwo record.
		WindowTwoRecord r = (WindowTwoRecord) new AdvHSSFSheet(sheet).getSheet().
			findFirstRecordBySid(WindowTwoRecord.sid);

		// Only the first sheet is marked selected and paged. Later sheets are cleared, so only one
		// tab starts active.
		r.setSelected(_sheets.size() == 1);
		r.setPaged(_sheets.size() == 1);

		return sheet;
	}

	protected Workbook wb = null; // keep the hssf inside the AdvHSSFWorkbook.
}
