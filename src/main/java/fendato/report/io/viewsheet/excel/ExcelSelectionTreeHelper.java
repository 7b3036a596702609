package fendato.report.io.viewsheet.excel;

import fendato.report.StyleConstants;
import fendato.report.TableDataPath;
import fendato.report.io.viewsheet.VSSelectionTreeHelper;
import fendato.uql.viewsheet.FormatInfo;
import fendato.uql.viewsheet.SelectionTreeVSAssembly;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.internal.SelectionTreeVSAssemblyInfo;

import java.awt.Color;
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
 * This is a helper class to export a selection tree to Excel format.
 *
 *
 */
public class ExcelSelectionTreeHelper extends VSSelectionTreeHelper {
	public ExcelSelectionTreeHelper(ExcelColorHelper helper,
									HSSFWorkbook book) 
	{
		this.colorHelper = helper;
		this.book = book;
	}

	/**
	 * Write a selection tree to excel sheet.
	 */
	public void write(HSSFSheet sheet, SelectionTreeVSAssembly asb) {
		SelectionTreeVSAssemblyInfo info = (SelectionTreeVSAssemblyInfo)
										asb.getVSAssemblyInfo();

		if(info == null)
			return;

		StringBuffer buf = new StringBuffer();
		Vector valueList = new Vector();

		// Fill cells.
		prepareDisplayList(info, valueList, buf);
		// The tree is written before the title because the title region overlaps the tree's outer
		// border.
		writeTree(info, sheet, valueList);
		// always draw title last, otherwise will be override by tree's border
		writeTitle(info, sheet);
		// The display list is needed only during this call.
		valueList.removeAllElements();
	}

	/**
	 * Write selection tree's title.
	 * @param info selection tree's vs info.
	 * @param sheet excel sheet to write to.
	 */
	private void writeTitle(SelectionTreeVSAssemblyInfo info, HSSFSheet sheet) {
		ExcelVSExporter exporter = (ExcelVSExporter)getExporter();
		HSSFClientAnchor assemblyAnchor = exporter.getAnchorPosition(info);
		HSSFRow row;
		HSSFCell cell;
		FormatInfo formatInfo = info.getFormatInfo();

		VSFormat format = new VSFormat(); // defaut vs format

		if(formatInfo != null)
			format = formatInfo.getFormat(new TableDataPath(-1, TableDataPath.OBJECT));

		Region region = null;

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

		row = ExcelVSUtil.getRow(assemblyAnchor.getRow1(), sheet);
		cell = ExcelVSUtil.getCell(assemblyAnchor.getCol1(), row);
		ExcelVSUtil.setBackgroundAndAlign(book, cell, format, colorHelper);
		String s = info.getTitle();
		HSSFRichTextString rs = new HSSFRichTextString(s);
		ExcelVSUtil.setTextFormat(rs, format, colorHelper, book, true);
		cell.setCellValue(rs);
	}

	/**
	 * Write selection tree.
	 * @param info selection tree's vs info.
	 * @param sheet excel sheet to write to.
	 * @param valueList selection value list of the tree.
   */
	private void writeTree(SelectionTreeVSAssemblyInfo info, HSSFSheet sheet,
						Vector valueList)
	{
		ExcelVSExporter exporter = (ExcelVSExporter)getExporter();
		HSSFClientAnchor assemblyAnchor = exporter.getAnchorPosition(info);
		VSFormat format = info.getFormat();

		// draw outline of the vs object if available
		writeObjectBorder(assemblyAnchor, format, sheet);
		// Anchor col2 is one past the last column, so col2 here is the inclusive last column.
		short col1 = assemblyAnchor.getCol1();
		short col2 = (short)(assemblyAnchor.getCol2() - 1);
		Region region = null;
		HSSFRow row;
		HSSFCell cell;
		HSSFRichTextString rs;
		String s;
		int rowIdx = 0;
		VSFormat lastFmt = null;
		boolean isSelected = false;
		int level = 0;
		SelectionValue value;

		// For each row.
		for(int i = 1; i <= info.getSize().height - 1; i++) {
			// calculate row index
			rowIdx = exporter.getRowCol(new Point(info.getPosition().x,
								info.getPosition().y + i)).y;
			row = ExcelVSUtil.getRow(rowIdx, sheet);

			// A null row ends the tree early, and the rows below it get no borders.
			if(row == null) {
				break;
			}

			cell = ExcelVSUtil.getCell(col1, row);

			// Entry i goes in grid row i below the title, so this loop never writes entry 0. Rows
			// past the list end get only borders and background.
			if(i < valueList.size()) {
				// Write text value.
				value = (SelectionValue)valueList.get(i);
				level = value.getLevel();
				StringBuffer sbuf = new StringBuffer();
				// Each tree level indents the label by two spaces. For example, level 2 gets four
				// leading spaces.
				for(int j = 0; j < level; j++) {
					sbuf.append("  ");
				}

				s = value.getLabel();
				sbuf.append(s);
				rs = new HSSFRichTextString(sbuf.toString());

				// Use value's format if available.
				format = value.getFormat();
				isSelected = value.isSelected();

				// Change format for not selected values.
				if(!isSelected) {
					if(format != null) {
						// Clone so graying does not alter the value's format, and use a default
						// format when the value has none.
						format = (VSFormat) format.clone();
					}
					else {
						format = new VSFormat();
					}

					format.setForeground(new Color(0x888888));
				}

				// If the last value is "More...", set its format just same
				// as previous value.
				if(i == valueList.size() - 1 && STR_MORE.equals(value.getLabel())) {
					// lastFmt is the format completed on the previous row, including its
					// background, so "More..." matches that row.
					format = lastFmt;
				}

				// Write text to cell.
				ExcelVSUtil.setTextFormat(rs, format, colorHelper, book, false);
				cell.setCellValue(rs);
			}

			// Calculate last row of this entry.
			int rowIdx1 = exporter.getRowCol(new Point(info.getPosition().x,
										info.getPosition().y + i + 1)).y - 1;

			// Draw cell border(use tree value format).
			region = new Region(rowIdx, col1, rowIdx1, col2);

			// Set background to tree vsobject's background if no value format.
			if(format == null) {
				// For rows past the list end, format is whatever the previous row left. With none,
				// a fresh format takes the object's background. At i == valueList.size() the
				// carried format also receives the object's background.
				format = new VSFormat();
				format.setBackground(info.getFormat().getBackground());
			}
			else if(format.getBackground() == null || i == valueList.size()) {
				format = (VSFormat) format.clone();
				format.setBackground(info.getFormat().getBackground());
			}
		
			// The last grid row, rows holding a value, and empty rows each get a different border
			// mode.
			if(i == info.getSize().height - 1) {
				ExcelVSUtil.setRegionBorders(book, sheet, region, format, ExcelVSUtil.CELL_H_TAIL);
			}
			else if(i < valueList.size()) {
				ExcelVSUtil.setRegionBorders(book, sheet, region, format, ExcelVSUtil.CELL_H_HEADER);
			}
			else {
				ExcelVSUtil.setRegionBorders(book, sheet, region, format, ExcelVSUtil.CELL_H_CONTENT);
			}
   	    
			ExcelVSUtil.setRegionBorderColors(book, sheet, region, format, colorHelper);
			// Here the region is merged after its borders are set, unlike the title.
			sheet.addMergedRegion(region);
			ExcelVSUtil.setBackgroundAndAlign(book, cell, format, colorHelper);
			// Kept so a trailing "More..." entry can copy it.
			lastFmt = format;
		}
	}
	/**
	 * Write object's border.
	 */
	private void writeObjectBorder(HSSFClientAnchor anchor, VSFormat fmt,
														HSSFSheet sheet) {
		Region region;

		if(fmt == null)
			fmt = new VSFormat(); // default format

		// A fmt without borders gets a default border set. When fmt is the object's own format,
		// this changes that format.
		if(fmt.getBorders() == null)
			fmt.setBorders(new Insets(StyleConstants.THIN_LINE, StyleConstants.THIN_LINE, StyleConstants.THIN_LINE, StyleConstants.THIN_LINE));

		region = new Region(anchor.getRow1(), anchor.getCol1(), 
													anchor.getRow2() - 1, 
													(short)(anchor.getCol2() - 1));
	 
		ExcelVSUtil.setRegionBorders(book, sheet, region, fmt, ExcelVSUtil.CELL_H_HEADER);
		ExcelVSUtil.setRegionBorderColors(book, sheet, region, fmt, colorHelper);
	}

	private ExcelColorHelper colorHelper = null;
	private HSSFWorkbook book = null;
}
