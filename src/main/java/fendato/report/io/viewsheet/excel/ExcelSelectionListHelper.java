/*
 * Exports a selection list assembly into an Excel sheet through POI. write keeps the values that
 * are not excluded and are selected or included. It always draws the title, which first outlines
 * and fills the whole assembly area. When the show type is 0 it then lays out those values in a
 * grid of merged cells below the title. Viewsheet grid positions are turned into sheet rows and
 * columns by the exporter's getRowCol. The workbook and color helper given to the constructor
 * serve every style call.
 */
package fendato.report.io.viewsheet.excel;

import fendato.report.StyleConstants;
import fendato.report.TableDataPath;
import fendato.report.io.viewsheet.ExporterHelper;
import fendato.uql.viewsheet.FormatInfo;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionListVSAssembly;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.internal.SelectionListVSAssemblyInfo;
import fendato.util.Catalog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;

/**
 *
 * This is a helper class to export a selection list VS Assembly to
 * Excel format.
 *
 *
 */
public class ExcelSelectionListHelper extends ExporterHelper {

	public ExcelSelectionListHelper(ExcelColorHelper helper,
								 HSSFWorkbook book) {
		this.colorHelper = helper;
		this.book = book;
	}

	/**
	 * Write a selection list to excel sheet.
	 */
	public void write(HSSFSheet sheet, SelectionListVSAssembly vsAssembly) {
		SelectionListVSAssemblyInfo info = (SelectionListVSAssemblyInfo)
								vsAssembly.getVSAssemblyInfo();

		if(info == null) return;

		Vector valueList = getSelectedValues(info);
		// we draw title in the same row with first row of list.
		if(info.getShowType() == 0) {
			writeTitle(info, sheet, valueList);
			// The list is written after writeTitle, so the cell borders of each value are set
			// after the outline of the whole object.
			writeList(info, sheet, valueList);
		}
		else
			writeTitle(info, sheet, valueList);
	}

	/**
	 * To export selection list, we get out only the values that are not
	 * excluded and are either included or selected.
	 */
	private Vector getSelectedValues(SelectionListVSAssemblyInfo info) {
		Vector retval = new Vector();
		SelectionList slist = info.getSelectionList();
		SelectionValue[] values;

		if(slist != null) {
			values = slist.getSelectionValues();

			// Example: a value that is selected but excluded is dropped, and one that is neither
			// selected nor included is dropped as well.
			for(int i = 0; i < values.length; i++)
				if(!values[i].isExcluded() &&
				   (values[i].isSelected() || values[i].isIncluded()))
					retval.add(values[i]);
		}

		return retval;
	}

	/**
	 * Write selection list's title.
	 */
	private void writeTitle(SelectionListVSAssemblyInfo info, HSSFSheet sheet,
							Vector values) {
		ExcelVSExporter exporter = (ExcelVSExporter)getExporter();
		HSSFClientAnchor assemblyAnchor = exporter.getAnchorPosition(info);
		HSSFRow row;
		HSSFCell cell;
		FormatInfo formatInfo = info.getFormatInfo();

		// draw outline of the vs object
		writeObjectBorder(assemblyAnchor, info.getFormat(), sheet);

		Region region;
		VSFormat format = new VSFormat(); // defaut vs format

		if(formatInfo != null)
			format = formatInfo.getFormat(new TableDataPath(-1, TableDataPath.OBJECT));

		// In list mode the title ends on the sheet row just before viewsheet row y+1, so it takes
		// exactly one viewsheet row. Otherwise it fills the anchor area. The anchor's row2 and
		// col2 are one past the area, hence the -1.
		if(info.getShowType() == 0) {
			// calculate last row of the title
			int rowIdx = exporter.getRowCol(new Point(
						info.getPosition().x, info.getPosition().y + 1)).y - 1;

      region = new Region(assemblyAnchor.getRow1(), assemblyAnchor.getCol1(),
						  rowIdx, (short)(assemblyAnchor.getCol2() - 1));
		}
		else
			region = new Region(assemblyAnchor.getRow1(), assemblyAnchor.getCol1(),
						  assemblyAnchor.getRow2() - 1, 
						  (short)(assemblyAnchor.getCol2() - 1));

		sheet.addMergedRegion(region);
		ExcelVSUtil.setRegionBorders(book, sheet, region, format, ExcelVSUtil.CELL_H_HEADER);
		ExcelVSUtil.setRegionBorderColors(book, sheet, region, format, colorHelper);

		// The text goes into the top-left cell of the merged region, because that cell's value is
		// the one shown for the merge.
		row = ExcelVSUtil.getRow(assemblyAnchor.getRow1(), sheet);
		cell = ExcelVSUtil.getCell(assemblyAnchor.getCol1(), row);
		ExcelVSUtil.setBackgroundAndAlign(book, cell, format, colorHelper);
		String s = info.getTitle();
		HSSFRichTextString rs = new HSSFRichTextString(s);
		ExcelVSUtil.setTextFormat(rs, format, colorHelper, book, true);
		cell.setCellValue(rs);
	}

	/**
	 * Write the values of the selection list.
	 */
	private void writeList(SelectionListVSAssemblyInfo info, HSSFSheet sheet,
						   Vector values) {
		ExcelVSExporter exporter = (ExcelVSExporter)getExporter();
		Dimension size = info.getSize();
		Point position = info.getPosition();
		HSSFRow row = null;
		HSSFCell cell = null;
		int startColIdx, endColIdx;
		Object value = null;
		VSFormat format = null;

		for(int i = 0; i < values.size(); i++) {
			String strValue = "";
			// The vector holds only SelectionValue objects built by getSelectedValues.
			value = (SelectionValue) values.elementAt(i);

			format = ((SelectionValue)value).getFormat();
			// we should draw default format border if can't get vsformat
			if(format == null)
				format = new VSFormat();

			// unselected values are shown in gray.
			if(!((SelectionValue)value).isSelected()) {
				// The format is cloned so that the gray foreground changes only this copy, not the
				// format stored on the value.
				format = (VSFormat) format.clone();
				format.setForeground(new Color(0x888888));
			}

			int span;

			if(format.getSpan() == null)
				span = 1;
			else
				span = format.getSpan().width;

			// Each grid row holds size.width / span values. Example: width 4 and span 2 give 2 per
			// row, so i=5 lands in row 2, column 1, covering viewsheet columns 2 to 3.
			int row_idx = i / (size.width / span);
			int col_idx = i % (size.width / span);
			startColIdx = col_idx * span;
			endColIdx = startColIdx + span - 1;
			Region region;

			// when row count exceeds vs size height, we won't draw them.
			if(row_idx >= size.height - 1)
				break;

			// Viewsheet row 0 is the title, so row_idx size.height-2 is the last list row.
			// Example: height 4, width 2, span 1 with more than 6 values gives i=5 (row 2, column
			// 1) the "More..." label instead of its own.
			if(row_idx == size.height - 2 &&
			   ((col_idx + span) >= size.width) &&
			   (values.size() - 1) > i) {
				strValue = catalog.getString("More");
				strValue = strValue + "...";
			}
			else
				strValue = ((SelectionValue)value).getLabel();

			Point p1, p2;

			// getRowCol returns the column in x and the row in y. p1 is the top-left sheet cell of
			// this value.
			p1 = exporter.getRowCol(new Point(position.x + startColIdx,
								position.y + row_idx + 1));

			p2 = exporter.getRowCol(new Point(position.x + endColIdx + 1,
								position.y + row_idx + 1 + 1));
			// p2 was taken at the next viewsheet position, so stepping back one row and one column
			// gives the inclusive bottom-right cell.
			p2.x--;
			p2.y--;

			region = new Region(p1.y, (short)p1.x, p2.y, 
									  (short)p2.x);
			sheet.addMergedRegion(region);
			if(i == size.height - 1)
				ExcelVSUtil.setRegionBorders(book, sheet, region, format, ExcelVSUtil.CELL_H_TAIL);
			else
				ExcelVSUtil.setRegionBorders(book, sheet, region, format, ExcelVSUtil.CELL_H_HEADER);

			ExcelVSUtil.setRegionBorderColors(book, sheet, region, format, colorHelper);

			row = ExcelVSUtil.getRow(p1.y, sheet);
			cell = ExcelVSUtil.getCell(p1.x, row);
			HSSFRichTextString rs = new HSSFRichTextString(strValue);
			ExcelVSUtil.setTextFormat(rs, format, colorHelper, book, false);
			cell.setCellValue(rs);

			ExcelVSUtil.setBackgroundAndAlign(book, cell, format, colorHelper);
		}
	}

	/**
	 * Write object's border and background.
	 */
	private void writeObjectBorder(HSSFClientAnchor anchor, VSFormat fmt,
														HSSFSheet sheet) {
		Region region;

		// A missing format falls back to a default, and a format without borders gets thin lines
		// on all four sides, set on fmt itself.
		if(fmt == null)
			fmt = new VSFormat(); // default format

		if(fmt.getBorders() == null)
			fmt.setBorders(new Insets(StyleConstants.THIN_LINE, StyleConstants.THIN_LINE, StyleConstants.THIN_LINE, StyleConstants.THIN_LINE));

		// The region spans the whole anchor area. Borders, border colors and the background are
		// applied to it.
		region = new Region(anchor.getRow1(), anchor.getCol1(), 
													anchor.getRow2() - 1, 
													(short)(anchor.getCol2() - 1));
		ExcelVSUtil.setRegionBorders(book, sheet, region, fmt, ExcelVSUtil.CELL_H_HEADER); 
		ExcelVSUtil.setRegionBorderColors(book, sheet, region, fmt, colorHelper);

		// set the background color
		ExcelVSUtil.setRegionBackground(book, sheet, region, fmt, colorHelper);
	}

	private ExcelColorHelper colorHelper = null;
	private HSSFWorkbook book = null;
	/**
	 * Source of the localized "More" label used for the overflow cell.
	 */
	private Catalog catalog = Catalog.getCatalog();
}
