package fendato.report.io.viewsheet.excel;

import fendato.report.io.viewsheet.VSTableHelper;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.internal.TableDataVSAssemblyInfo;

import java.awt.Dimension;
import java.awt.Point;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;

/**
 *
 * This is a helper class to export a table VS Assembly to
 * Excel format.
 * 
 *
 */
public class ExcelTableHelper extends VSTableHelper {

	/**
	 * Constructor
	 */
	public ExcelTableHelper(ExcelColorHelper helper,
							HSSFWorkbook book,
							HSSFSheet sheet){
		// Each helper is bound to one sheet, and every cell it writes goes there.
		this.sheet = sheet;
		this.colorHelper = helper;
		this.book = book;
	}
	
	/**
	 * Write content to table cell
	 */
	@Override
	protected void writeTableCell(int row_idx, int col_idx,
						Dimension span, int r, int c,
						VSFormat fmt, String content) {
		// delegate to the shared util method
		ExcelVSUtil.writeTableCell(row_idx, col_idx, span, r, c,
			fmt, content, this.sheet, this.book, this.colorHelper,
			(ExcelVSExporter)getExporter());
	}

	/**
	 * Draw the object's border and cell format.
	 */
	@Override
	protected void drawObjectFormat(TableDataVSAssemblyInfo info) {
		// With no info, nothing is drawn.
		if(info == null)
			return;

		VSFormat fmt = info.getFormat();

		// draw outline of the vs object
		ExcelVSExporter exporter = (ExcelVSExporter)getExporter();

		HSSFClientAnchor anchor = exporter.getAnchorPosition(info);
		// Anchor row2 and col2 are one past the last cell, so the outline region ends one row and
		// one column earlier.
		Region region = new Region(anchor.getRow1(), anchor.getCol1(),
								anchor.getRow2() - 1,
								(short)(anchor.getCol2() - 1));

		ExcelVSUtil.setRegionBorders(book, sheet, region, fmt, ExcelVSUtil.CELL_H_HEADER);
		ExcelVSUtil.setRegionBorderColors(book, sheet, region, fmt, colorHelper);

		// apply the object format to each cell below the first row
		for(int r = 1; r < info.getSize().height; r++) {
			for(int c = 0; c < info.getSize().width; c++) {
				// getRowCol maps a grid position to a sheet cell, with x as the column and y as
				// the row.
				Point p = exporter.getRowCol(new Point(
							info.getPosition().x + c,
							info.getPosition().y + r));

				HSSFRow row = ExcelVSUtil.getRow(p.y, sheet);
				HSSFCell cell = ExcelVSUtil.getCell(p.x, row);
				ExcelVSUtil.drawObjectFormat(book, cell, fmt, colorHelper);
			}
		}
	}

	private HSSFSheet sheet = null;
	private ExcelColorHelper colorHelper = null;
	private HSSFWorkbook book = null;
}
